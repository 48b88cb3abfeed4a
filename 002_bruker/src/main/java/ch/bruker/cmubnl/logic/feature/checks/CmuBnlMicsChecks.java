/*
 * Supervises the MICS connection and the helium level. The constructor registers the timeout
 * parameters and heLevelState, initialize builds one error over each, and getChecks hands both
 * errors out together as a CmuErrorSet. The constructor must run before initialize, because the
 * errors take the parameter objects it created. initialize must run before getChecks, or the set
 * would be built from null fields. This class never writes heLevelState, and loop and
 * onBfbFirmwareDownload are empty, so nothing here drives the checks; they are evaluated only
 * through the set returned by getChecks.
 */
package ch.bruker.cmubnl.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions.CmuSupervision;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions.Sensors;
import ch.bruker.cmu.config.CmuPublicDefinitions.BnlError;
import ch.bruker.cmu.config.CmuPublicDefinitions.BnlSystemState;
import ch.bruker.cmu.config.CmuPublicDefinitions.HeLevelState;
import ch.bruker.cmu.logic.feature.AbstractFeature;
import ch.bruker.cmu.logic.feature.checks.MicsConnectedCheck;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuAction.BnlEmailHeader;
import ch.bruker.cmu.logic.feature.error.CmuAction.SeverityLevel;
import ch.bruker.cmu.logic.feature.error.CmuError;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.cmu.logic.feature.error.CmuErrorSet;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc.ErrorState;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.MicsRealTimeGmtParameter;
import ch.bruker.jac.config.Parameter.ParameterAccessLevel;
import ch.bruker.jac.config.Parameter.ParameterLogType;
import ch.bruker.jac.config.Parameter.ParameterStorageClass;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;

public class CmuBnlMicsChecks extends AbstractFeature {

	private SimpleInt32Parameter micsConnectionMissingTimeout;
	private CmuError<BnlSystemState, BnlEmailHeader> errorMicsConnectionMissing;

	private SimpleEnumParameter heLevelState;
	private SimpleInt32Parameter heLevelStateMissingTimeout;
	private CmuError<BnlSystemState, BnlEmailHeader> errorHeLevel;

	public CmuBnlMicsChecks(Configuration config) {
		super(config);

		// Non-volatile, protected and event-logged under CmuSupervision, registered with unit
		// seconds; it becomes the timeout argument of errorMicsConnectionMissing in initialize.
		micsConnectionMissingTimeout = new SimpleInt32Parameter(900, 0, 100000, 1, ParameterStorageClass.NON_VOLATILE,
				"", ParameterAccessLevel.PAR_PROTECTED);
		micsConnectionMissingTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(),
				CmuSupervision.CMU_BNL_MICS_CONNECTION_MISSING_TIMEOUT.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_BNL_MICS_CONNECTION_MISSING_TIMEOUT", micsConnectionMissingTimeout,
				"MICS connection timeout", "s");

		// Starts at HeLevelState.OK, so the helium check passes until some other code sets another
		// value through the configuration; the four labels give the text shown for each state.
		heLevelState = new SimpleEnumParameter(HeLevelState.OK.value, 0, 3,
				new String[] { "ok", "meas. failed", "too old", "below limit" }, ParameterStorageClass.VOLATILE, "",
				ParameterAccessLevel.PAR_PUBLIC);
		heLevelState.setLogHeaderInfo(Sensors.getGroupName(), Sensors.CMU_HE_LEVEL_STATE.ordinal());
		config.addParameter("CMU_HE_LEVEL_STATE", heLevelState, "BSMS Helium level state", "");

		heLevelStateMissingTimeout = new SimpleInt32Parameter(180, 0, 100000, 1, ParameterStorageClass.NON_VOLATILE,
				"", ParameterAccessLevel.PAR_PROTECTED);
		heLevelStateMissingTimeout.setLogHeaderInfo(CmuSupervision.getGroupName(),
				CmuSupervision.CMU_HE_LEVEL_STATE_MISSING_TIMEOUT.ordinal(), ParameterLogType.EVENT_LOGGED);
		config.addParameter("CMU_HE_LEVEL_STATE_MISSING_TIMEOUT", heLevelStateMissingTimeout,
				"BSMS He level state missing timeout", "s");
	}

	@Override
	public void initialize(Configuration config) {
		// The cast throws ClassCastException if JAC_MICS_GMT_TIME is registered as another
		// parameter type, so that parameter must exist with this type before initialize runs.
		MicsRealTimeGmtParameter gmtParameter = (MicsRealTimeGmtParameter) config.getParameter("JAC_MICS_GMT_TIME");
		// The MICS error is a SLIGHT_PROBLEM with a yellow first LED, while the helium error below
		// is a SEVERE_PROBLEM with a red one.
		errorMicsConnectionMissing = new CmuError<BnlSystemState, BnlEmailHeader>(new MicsConnectedCheck(gmtParameter, true),
				new CmuAction(SeverityLevel.SLIGHT_PROBLEM, BnlEmailHeader.MICS_OFF, CmuIoLedColor.LED_YELLOW,
						CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_RED, true, BnlSystemState.RUNNING),
				micsConnectionMissingTimeout, "MICS connection missing",
				BnlError.WARNING_MICS_CONNECTION_MISSING.value);
		
		// Local check that passes only while heLevelState holds HeLevelState.OK.value; any other
		// value fails, for example "below limit". It ignores lastState and gives an empty exact
		// reason.
		class HeLevelCheck implements ErrorCheckIfc {
			private final EnumParameter state;

			public HeLevelCheck(EnumParameter state) {
				this.state = state;
			}

			@Override
			public boolean checkOk(ErrorState lastState) {
				if (state.getValue() == HeLevelState.OK.value)
					return true;
				return false;
			}

			@Override
			public String getExactReason() {
				return "";
			}

			@Override
			public String getCheckString() {
				return "Check: Helium level";
			}
		}
		errorHeLevel = new CmuError<BnlSystemState, BnlEmailHeader>(new HeLevelCheck(heLevelState),
				new CmuAction(SeverityLevel.SEVERE_PROBLEM, BnlEmailHeader.HE_LEVEL_NOT_OK, CmuIoLedColor.LED_RED,
						CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, true, BnlSystemState.RUNNING),
				heLevelStateMissingTimeout, "He level not ok", BnlError.ERROR_HE_LEVEL.value);
	}

	@Override
	public void loop() {

	}

	@Override
	public void onBfbFirmwareDownload() {

	}

	/**
	 * Builds a new set on every call around the same two error objects, with the MICS error first;
	 * the state argument is not used.
	 */
	public CmuErrorIfc<BnlSystemState, BnlEmailHeader> getChecks(BnlSystemState state) {
		CmuErrorSet<BnlSystemState, BnlEmailHeader> micsErrors = new CmuErrorSet<BnlSystemState, BnlEmailHeader>(
				errorMicsConnectionMissing);
		micsErrors.add(errorHeLevel);
		return micsErrors;
	}

}
