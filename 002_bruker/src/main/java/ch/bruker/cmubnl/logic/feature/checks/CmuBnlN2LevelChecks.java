/*
 * Supervises the liquid-nitrogen level. The constructor registers n2LevelState, three timeouts and
 * the minimum level, and initialize builds three errors over CMU_LN2_SENSOR_AVAILABLE and
 * CMU_N2_LEVEL, chained into one CmuDependentError. loop publishes a summary of two of those
 * errors into n2LevelState on each pass. Calls must come in this order: constructor, then
 * initialize, then loop and getChecks. initialize looks up CMU_MINIMUM_ALLOWED_N2_LEVEL, which the
 * constructor registered, and the later calls dereference the error fields that initialize sets.
 */
package ch.bruker.cmubnl.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions.CmuSupervision;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions.N2Level;
import ch.bruker.cmu.config.CmuPublicDefinitions.BnlError;
import ch.bruker.cmu.config.CmuPublicDefinitions.BnlSystemState;
import ch.bruker.cmu.config.CmuPublicDefinitions.SensorState;
import ch.bruker.cmu.logic.feature.AbstractFeature;
import ch.bruker.cmu.logic.feature.checks.SimpleBooleanCheck;
import ch.bruker.cmu.logic.feature.checks.SimpleFloatCheck;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuAction.BnlEmailHeader;
import ch.bruker.cmu.logic.feature.error.CmuAction.SeverityLevel;
import ch.bruker.cmu.logic.feature.error.CmuDependentError;
import ch.bruker.cmu.logic.feature.error.CmuError;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc.OkOperation;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.Parameter.ParameterAccessLevel;
import ch.bruker.jac.config.Parameter.ParameterLogType;
import ch.bruker.jac.config.Parameter.ParameterStorageClass;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleFloatParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;

import java.util.Vector;

public class CmuBnlN2LevelChecks extends AbstractFeature {

	private SimpleEnumParameter n2LevelState;

	private SimpleInt32Parameter ln2ConnectionMissingTimeout;
	private CmuError<BnlSystemState, BnlEmailHeader> errorLn2ConnectionMissing;

	private SimpleInt32Parameter n2LevelLimitMinTimeout;
	private CmuError<BnlSystemState, BnlEmailHeader> errorN2LevelBelowLimit;

	private SimpleInt32Parameter errorN2LevelSensorMissingTimeout;
	private CmuError<BnlSystemState, BnlEmailHeader> errorN2LevelSensorMissing;

	private CmuDependentError<BnlSystemState, BnlEmailHeader> ln2LevelErrors;

	public CmuBnlN2LevelChecks(Configuration config) {
		super(config);

		// Read-only and volatile, starting at NO_ADAPTER_CONNECTION, so it reads "no conn." until
		// the first loop; setN2LevelSensorState is the only writer in this class.
		n2LevelState = new SimpleEnumParameter(SensorState.NO_ADAPTER_CONNECTION.value, 0, 3,
				new String[] { "ok", "no conn.", "no sensor", "n.a." }, ParameterStorageClass.VOLATILE, "",
				ParameterAccessLevel.PAR_READ_ONLY);
		n2LevelState.setLogHeaderInfo(N2Level.getGroupName(), N2Level.CMU_N2_LEVEL_STATE.ordinal());
		config.addParameter("CMU_N2_LEVEL_STATE", n2LevelState, "N2 level state", "");

		ln2ConnectionMissingTimeout = new SimpleInt32Parameter(20, 0, 1000, 1, ParameterStorageClass.NON_VOLATILE, "",
				ParameterAccessLevel.PAR_PROTECTED);
		ln2ConnectionMissingTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(),
				CmuSupervision.CMU_BNL_LN2_CONNECTION_MISSING_TIMEOUT.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BNL_LN2_CONNECTION_MISSING_TIMEOUT", ln2ConnectionMissingTimeout,
				"Ln2 sensor connection timeout", "s");

		// Held only in a local; initialize gets it back from the configuration by the name
		// CMU_MINIMUM_ALLOWED_N2_LEVEL, so that name must stay in step with the lookup there.
		FloatParameter n2LevelLimitMin = new SimpleFloatParameter(60f, 0, 100, 0.1f, ParameterStorageClass.NON_VOLATILE,
				".1", ParameterAccessLevel.PAR_PROTECTED);
		n2LevelLimitMin.setLogHeaderInfo(CmuSupervision.getGroupName(),
				CmuSupervision.CMU_BNL_N2LEVEL_LIMIT_MIN.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_MINIMUM_ALLOWED_N2_LEVEL", n2LevelLimitMin, "Min. N2 level", "%");

		n2LevelLimitMinTimeout = new SimpleInt32Parameter(20, 0, 1000, 1, ParameterStorageClass.NON_VOLATILE, "",
				ParameterAccessLevel.PAR_PROTECTED);
		n2LevelLimitMinTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(),
				CmuSupervision.CMU_BNL_N2_LEVEL_LIMIT_MIN_TIMEOUT.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BNL_N2_LEVEL_LIMIT_MIN_TIMEOUT", n2LevelLimitMinTimeout, "Min. N2 level timeout", "s");

		errorN2LevelSensorMissingTimeout = new SimpleInt32Parameter(20, 0, 1000, 1, ParameterStorageClass.NON_VOLATILE,
				"", ParameterAccessLevel.PAR_PROTECTED);
		errorN2LevelSensorMissingTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(),
				CmuSupervision.CMU_BNL_N2_LEVEL_SENSOR_MISSING_TIMEOUT.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BNL_N2_LEVEL_SENSOR_MISSING_TIMEOUT", errorN2LevelSensorMissingTimeout,
				"N2 level sensor missing timeout", "s");
	}

	@Override
	public void initialize(Configuration config) {
		// Fails through the boolean CMU_LN2_SENSOR_AVAILABLE parameter; its timeout is the one
		// onBfbFirmwareDownload stretches.
		errorLn2ConnectionMissing = new CmuError<BnlSystemState, BnlEmailHeader>(
				new SimpleBooleanCheck((BooleanParameter) config.getParameter("CMU_LN2_SENSOR_AVAILABLE")),
				new CmuAction(SeverityLevel.SLIGHT_PROBLEM, BnlEmailHeader.CALL_BRUKER, CmuIoLedColor.LED_YELLOW,
						CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, BnlSystemState.RUNNING),
				ln2ConnectionMissingTimeout, "Ln2 sensor adapter connection missing",
				BnlError.WARNING_LN2_LEVEL_SENSOR_CONNECTION_MISSING.value);

		// Compares CMU_N2_LEVEL with GREATER_EQUAL against the configured minimum. With the
		// minimum at 60 %, a level of 60.0 passes and 59.9 fails.
		errorN2LevelBelowLimit = new CmuError<BnlSystemState, BnlEmailHeader>(
				new SimpleFloatCheck((FloatParameter) config.getParameter("CMU_N2_LEVEL"), OkOperation.GREATER_EQUAL,
						(FloatParameter) config.getParameter("CMU_MINIMUM_ALLOWED_N2_LEVEL"), 1),
				new CmuAction(SeverityLevel.SEVERE_PROBLEM, BnlEmailHeader.LN2_NEEDED, CmuIoLedColor.LED_RED,
						CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, true, BnlSystemState.RUNNING),
				n2LevelLimitMinTimeout, "N2 level below limit", BnlError.ERROR_LN2_LEVEL_TOO_LOW.value);

		// Checks the same CMU_N2_LEVEL parameter, but with OkOperation.ORDINARY_NUMBER instead of
		// a limit, so this error is about the reading itself rather than its size.
		errorN2LevelSensorMissing = new CmuError<BnlSystemState, BnlEmailHeader>(
				new SimpleFloatCheck((FloatParameter) config.getParameter("CMU_N2_LEVEL"),
						OkOperation.ORDINARY_NUMBER),
				new CmuAction(SeverityLevel.SLIGHT_PROBLEM, BnlEmailHeader.CALL_BRUKER, CmuIoLedColor.LED_YELLOW,
						CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, BnlSystemState.RUNNING),
				errorN2LevelSensorMissingTimeout, "N2 level sensor missing",
				BnlError.WARNING_LN2_LEVEL_SENSOR_MISSING.value);

		/* Store errors in dependency order: */
		Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>> ln2LevelErrorPriorityVector = new Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>>();
		// Adapter connection comes before sensor, and sensor before limit. This is the same
		// precedence that setN2LevelSensorState applies to the first two.
		ln2LevelErrorPriorityVector.add(errorLn2ConnectionMissing);
		ln2LevelErrorPriorityVector.add(errorN2LevelSensorMissing);
		ln2LevelErrorPriorityVector.add(errorN2LevelBelowLimit);

		ln2LevelErrors = new CmuDependentError<BnlSystemState, BnlEmailHeader>(ln2LevelErrorPriorityVector);
	}

	@Override
	public void loop() {
		// Runs on every loop pass, so n2LevelState follows the two errors with at most one pass of
		// delay.
		setN2LevelSensorState();
	}

	/**
	 * Uses hasProblemIndependentOfCheck rather than running the checks again. If both the adapter
	 * and the sensor errors report a problem, the state is NO_ADAPTER_CONNECTION. The below-limit
	 * error is not consulted, so a low but valid level still shows "ok".
	 */
	private void setN2LevelSensorState() {
		if (errorLn2ConnectionMissing.hasProblemIndependentOfCheck()) {
			n2LevelState.setValueAndUpdate(SensorState.NO_ADAPTER_CONNECTION.value);
		} else if (errorN2LevelSensorMissing.hasProblemIndependentOfCheck()) {
			n2LevelState.setValueAndUpdate(SensorState.NO_SENSOR_CONNECTION.value);
		} else {
			n2LevelState.setValueAndUpdate(SensorState.OK.value);
		}
	}

	@Override
	public void onBfbFirmwareDownload() {
		// Stretches the connection timeout to at least 60 s for the download: a configured 20
		// gives 60, and 90 stays 90.
		errorLn2ConnectionMissing.setTemporaryTimeout(Math.max(ln2ConnectionMissingTimeout.getValue(), 60));
	}

	/**
	 * Returns the same dependent error built in initialize on every call; the state argument is
	 * not used.
	 */
	public CmuErrorIfc<BnlSystemState, BnlEmailHeader> getChecks(BnlSystemState state) {
		return ln2LevelErrors;
	}

}
