/*
 * Watches the 24V supply and the internal hub connection and exposes them as three timed errors
 * for the system checks. loop copies the supply's disconnected event into powerOutageEvent. The
 * local PowerOutageCheck reads that flag together with the live 24V flag, so a recorded event
 * fails the check even while 24V reads ok. initialize must run before loop or getSystemChecks,
 * because it assigns power24VOk and the errors both of them use. Each getSystemChecks call builds
 * a fresh dependent error over the same three errors.
 */
package ch.bruker.cmubhnl.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.logic.feature.checks.SimpleBooleanCheck;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuDependentError;
import ch.bruker.cmu.logic.feature.error.CmuError;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.Int32Parameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.jac.logic.BoardConnectedBooleanParameter;

import java.util.Vector;

public final class CmuBhnlPowerChecks extends BhnlFeature {


    /**
     * Overwritten on every loop call, so a recorded event keeps PowerOutageCheck failing only
     * until the next loop.
     */
    private boolean powerOutageEvent = false;
    private BoardConnectedBooleanParameter power24VOk;

    private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorPowerOutage;
    private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorShutdownPowerOutage;
    private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorjacHub1ConnectionMissing;

    /**
     * Fixed 110 s timeout for the hub error. It is volatile, read-only and not registered in the
     * Configuration.
     */
    SimpleInt32Parameter jacHub1ConnectionMissingTimeoutConst;


    public CmuBhnlPowerChecks(Configuration config) {
        super(config);
    }

    @Override
    public void initialize(Configuration config) {

        // The cast requires JAC_24V_POWER_OK to be a BoardConnectedBooleanParameter, because loop
        // calls getAndResetDisconnectedEvent on it.
        power24VOk = (BoardConnectedBooleanParameter) config.getParameter("JAC_24V_POWER_OK");

        jacHub1ConnectionMissingTimeoutConst = new SimpleInt32Parameter(110,
                0, 1000, 1, Parameter.ParameterStorageClass.VOLATILE, "4", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
        jacHub1ConnectionMissingTimeoutConst.setDisplayedNameAndUnit("", "s");
        errorjacHub1ConnectionMissing = new CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader>(
                new SimpleBooleanCheck((BooleanParameter) config.getParameter("JAC_HUB1_AVAILABLE")),
                new CmuAction(CmuAction.SeverityLevel.PROBLEM, CmuAction.BhnlEmailHeader.CALL_BRUKER, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, new BhnlCompoundState()),
                jacHub1ConnectionMissingTimeoutConst,
                "Internal error: JAC hub1 connection missing",
                CmuPublicDefinitions.BhnlError.ERROR_JAC_INTERNAL.value);

        // Zero-second timeout shared by both 24V errors. It is also unregistered, and
        // onBfbFirmwareDownload never extends it.
        SimpleInt32Parameter powerOutageTimeoutConst = new SimpleInt32Parameter(0, 0, 1000, 1, Parameter.ParameterStorageClass.VOLATILE, "4", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
        powerOutageTimeoutConst.setDisplayedNameAndUnit("", "s");
        class PowerOutageCheck implements ErrorCheckIfc {

            public PowerOutageCheck() {
            }

            @Override
            public boolean checkOk(ErrorState lastState) {
                // Fails when 24V is down or an event was recorded by the last loop. For example,
                // 24V reading ok with powerOutageEvent true still returns false.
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

        // Both 24V errors report ERROR_NO_24V_POWER with the POWER_FAILURE state. They differ in
        // severity (OK here, FATAL for the shutdown error) and in the check that triggers them.
        errorPowerOutage = new CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader>(
                new PowerOutageCheck(),
                new CmuAction(CmuAction.SeverityLevel.OK, CmuAction.BhnlEmailHeader.BHNL_OFF, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, new BhnlCompoundState(CmuPublicDefinitions.BhnlSystemState.POWER_FAILURE)),
                powerOutageTimeoutConst, "Power failure on 24V", CmuPublicDefinitions.BhnlError.ERROR_NO_24V_POWER.value);

        // Fails only when 24V is gone and the super-cap can no longer bridge the outage
        class ShutdownPowerOutageCheck implements ErrorCheckIfc {

            private final Int32Parameter superCapVoltage;

            public ShutdownPowerOutageCheck(Int32Parameter superCapVoltage) {
                this.superCapVoltage = superCapVoltage;
            }

            @Override
            public boolean checkOk(ErrorState lastState) {
                // Both conditions must hold to fail. A value of 15 with 24V present passes, 20
                // with 24V gone passes, and only 15 with 24V gone fails. The raw value is compared
                // against 16, while the reason string appends the parameter's own unit.
                if (superCapVoltage.getValue() < 16 && !power24VOk.getValue())
                    return false;
                return true;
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

        errorShutdownPowerOutage = new CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader>(
                new ShutdownPowerOutageCheck((Int32Parameter) config.getParameter("JAC_SUPERCAP_VOLTAGE")),
                new CmuAction(CmuAction.SeverityLevel.FATAL, CmuAction.BhnlEmailHeader.BHNL_OFF, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, new BhnlCompoundState(CmuPublicDefinitions.BhnlSystemState.POWER_FAILURE)),
                powerOutageTimeoutConst, "Serious power failure on 24V", CmuPublicDefinitions.BhnlError.ERROR_NO_24V_POWER.value);
    }

    @Override
    public CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> getSystemChecks(CmuPublicDefinitions.BhnlSystemState state) {
        // The errors reach the dependent error in add order: hub connection, then the fatal
        // shutdown error, then the plain outage. The state argument is ignored, and a new wrapper
        // is built on every call.
        Vector<CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader>> powerErrorPriorityVector = new Vector<CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader>>();
        powerErrorPriorityVector.add(errorjacHub1ConnectionMissing);
        powerErrorPriorityVector.add(errorShutdownPowerOutage);
        powerErrorPriorityVector.add(errorPowerOutage);

        CmuDependentError<BhnlCompoundState, CmuAction.BhnlEmailHeader> powerErrors = new CmuDependentError<BhnlCompoundState, CmuAction.BhnlEmailHeader>(powerErrorPriorityVector);
        return powerErrors;
    }

    @Override
    public CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> getN2Checks(CmuPublicDefinitions.BhnlN2State state) {
        return null;
    }

    @Override
    public CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> getHeChecks(CmuPublicDefinitions.BhnlHeState state) {
        return null;
    }

    @Override
    public void loop() {
        powerOutageEvent = power24VOk.getAndResetDisconnectedEvent();
    }

    @Override
    public void onBfbFirmwareDownload() {
        // The timeout parameter holds the read-only 110, so the max yields 110 and the 60 s floor
        // changes nothing unless that value changes.
        errorjacHub1ConnectionMissing.setTemporaryTimeout(Math.max(jacHub1ConnectionMissingTimeoutConst.getValue(), 60));
    }
}
