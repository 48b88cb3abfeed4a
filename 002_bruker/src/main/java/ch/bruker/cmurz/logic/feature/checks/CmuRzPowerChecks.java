/*
 * Supervises 24 V power and the JAC hub1 link for the RZ system checks. initialize looks up the
 * configuration parameters and builds three errors, two of them from local check classes that read
 * the power24VOk and powerOutageEvent fields each time they run. loop refreshes powerOutageEvent
 * from the board's disconnect event, and getSystemChecks bundles the three errors into one
 * dependent error. onBfbFirmwareDownload lengthens the hub1 timeout. initialize must run first,
 * because the error and parameter fields stay null until then.
 */
package ch.bruker.cmurz.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions.RzHeState;
import ch.bruker.cmu.config.CmuPublicDefinitions.RzRsState;
import ch.bruker.cmu.config.CmuPublicDefinitions.RzSystemState;
import ch.bruker.cmu.logic.feature.checks.SimpleBooleanCheck;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuAction.RzEmailHeader;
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

public final class CmuRzPowerChecks extends RzFeature {
    /**
     * Written by loop; true means a disconnect of the 24 V input was reported since the previous
     * loop call, even if 24 V is back now.
     */
    private boolean powerOutageEvent = false;
    private BoardConnectedBooleanParameter power24VOk;

    private CmuError<RzCompoundState, RzEmailHeader> errorPowerOutage;
    private CmuError<RzCompoundState, RzEmailHeader> errorShutdownPowerOutage;
    private CmuError<RzCompoundState, RzEmailHeader> errorjacHub1ConnectionMissing;

    /**
     * Kept as a field so onBfbFirmwareDownload can read its value; it is read-only, volatile and
     * not added to the configuration.
     */
    SimpleInt32Parameter jacHub1ConnectionMissingTimeoutConst;

    public CmuRzPowerChecks(Configuration config) {
        super(config);
    }

    @Override
    public void initialize(Configuration config) {
        power24VOk = (BoardConnectedBooleanParameter) config.getParameter("JAC_24V_POWER_OK");

        jacHub1ConnectionMissingTimeoutConst = new SimpleInt32Parameter(110, 0, 1000, 1, Parameter.ParameterStorageClass.VOLATILE,
                "4", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
        jacHub1ConnectionMissingTimeoutConst.setDisplayedNameAndUnit("", "s");

        // The check passes while JAC_HUB1_AVAILABLE is true; the action has PROBLEM severity, all
        // LEDs green and a default compound state of OPERATION with RS and He running.
        errorjacHub1ConnectionMissing = new CmuError<RzCompoundState, RzEmailHeader>(
        		// If hub1 is available, there will not be a jac hub/network error
                new SimpleBooleanCheck((BooleanParameter) config.getParameter("JAC_HUB1_AVAILABLE")),
                new CmuAction(CmuAction.SeverityLevel.PROBLEM, RzEmailHeader.CALL_BRUKER, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, new RzCompoundState()),
                jacHub1ConnectionMissingTimeoutConst, "Internal error: JAC hub1 connection missing", CmuPublicDefinitions.RzError.ERROR_JAC_INTERNAL.value);

        // One timeout object is shared by both power-failure errors, so both use the same delay.
        SimpleInt32Parameter powerOutageTimeoutConst = new SimpleInt32Parameter(0, 0, 1000, 1, Parameter.ParameterStorageClass.VOLATILE, "4",
                Parameter.ParameterAccessLevel.PAR_READ_ONLY);
        powerOutageTimeoutConst.setDisplayedNameAndUnit("", "s");

        class PowerOutageCheck implements ErrorCheckIfc {
            public PowerOutageCheck() {
            }

            @Override
            public boolean checkOk(ErrorCheckIfc.ErrorState lastState) {
                // Fails while 24 V is reported missing or while loop holds a disconnect event;
                // lastState is not consulted. Because powerOutageEvent is an instance field, each
                // call sees the value loop wrote last.
                if (power24VOk.getValue() && !powerOutageEvent) {
                    return true;
                } else {
                    return false;
                }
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

        // Shares the error code and timeout with errorShutdownPowerOutage but has OK severity;
        // both actions carry the POWER_FAILURE system state.
        errorPowerOutage = new CmuError<RzCompoundState, RzEmailHeader>(new PowerOutageCheck(),
                new CmuAction(CmuAction.SeverityLevel.OK, RzEmailHeader.RZ_OFF, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, new RzCompoundState(RzSystemState.POWER_FAILURE)),
                powerOutageTimeoutConst, "Power failure on 24V", CmuPublicDefinitions.RzError.ERROR_NO_24V_POWER.value);

        class ShutdownPowerOutageCheck implements ErrorCheckIfc {
            private final Int32Parameter superCapVoltage;

            public ShutdownPowerOutageCheck(Int32Parameter superCapVoltage) {
                this.superCapVoltage = superCapVoltage;
            }

            /**
             * Example: 24 V lost with the super-cap at 15 fails; 24 V lost at 20 passes, leaving
             * only errorPowerOutage failing; with 24 V present any super-cap voltage passes.
             */
            @Override
            public boolean checkOk(ErrorCheckIfc.ErrorState lastState) {
                // fails only when 24V is gone and the super-cap is below 16V
                if (superCapVoltage.getValue() < 16 && !power24VOk.getValue())
                    return false;
                return true;
            }

            @Override
            public String getExactReason() {
                // The unit follows the number with no space, so 15 with unit V reads "Supercap
                // voltage: 15V".
                return "Supercap voltage: " + superCapVoltage.getValue() + superCapVoltage.getUnit();
            }

            @Override
            public String getCheckString() {
                return "Check: 24V ok, super-cap voltage >= 16V";
            }
        }

        errorShutdownPowerOutage = new CmuError<RzCompoundState, RzEmailHeader>(
                new ShutdownPowerOutageCheck((Int32Parameter) config.getParameter("JAC_SUPERCAP_VOLTAGE")), new CmuAction(CmuAction.SeverityLevel.FATAL, RzEmailHeader.RZ_OFF, CmuIoLedColor.LED_GREEN,
                        CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, false, new RzCompoundState(RzSystemState.POWER_FAILURE)),
                powerOutageTimeoutConst, "Serious power failure on 24V", CmuPublicDefinitions.RzError.ERROR_NO_24V_POWER.value);
    }

    @Override
    public CmuErrorIfc<RzCompoundState, RzEmailHeader> getSystemChecks(RzSystemState state) {
        // A new vector and dependent error are built on each call and the state argument is not
        // used, so these checks apply in every system state, STOPPED included.
        Vector<CmuErrorIfc<RzCompoundState, RzEmailHeader>> powerErrorPriorityVector = new Vector<CmuErrorIfc<RzCompoundState, RzEmailHeader>>();
        // ordered by priority, most critical first
        powerErrorPriorityVector.add(errorjacHub1ConnectionMissing);
        powerErrorPriorityVector.add(errorShutdownPowerOutage);
        powerErrorPriorityVector.add(errorPowerOutage);
        CmuDependentError<RzCompoundState, RzEmailHeader> powerErrors = new CmuDependentError<RzCompoundState, RzEmailHeader>(
                powerErrorPriorityVector);
        return powerErrors;
    }

    @Override
    public CmuErrorIfc<RzCompoundState, RzEmailHeader> getRsChecks(RzRsState state) {
        return null;
    }

    @Override
    public CmuErrorIfc<RzCompoundState, RzEmailHeader> getHeChecks(RzHeState state) {
        return null;
    }

    @Override
    public void loop() {
        // Overwritten on every call rather than OR-ed in, so an event only affects the checks
        // until the next loop call replaces it.
        powerOutageEvent = power24VOk.getAndResetDisconnectedEvent();
    }

    @Override
    public void onBfbFirmwareDownload() {
        // after a firmware download, wait at least 60 s before reporting the missing hub1 connection
        errorjacHub1ConnectionMissing.setTemporaryTimeout(Math.max(jacHub1ConnectionMissingTimeoutConst.getValue(), 60));
    }
}
