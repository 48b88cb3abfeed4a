package ch.bruker.jac.config;

import ch.bruker.jac.JacUtil;
import ch.bruker.jac.main.JFramework;
import ch.bruker.util.BFileUtil;
import ch.bruker.util.BUtil;

import java.io.File;

/**
 * A firmware package uploaded as bytes. Writing it stores the package in the firmware folder,
 * named for the namespace of the application BIS, and shuts the application down so that the
 * operating system installs it, as the web server's firmware upload does.
 */
public class JacFirmwareUploadParameter extends ByteArrayParameter {

	private static final long serialVersionUID = 1L;

	private final BisParameter appBis;

	public JacFirmwareUploadParameter(BisParameter appBis) {
		super(new byte[0], ParameterStorageClass.VOLATILE, ParameterAccessLevel.PAR_PROTECTED);
		this.appBis = appBis;
	}

	@Override
	public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
		if (getValue().length == 0) {
			return JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
		}
		if (appBis.getBis() == null) {
			return JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_CMD_CURRENTLY_NOT_AVAILABLE;
		}
		try {
			String nameSpace = appBis.getBis().typeGroup.getNameSpcae().toLowerCase();
			File file = new File(JacUtil.JAC_FIRMWARE_PATH, "jac-" + nameSpace + "_upload.deb");
			file.getParentFile().mkdirs();
			BFileUtil.writeFile(file, getValue());
			BUtil.println("Firmware uploaded to " + file);
		} catch (Exception e) {
			e.printStackTrace();
			return JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_WRITE_ERROR;
		}
		JFramework.shutdownLater();
		return JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
	}
}
