/*
 * Supervises the 24 V supply, the backup supercap voltage and the connection to JAC hub 1.
 * initialize takes the JAC_24V_POWER_OK parameter and builds three errors, two of which use local
 * check classes that read it directly. loop copies and resets that parameter's disconnected event
 * into powerOutageEvent on every pass, so the power outage check also fails for a short drop that
 * has already recovered. getChecks builds a fresh dependent error on each call, ordered hub1,
 * serious outage, outage. initialize must run before loop, getChecks or onBfbFirmwareDownload,
 * because they use fields it assigns.
 */
package ch.bruker.cmucf.logic.feature.checks;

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

public final class CmuCfPowerChecks extends CfFeature {
    /**
     * Holds the value returned by the most recent loop call. It is overwritten on every pass, so a
     * captured disconnect counts for one loop interval only.
     */
    private boolean powerOutageEvent = false;
    private BoardConnectedBooleanParameter power24VOk;

    private CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> errorPowerOutage;
    private CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> errorShutdownPowerOutage;
    private CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> errorjacHub1ConnectionMissing;
    /**
     * This timeout is created in initialize and is not registered with the configuration.
     * onBfbFirmwareDownload reads it as the lower bound for the temporary timeout.
     */
    SimpleInt32Parameter jacHub1ConnectionMissingTimeoutConst;

    public CmuCfPowerChecks(Configuration config) {
        super(config);
    }

    /**
     * initialize
     *
     * @param config Configuration - parameter administration of the CMU
     */
    public void initialize(Configuration config) {
        // The parameter must have been registered as a BoardConnectedBooleanParameter, otherwise
        // this cast throws a ClassCastException. loop and both power checks depend on this field.
        power24VOk = ((BoardConnectedBooleanParameter) config.getParameter("JAC_24V_POWER_OK"));

        /*
         * JAC Hub 1 connection missing
         */
        jacHub1ConnectionMissingTimeoutConst = new SimpleInt32Parameter(110, 0, 1000, 1, Parameter.ParameterStorageClass.VOLATILE, "4", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
        // The hub1 timeout is a fixed volatile, read-only 110 s that the user cannot change.
        jacHub1ConnectionMissingTimeoutConst.setDisplayedNameAndUnit("", "s");
        errorjacHub1ConnectionMissing = new CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>(
                new SimpleBooleanCheck((BooleanParameter) config.getParameter("JAC_HUB1_AVAILABLE")),
                new CmuAction(CmuAction.CfEmailHeader.INTERNAL_CONN,
                        CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN,
                        CmuAction.Buzzer.OFF, CmuAction.AlarmOutput.ON, CmuPublicDefinitions.CfSystemState.ERROR),
                jacHub1ConnectionMissingTimeoutConst, "Internal error: CMU-JAC hub1 connection missing",
                CmuPublicDefinitions.CfError.ERROR_JAC_INTERNAL.value);

        /*
         * Power outage
         */
        final SimpleInt32Parameter powerOutageTimeoutConst =
                new SimpleInt32Parameter(0, 0, 1000, 1, Parameter.ParameterStorageClass.VOLATILE, "4", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
        // Both power errors share this 0 s timeout.
        powerOutageTimeoutConst.setDisplayedNameAndUnit("", "s");
        // This local class reads the outer fields each time it is checked, so it always sees the
        // current power flag and the event captured by the latest loop pass.
        class PowerOutageCheck implements ErrorCheckIfc {
            public boolean checkOk(ErrorState lastState) {
                // The check passes only with 24 V present and no disconnect captured. For example,
                // 24 V ok with powerOutageEvent true still fails, because power dropped since the
                // previous loop.
                if (power24VOk.getValue() && !powerOutageEvent)
                    return true;
                else
                    return false;
            }

            public String getExactReason() {
                return "";
            }

            public String getCheckString() {
                return "Check: 24V ok";
            }
        }
        errorPowerOutage = new CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>(
                new PowerOutageCheck(),
                new CmuAction(CmuAction.CfEmailHeader.POWER_FAILURE,
                        CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN,
                        CmuAction.Buzzer.OFF, CmuAction.AlarmOutput.ON, CmuPublicDefinitions.CfSystemState.POWER_FAILURE),
                powerOutageTimeoutConst, "Power failure on 24V",
                CmuPublicDefinitions.CfError.ERROR_NO_24V_POWER.value);

        class ShutdownPowerOutageCheck implements ErrorCheckIfc {
            final private Int32Parameter superCapVoltage;

            public ShutdownPowerOutageCheck(Int32Parameter superCapVoltage) {
                this.superCapVoltage = superCapVoltage;
            }

            public boolean checkOk(ErrorState lastState) {
                // The check fails only when 24 V is missing and the supercap value is below 16.
                // For example, 24 V false with a supercap of 15 fails, while 24 V false with 16
                // passes.
                if ((superCapVoltage.getValue() >= 16) || power24VOk.getValue())
                    return true;
                else
                    return false;
            }

            public String getExactReason() {
                // The value and unit are concatenated without a space, for example "16" followed
                // directly by the unit.
                return "Supercap voltage: " + superCapVoltage.getValue() + superCapVoltage.getUnit();
            }

            public String getCheckString() {
                return "Check: 24V ok, super-cap voltage >= 16V";
            }
        }

        // This error uses the same action, email header and error code as errorPowerOutage. It
        // differs only in its check and its text.
        errorShutdownPowerOutage = new CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>(
                new ShutdownPowerOutageCheck((Int32Parameter) config.getParameter("JAC_SUPERCAP_VOLTAGE")),
                new CmuAction(CmuAction.CfEmailHeader.POWER_FAILURE,
                        CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN,
                        CmuAction.Buzzer.OFF, CmuAction.AlarmOutput.ON, CmuPublicDefinitions.CfSystemState.POWER_FAILURE),
                powerOutageTimeoutConst, "Serious power failure on 24V",
                CmuPublicDefinitions.CfError.ERROR_NO_24V_POWER.value);
    }

    /**
     * getChecks is required by the feature interface to be queried by the FeatureManager
     *
     * @param systemState current system state
     * @return powerErrors
     */
    public CmuErrorIfc<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> getChecks(CmuPublicDefinitions.CfSystemState systemState) {
        /*
         * Feature dependent ERROR
         */
        final Vector<CmuErrorIfc<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>> powerErrorPriorityVector = new Vector<CmuErrorIfc<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>>();
        // The vector and the dependent error are rebuilt on every call, in the order hub1
        // connection, serious outage, outage. This method applies no system-state filter, so the
        // same list is returned during POWER_FAILURE.
        powerErrorPriorityVector.add(errorjacHub1ConnectionMissing);
        powerErrorPriorityVector.add(errorShutdownPowerOutage);
        powerErrorPriorityVector.add(errorPowerOutage);
        CmuDependentError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> powerErrors = new CmuDependentError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>(
                powerErrorPriorityVector);
        return powerErrors;
    }

    public void loop() {
        // Fetching the event also resets it, so each disconnect is seen by one loop pass only.
        powerOutageEvent = power24VOk.getAndResetDisconnectedEvent();
    }

    /**
     * For example, the fixed 110 s is already above 60 s, so the temporary timeout stays 110 s.
     */
    public void onBfbFirmwareDownload() {
        // Temporarily extend the hub1 connection timeout to at least 60 s
        errorjacHub1ConnectionMissing.setTemporaryTimeout(
                Math.max(jacHub1ConnectionMissingTimeoutConst.getValue(), 60));
    }
}
