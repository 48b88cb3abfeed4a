/*
 * Builds three power-related errors for the RS controller and returns them as one dependent error
 * group in priority order: missing JAC hub 1 connection, serious 24V failure with a low supercap,
 * and plain 24V failure. initialize must run before getChecks, because getChecks reads the error
 * fields set there. loop latches the 24V disconnection event once per cycle, and the plain
 * power-failure check reads that latch together with the live 24V flag. A BFB firmware download
 * raises the hub 1 timeout temporarily.
 */
package ch.bruker.cmurs.logic.feature.checks;

import static ch.bruker.jac.config.Parameter.ParameterAccessLevel.PAR_READ_ONLY;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuPublicDefinitions.RsError;
import ch.bruker.cmu.config.CmuPublicDefinitions.RsSystemState;
import ch.bruker.cmu.logic.feature.AbstractFeature;
import ch.bruker.cmu.logic.feature.checks.SimpleBooleanCheck;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuAction.RsEmailHeader;
import ch.bruker.cmu.logic.feature.error.CmuAction.SeverityLevel;
import ch.bruker.cmu.logic.feature.error.CmuDependentError;
import ch.bruker.cmu.logic.feature.error.CmuError;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.Int32Parameter;
import ch.bruker.jac.config.Parameter.ParameterStorageClass;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.jac.logic.BoardConnectedBooleanParameter;

import java.util.Vector;

public class CmuRsPowerChecks extends AbstractFeature {

	/**
	 * 24V disconnection event latched since the last loop cycle
	 *
	 */
	private boolean powerOutageEvent = false;
	/**
	 * Read by both power checks, and polled by loop for its latched disconnection event.
	 */
	private BoardConnectedBooleanParameter power24VOk;
	private CmuError<RsSystemState, RsEmailHeader> errorPowerOutage;
	private CmuError<RsSystemState, RsEmailHeader> errorShutdownPowerOutage;
	private CmuError<RsSystemState, RsEmailHeader> errorjacHub1ConnectionMissing;
	/**
	 * Kept as a field, not a local, so that onBfbFirmwareDownload can read its value after
	 * initialize.
	 */
	SimpleInt32Parameter jacHub1ConnectionMissingTimeoutConst;

	public CmuRsPowerChecks(Configuration config) {
		super(config);
	}

	@Override
	public void initialize(Configuration config) {

		power24VOk = (BoardConnectedBooleanParameter) config.getParameter("JAC_24V_POWER_OK");

		// Read-only volatile value with default 15, range 0 to 1000 and step 1, shown in seconds
		// and passed to the hub 1 error below.
		jacHub1ConnectionMissingTimeoutConst = new SimpleInt32Parameter(15, 0, 1000, 1,
				ParameterStorageClass.VOLATILE, "4", PAR_READ_ONLY);
		jacHub1ConnectionMissingTimeoutConst.setDisplayedNameAndUnit("", "s");
		/**
		 * Mark error if JAC hub 1 is missing
		 */
		errorjacHub1ConnectionMissing = new CmuError<>(new SimpleBooleanCheck(
				(BooleanParameter) (config.getParameter("JAC_HUB1_AVAILABLE"))),
				new CmuAction(SeverityLevel.PROBLEM, RsEmailHeader.CALL_BRUKER, CmuIoLedColor.LED_GREEN,
						CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, RsSystemState.RUNNING),
				jacHub1ConnectionMissingTimeoutConst, "Internal error: JAC hub1 connection missing",
				RsError.ERROR_JAC_INTERNAL.value);

		// Default 0 within 0 to 1000; this one instance is shared by both power-failure errors.
		SimpleInt32Parameter powerOutageTimeoutConst = new SimpleInt32Parameter(0, 0, 1000, 1,
				ParameterStorageClass.VOLATILE, "4", PAR_READ_ONLY);
		powerOutageTimeoutConst.setDisplayedNameAndUnit("", "s");

		/**
		 * non serious power failure
		 */
		class PowerOutageCheck implements ErrorCheckIfc {

			public PowerOutageCheck() {

			}

			@Override
			public boolean checkOk(ErrorState lastState) {
				// Both conditions are needed: a dropout that recovered before this check still
				// fails it for one cycle, because loop latched the disconnection event.
				if (power24VOk.getValue() == true && powerOutageEvent == false) {
					return true;
				}
				return false;
			}

			@Override
			public String getExactReason() {

				return "";
			}

			@Override
			public String getCheckString() {
				return "Check: 24V ok";
			}

		}

		errorPowerOutage = new CmuError<RsSystemState, RsEmailHeader>(new PowerOutageCheck(),
				new CmuAction(SeverityLevel.OK, RsEmailHeader.RS_OFF, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN,
						CmuIoLedColor.LED_GREEN, false, RsSystemState.POWER_FAILURE),
				powerOutageTimeoutConst, "Power failure on 24V", RsError.ERROR_NO_24V_POWER.value);
		/**
		 * Shutdown reason: not enough supercap energy left to safely shutdown the system
		 */
		class ShutdownPowerOutageCheck implements ErrorCheckIfc {

			private final Int32Parameter superCapVoltage;

			public ShutdownPowerOutageCheck(Int32Parameter superCapVoltage) {
				this.superCapVoltage = superCapVoltage;

			}

			@Override
			public boolean checkOk(ErrorState lastState) {
				// Fails only when the supercap is below 16 and 24V is missing: 15 with 24V down
				// fails, 15 with 24V present passes, and 20 with 24V down passes here and is left
				// to the plain power-failure check.
				if (!(this.superCapVoltage.getValue() < 16 && power24VOk.getValue() == false)) {
					return true;
				}
				return false;
			}

			@Override
			public String getExactReason() {
				// Joins the raw value and its unit with no space in between, for example a value
				// of 12 directly followed by the unit text.
				return "Supercap voltage: " + superCapVoltage.getValue() + superCapVoltage.getUnit();
			}

			@Override
			public String getCheckString() {
				return "Check: 24V ok, super-cap voltage >= 16V";
			}

		}

		// Uses the same timeout parameter and error code as errorPowerOutage, but with FATAL
		// severity instead of OK.
		errorShutdownPowerOutage = new CmuError<RsSystemState, RsEmailHeader>(
				new ShutdownPowerOutageCheck((Int32Parameter) config.getParameter("JAC_SUPERCAP_VOLTAGE")),
				new CmuAction(SeverityLevel.FATAL, RsEmailHeader.RS_OFF, CmuIoLedColor.LED_GREEN,
						CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, RsSystemState.POWER_FAILURE),
				powerOutageTimeoutConst, "Serious power failure on 24V", RsError.ERROR_NO_24V_POWER.value);

	}

	/**
	 * returns the power checks in priority order
	 */
	public CmuErrorIfc<RsSystemState, RsEmailHeader> getChecks(RsSystemState state) {

		// A new vector and wrapper are built on each call, and the state argument does not change
		// the result; the add order below sets the priority.
		Vector<CmuErrorIfc<RsSystemState, RsEmailHeader>> powerErrorPriorityVector = new Vector<>();

		powerErrorPriorityVector.add(errorjacHub1ConnectionMissing);
		powerErrorPriorityVector.add(errorShutdownPowerOutage);
		powerErrorPriorityVector.add(errorPowerOutage);

		CmuDependentError<RsSystemState, RsEmailHeader> powerErrors = new CmuDependentError<RsSystemState, RsEmailHeader>(
				powerErrorPriorityVector);

		return powerErrors;
	}

	/**
	 * called in each loop cycle
	 */
	@Override
	public void loop() {
		/**
		 * get a latched event that is reset after polling
		 */
		powerOutageEvent = power24VOk.getAndResetDisconnectedEvent();
	}

	/**
	 * Raises the hub 1 timeout to at least 60 s for the download: with the default of 15, max(15,
	 * 60) gives 60, while a configured value above 60 is kept.
	 */
	@Override
	public void onBfbFirmwareDownload() {
		errorjacHub1ConnectionMissing.setTemporaryTimeout(Math.max(jacHub1ConnectionMissingTimeoutConst.getValue(), 60));
	}

}
