package ch.bruker.jac.config;

import ch.bruker.jac.JacUtil;
import ch.bruker.jac.logger.ParameterLogger;
import ch.bruker.jac.logic.monitoring.MonitoringXmlByteArrayParameter;
import ch.bruker.util.BFileUtil;
import ch.bruker.util.BUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.function.Function;

/**
 * The registry of all parameters of the JAC. It creates the parameters of the framework itself,
 * checks the access of clients that write parameters, loads and stores the non-volatile ones and
 * owns the parameter logger.
 */
public class Configuration implements ConfigurationLoggerIfc {

	private static Configuration instance = null;

	private final Authentication authentication;

	/** All parameters by name, in the order of their registration. */
	private final Map<String, Parameter> parameters = new LinkedHashMap<String, Parameter>();

	private final ErrorParameter errorParameter = new ErrorParameter();
	private final RealTimeGmtParameter realTimeGmt = new RealTimeGmtParameter();
	private final StringParameter timeZone = new SimpleStringParameter("GMT",
			Parameter.ParameterStorageClass.NON_VOLATILE, Parameter.ParameterAccessLevel.PAR_PUBLIC);
	private final SystemInfoParameter systemInfo = new SystemInfoParameter();

	private final ParameterLogger parameterLogger;
	private boolean parameterLoggerInitialized = false;

	public Configuration(Authentication authentication) {
		this.authentication = authentication;
		instance = this;

		addParameter(JacPublicDefinitions.ERROR, errorParameter, "Error", "");
		SimpleStringParameter[] boxes = errorParameter.getErrorMessageBoxParameters();
		addParameter(JacPublicDefinitions.ERROR_MESSAGE_BOX_1, boxes[0], "Error message box 1", "");
		addParameter(JacPublicDefinitions.ERROR_MESSAGE_BOX_2, boxes[1], "Error message box 2", "");
		addParameter(JacPublicDefinitions.ERROR_MESSAGE_BOX_3, boxes[2], "Error message box 3", "");
		addParameter(JacPublicDefinitions.REAL_TIME_GMT, realTimeGmt, "Real time GMT", "");
		addParameter(JacPublicDefinitions.TIME_ZONE, timeZone, "Time zone", "");
		addParameter(JacPublicDefinitions.JAC_SYSTEM_INFO, systemInfo, "System info", "");
		addParameter(JacPublicDefinitions.JAC_MICS_GMT_TIME, new MicsRealTimeGmtParameter(), "MICS GMT time", "");
		addParameter(JacPublicDefinitions.MONITORING_PARAMETERS_XML, new MonitoringXmlByteArrayParameter(),
				"Monitoring parameters", "");

		parameterLogger = new ParameterLogger(this);
	}

	public Authentication getAuthenication() {
		return authentication;
	}

	// ---------------------------------------------------------------- registry

	/**
	 * Registers a parameter under a name. An early loaded parameter gets its stored value now;
	 * every parameter then updates its related objects once.
	 */
	public void addParameter(String name, Parameter parameter) {
		parameter.setName(name);
		synchronized (parameters) {
			if (parameters.put(name, parameter) != null) {
				BUtil.println("Configuration.addParameter(): " + name + " registered again");
			}
		}
		boolean loaded = parameter.getStorageClass() == Parameter.ParameterStorageClass.EARLY_LOADED_NON_VOLATILE
				&& parameter.loadFromFile();
		if (!loaded) {
			parameter.updateRelatedObjects();
		}
	}

	public void addParameter(String name, Parameter parameter, String displayedName, String unit) {
		parameter.setDisplayedNameAndUnit(displayedName, unit);
		addParameter(name, parameter);
	}

	/**
	 * @return the parameter, null if none has this name
	 */
	public Parameter getParameter(String name) {
		synchronized (parameters) {
			return parameters.get(name);
		}
	}

	private List<Parameter> getParameters() {
		synchronized (parameters) {
			return new ArrayList<Parameter>(parameters.values());
		}
	}

	private Vector<Parameter> getParameters(Parameter.ParameterLogType logType) {
		Vector<Parameter> result = new Vector<Parameter>();
		for (Parameter parameter : getParameters()) {
			if (parameter.getLogType() == logType) {
				result.add(parameter);
			}
		}
		return result;
	}

	public Vector<Parameter> getEventLoggedParameters() {
		return getParameters(Parameter.ParameterLogType.EVENT_LOGGED);
	}

	/**
	 * Writes a message into the error parameter, from where it is logged.
	 */
	public static void errorLog(String message) {
		BUtil.println(message);
		if (instance != null) {
			instance.errorParameter.setValueAndUpdate(message);
		}
	}

	/**
	 * The set of parameters or their log types changed: the parameter logger starts a new log
	 * with the new set.
	 */
	public synchronized void parameterSetChanged() {
		if (!parameterLoggerInitialized) {
			parameterLogger.initialize(this);
			parameterLoggerInitialized = true;
		}
		parameterLogger.loggedParameterSetChanged(getParameters(Parameter.ParameterLogType.PERIODICALLY_LOGGED),
				getEventLoggedParameters(), errorParameter.getLoggerErrorMessageBoxParameter(), systemInfo);
	}

	public void periodicalCheckPerSecond() {
		BUtil.setTimeParameters(realTimeGmt, timeZone);
		authentication.periodicalCheckPerSecond();
	}

	// ---------------------------------------------------------------- writes of clients

	/**
	 * @return OK if the parameter exists, has the type and the user of the key may write it
	 */
	private JacPublicDefinitions.ConfigurationError checkAccess(Parameter parameter, Class<?> type, int jacKey) {
		if (parameter == null) {
			return JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_DOES_NOT_EXIST;
		}
		if (!type.isInstance(parameter)) {
			return JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_TYPE_MISMATCH;
		}
		int level = authentication.getUserLevel(jacKey).value;
		switch (parameter.getAccessLevel()) {
			case PAR_READ_ONLY:
				return JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_IS_READ_ONLY;
			case PAR_PROTECTED:
				return level >= JacPublicDefinitions.UserLevel.SERVICE.value
						? JacPublicDefinitions.ConfigurationError.JAC_DEF_OK
						: JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_IS_PROTECTED;
			case PAR_PRIVATE:
				return level >= JacPublicDefinitions.UserLevel.DEVELOPER.value
						? JacPublicDefinitions.ConfigurationError.JAC_DEF_OK
						: JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_IS_PRIVATE;
			default:
				return JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
		}
	}

	/**
	 * Writes a parameter of the given type for the user of the key, if he may.
	 */
	private <P extends Parameter> JacPublicDefinitions.ConfigurationError update(String name, Class<P> type, int jacKey,
			Function<P, JacPublicDefinitions.ConfigurationError> write) {
		Parameter parameter = getParameter(name);
		JacPublicDefinitions.ConfigurationError status = checkAccess(parameter, type, jacKey);
		return status != JacPublicDefinitions.ConfigurationError.JAC_DEF_OK ? status : write.apply(type.cast(parameter));
	}

	public JacPublicDefinitions.ConfigurationError updateIntParameter(String name, int value, int jacKey) {
		return update(name, Int32Parameter.class, jacKey, p -> p.setValueAndUpdate(value));
	}

	public JacPublicDefinitions.ConfigurationError updateFloatParameter(String name, float value, int jacKey) {
		return update(name, FloatParameter.class, jacKey, p -> p.setValueAndUpdate(value));
	}

	public JacPublicDefinitions.ConfigurationError updateDoubleParameter(String name, double value, int jacKey) {
		return update(name, DoubleParameter.class, jacKey, p -> p.setValueAndUpdate(value));
	}

	public JacPublicDefinitions.ConfigurationError updateBooleanParameter(String name, boolean value, int jacKey) {
		return update(name, BooleanParameter.class, jacKey, p -> p.setValueAndUpdate(value));
	}

	public JacPublicDefinitions.ConfigurationError updateStringParameter(String name, String value, int jacKey) {
		return update(name, StringParameter.class, jacKey, p -> p.setValueAndUpdate(value));
	}

	public JacPublicDefinitions.ConfigurationError updateByteArrayParameter(String name, byte[] value, int jacKey) {
		return update(name, ByteArrayParameter.class, jacKey, p -> p.setValueAndUpdate(value));
	}

	// ---------------------------------------------------------------- persistence

	/**
	 * Loads the stored values of the non-volatile parameters, from the USB stick when one is
	 * connected, else from the internal flash. Early loaded parameters got theirs at registration.
	 */
	public void loadPersistentParameterValues() {
		for (Parameter parameter : getParameters()) {
			if (parameter.getStorageClass() == Parameter.ParameterStorageClass.NON_VOLATILE) {
				parameter.loadFromFile();
			}
		}
	}

	/**
	 * Stores every non-volatile parameter whose files are not up to date.
	 */
	public void saveParametersToPermanentFile() {
		for (Parameter parameter : getParameters()) {
			try {
				parameter.conditionalSaveToFile();
			} catch (Exception e) {
				BUtil.println(parameter.getName() + ": error while saving");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Allows writing to the flash again, stores what changed meanwhile and resumes the permanent log.
	 */
	public synchronized void enableFlashWriting() {
		Parameter.flashWritingEnabled = true;
		saveParametersToPermanentFile();
		parameterLogger.resumePermanentLogging();
	}

	/**
	 * Stores everything, then stops writing to the flash (e.g. when the supply fails).
	 */
	public synchronized void saveAllAndDisableFlashWriting() {
		saveParametersToPermanentFile();
		parameterLogger.stopPermanentLogging(true);
		Parameter.flashWritingEnabled = false;
	}

	/**
	 * Copies the firmware package for the application BIS from the USB stick to the install folder.
	 *
	 * @return true if a package was copied
	 */
	public boolean copyUsbStickFirmwareFileToInstallDir() {
		if (!Parameter.isUsbStickConnected()) {
			return false;
		}
		Parameter appBis = getParameter("APPLICATION_BIS");
		if (!(appBis instanceof BisParameter) || ((BisParameter) appBis).getBis() == null) {
			return false;
		}
		String prefix = "jac-" + ((BisParameter) appBis).getBis().typeGroup.getNameSpcae().toLowerCase() + "_";
		File[] files = new File(JacUtil.JAC_CURRENT_FIRMWARE_USB_FLASH_PATH).listFiles();
		if (files == null) {
			return false;
		}
		for (File file : files) {
			if (file.getName().startsWith(prefix) && file.getName().endsWith(".deb")) {
				try {
					new File(JacUtil.JAC_FIRMWARE_PATH).mkdirs();
					BFileUtil.copyFile(file, new File(JacUtil.JAC_FIRMWARE_PATH, file.getName()));
					BUtil.println("Copied firmware " + file.getName() + " from the USB stick");
					return true;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}
}
