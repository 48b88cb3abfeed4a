/*
 * Supervises the 24 V supply and the internal hub connection. initialize fetches JAC_24V_POWER_OK
 * and builds three errors with fixed, read-only timeouts that are never added to the
 * configuration. getChecks chains the three errors in priority order. loop copies the board
 * parameter's disconnect event into powerOutageEvent, which PowerOutageCheck reads, so a reported
 * disconnect fails that check until the next loop even if 24 V is back. The constructor registers
 * nothing, and initialize must run before loop, getChecks or onBfbFirmwareDownload, because all
 * three use fields set there.
 */
package ch.bruker.cmubnl.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuPublicDefinitions.BnlError;
import ch.bruker.cmu.config.CmuPublicDefinitions.BnlSystemState;
import ch.bruker.cmu.logic.feature.AbstractFeature;
import ch.bruker.cmu.logic.feature.checks.SimpleBooleanCheck;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuAction.BnlEmailHeader;
import ch.bruker.cmu.logic.feature.error.CmuAction.SeverityLevel;
import ch.bruker.cmu.logic.feature.error.CmuDependentError;
import ch.bruker.cmu.logic.feature.error.CmuError;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc.ErrorState;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.Int32Parameter;
import ch.bruker.jac.config.Parameter.ParameterAccessLevel;
import ch.bruker.jac.config.Parameter.ParameterStorageClass;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.jac.logic.BoardConnectedBooleanParameter;

import java.util.Vector;

public class CmuBnlPowerChecks extends AbstractFeature {

	/**
	 * Shared between loop, which overwrites it on every call, and PowerOutageCheck, which reads
	 * it; it holds only the latest call's event and never accumulates.
	 */
	private boolean powerOutageEvent = false;

	private BoardConnectedBooleanParameter power24VOk;
	private CmuError<BnlSystemState, BnlEmailHeader> errorPowerOutage;
	private CmuError<BnlSystemState, BnlEmailHeader> errorShutdownPowerOutage;
	private CmuError<BnlSystemState, BnlEmailHeader> errorjacHub1ConnectionMissing;
	SimpleInt32Parameter jacHub1ConnectionMissingTimeoutConst;

	public CmuBnlPowerChecks(Configuration config) {
		super(config);
	}

	@Override
	public void initialize(Configuration config) {
		power24VOk = (BoardConnectedBooleanParameter) config.getParameter("JAC_24V_POWER_OK");
		// A fixed 15 s, read-only and volatile, kept as a field so that onBfbFirmwareDownload can
		// read it later.
		jacHub1ConnectionMissingTimeoutConst = new SimpleInt32Parameter(15, 0, 1000, 1,
				ParameterStorageClass.VOLATILE, "4", ParameterAccessLevel.PAR_READ_ONLY);
		jacHub1ConnectionMissingTimeoutConst.setDisplayedNameAndUnit("", "s");
		errorjacHub1ConnectionMissing = new CmuError<BnlSystemState, BnlEmailHeader>(
				new SimpleBooleanCheck((BooleanParameter) config.getParameter("JAC_HUB1_AVAILABLE")),
				new CmuAction(SeverityLevel.PROBLEM, BnlEmailHeader.CHECK_CMU, CmuIoLedColor.LED_GREEN,
						CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, BnlSystemState.RUNNING),
				jacHub1ConnectionMissingTimeoutConst, "Internal error: JAC hub1 connection missing",
				BnlError.ERROR_JAC_INTERNAL.value);

		// The same constant timeout serves both power errors.
		SimpleInt32Parameter powerOutageTimeoutConst = new SimpleInt32Parameter(0, 0, 1000, 1,
				ParameterStorageClass.VOLATILE, "4", ParameterAccessLevel.PAR_READ_ONLY);
		powerOutageTimeoutConst.setDisplayedNameAndUnit("", "s");

		// Passes only while JAC_24V_POWER_OK is true and no disconnect event was latched by the
		// last loop; it reads the outer fields directly instead of taking them as arguments.
		class PowerOutageCheck implements ErrorCheckIfc {
			public PowerOutageCheck() {
			}

			@Override
			public boolean checkOk(ErrorState lastState) {
				if (power24VOk.getValue() && !powerOutageEvent)
					return true;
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
		// Has severity OK but moves the system state to POWER_FAILURE, with all three LEDs green.
		errorPowerOutage = new CmuError<BnlSystemState, BnlEmailHeader>(new PowerOutageCheck(),
				new CmuAction(SeverityLevel.OK, BnlEmailHeader.CHECK_SYSTEM, CmuIoLedColor.LED_GREEN,
						CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false,
						BnlSystemState.POWER_FAILURE),
				powerOutageTimeoutConst, "Power failure on 24V", BnlError.ERROR_NO_24V_POWER.value);

		// Fails only when the supercap is below 16 and 24 V is also missing. For example, 15 with
		// 24 V off fails, while 15 with 24 V on passes, and so does 16 with 24 V off.
		class ShutdownPowerOutageCheck implements ErrorCheckIfc {
			private final Int32Parameter superCapVoltage;

			public ShutdownPowerOutageCheck(Int32Parameter superCapVoltage) {
				this.superCapVoltage = superCapVoltage;
			}

			@Override
			public boolean checkOk(ErrorState lastState) {
				if (superCapVoltage.getValue() >= 16 || power24VOk.getValue())
					return true;
				return false;
			}

			@Override
			public String getExactReason() {
				return "Supercap voltage: " + superCapVoltage.getValue() + superCapVoltage.getUnit();
			}

			@Override
			public String getCheckString() {
				return "Check: 24V ok, super-cap voltage >= 16V";
			}
		}
		// The cast needs JAC_SUPERCAP_VOLTAGE to be an Int32Parameter; this error is the FATAL
		// case that shares the 24 V error code with errorPowerOutage.
		errorShutdownPowerOutage = new CmuError<BnlSystemState, BnlEmailHeader>(
				new ShutdownPowerOutageCheck((Int32Parameter) config.getParameter("JAC_SUPERCAP_VOLTAGE")),
				new CmuAction(SeverityLevel.FATAL, BnlEmailHeader.CHECK_SYSTEM, CmuIoLedColor.LED_GREEN,
						CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false,
						BnlSystemState.POWER_FAILURE),
				powerOutageTimeoutConst, "Serious power failure on 24V", BnlError.ERROR_NO_24V_POWER.value);
	}

	/**
	 * Builds a new Vector and CmuDependentError on each call around the same three error objects,
	 * ordered hub, then serious outage, then plain outage; the state argument is not used.
	 */
	public CmuErrorIfc<BnlSystemState, BnlEmailHeader> getChecks(BnlSystemState state) {
		/* Store errors in dependency order: */
		Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>> powerErrorPriorityVector = new Vector<CmuErrorIfc<BnlSystemState, BnlEmailHeader>>();
		powerErrorPriorityVector.add(errorjacHub1ConnectionMissing);
		powerErrorPriorityVector.add(errorShutdownPowerOutage);
		powerErrorPriorityVector.add(errorPowerOutage);

		CmuDependentError<BnlSystemState, BnlEmailHeader> powerErrors = new CmuDependentError<BnlSystemState, BnlEmailHeader>(
				powerErrorPriorityVector);
		return powerErrors;
	}


	@Override
	public void loop() {
		// Must run between check evaluations, since each call replaces the previous event flag and
		// the get-and-reset call consumes the board parameter's event.
		powerOutageEvent = power24VOk.getAndResetDisconnectedEvent();
	}

	@Override
	public void onBfbFirmwareDownload() {
		// The hub timeout becomes at least 60 s during the download, so the fixed 15 gives 60.
		errorjacHub1ConnectionMissing.setTemporaryTimeout(Math.max(jacHub1ConnectionMissingTimeoutConst.getValue(), 60));
	}

}
