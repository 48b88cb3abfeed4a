/*
 * Read-only string parameter holding a BIS record together with a parsed JacBis.
 * updateRelatedObjects does the work. Its first call only parses the stored value into jacBis,
 * leaving null if parsing throws. Every later call recomputes the checksum with
 * Bis.updateChecksum, re-parses it, stores it back as the value, and writes it to internal flash
 * and USB stick, each followed by a SHA-256 sum file. The placeholder value is never written out.
 */
package ch.bruker.jac.config;

import ch.bruker.jac.JacUtil;
import ch.bruker.util.BUtil;
import ch.bruker.util.Bis;

public class BisParameter extends StringParameter {
	/**
	 * Stays false until the first updateRelatedObjects, which decides between parse-only and
	 * rewrite-and-save.
	 */
	private boolean initialized = false;
	private static String NOT_INITIALIZED = "not initialized";
	private JacBis jacBis = null;
	
	public BisParameter() {
		super(NOT_INITIALIZED, ParameterStorageClass.EARLY_LOADED_NON_VOLATILE, ParameterAccessLevel.PAR_READ_ONLY);
	}
	
	public JacBis getBis() {
		return jacBis;
	}
	
	@Override
	synchronized protected void saveToInternalFlashFile() throws Exception {
		// While the value is still the placeholder, neither the flash file nor its checksum file
		// is written.
		if (!value.equals(NOT_INITIALIZED)) {
			super.saveToInternalFlashFile();
			createSha256SumFile(ParameterFileLocation.FLASH);
		}
	}

	@Override
	synchronized protected void saveToUsbStickFlashFile() throws Exception {
		if (!value.equals(NOT_INITIALIZED)) {
			super.saveToUsbStickFlashFile();
			createSha256SumFile(ParameterFileLocation.USBSTICK);
		}
	}

	@Override
	public JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
		JacPublicDefinitions.ConfigurationError status = JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
		if (initialized) {
			if (status == JacPublicDefinitions.ConfigurationError.JAC_DEF_OK) {
				try  {
					byte[] updatedBis = Bis.updateChecksum(getValue().getBytes());
					// jacBis is replaced only after the JacBis constructor succeeds, so a failure
					// keeps the previous object and returns JAC_DEF_PARAMETER_UPDATE_ERROR.
					JacBis tempBis = new JacBis(updatedBis);
					jacBis = tempBis;
					String jacBisString = new String(updatedBis);
					setValue(jacBisString.substring(0, jacBisString.length() - 1));						
				} catch (Exception e) {
					BUtil.println(getName()+": Bis write update checksum error");
					e.printStackTrace();
					status = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_UPDATE_ERROR;
				}
			}

			// Saving is attempted only when the checksum step succeeded.
			if (status == JacPublicDefinitions.ConfigurationError.JAC_DEF_OK) {
				try {
					JacUtil.createUsbFlashPaths();
					saveToInternalFlashFile();
					saveToUsbStickFlashFile();
				} catch (Exception e) {
					BUtil.println(getName()+": Error while saving bis to flash file");
					e.printStackTrace();
					status = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_UPDATE_ERROR;
				}
			}
		} 
		else {
			try  {
				jacBis = new JacBis(getValue().getBytes());
			} catch (Exception e) {
				jacBis = null;
				BUtil.println(getName()+": Bis read checksum error");
			}
		}
		// Set even when the first parse failed, so every later call takes the rewrite path.
		initialized = true;
		return status;
	}
}
