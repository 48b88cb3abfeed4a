package ch.bruker.cmucf.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.logic.feature.checks.MicsConnectedCheck;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuError;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.MicsRealTimeGmtParameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleInt32Parameter;

/**
 * Supervises the MICS connection through the JAC_MICS_GMT_TIME parameter and owns a single error,
 * with no dependent grouping.
 */
public final class CmuCfMicsChecks extends CfFeature {
    // The error instance owned and setup by this feature

    // the variable below receives its assignment in the same initialize method as the construction and
    // initialization of the error instance that it refers to.
    private CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> errorMicsConnectionMissing;
    /**
     * The field initializer runs before the constructor body, so the parameter exists when the
     * constructor registers it. Default is 900 s, allowed range 0..100000 s.
     */
    private SimpleInt32Parameter micsConnectionMissingTimeout =
            new SimpleInt32Parameter(900, 0, 100000, 1,
                    Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);

    public CmuCfMicsChecks(Configuration config) {
        super(config);

        micsConnectionMissingTimeout.setLogHeaderInfo(
                CmuGuiGroupDefinitions.CmuCfSupervision.CMU_CF_MICS_CONNECTION_MISSING_TIMEOUT,
                Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_CF_MICS_CONNECTION_MISSING_TIMEOUT", micsConnectionMissingTimeout,
                "MICS connection timeout", "s");
    }

    /**
     * initialize
     *
     * @param config Configuration - parameter administration of the CMU
     */
    public void initialize(Configuration config) {
        final boolean assertIfViolated = false;
        // The action has no email header, keeps the system state at RUNNING and uses a WARNING_
        // code. Unlike the IO board errors, it never drives the system into ERROR.
        errorMicsConnectionMissing = new CmuError<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader>(
                new MicsConnectedCheck((MicsRealTimeGmtParameter) config.getParameter("JAC_MICS_GMT_TIME"),
                        assertIfViolated),
                new CmuAction(CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_OFF,
                        CmuAction.Buzzer.OFF, CmuAction.AlarmOutput.OFF,
                        CmuPublicDefinitions.CfSystemState.RUNNING),
                micsConnectionMissingTimeout, "MICS connection missing",
                CmuPublicDefinitions.CfError.WARNING_MICS_CONNECTION_MISSING.value);
    }

    /**
     * getChecks is required by the feature interface to be queried by the FeatureManager
     *
     * @param systemState current system state
     * @return errorMicsConnectionMissing or null
     */
    public CmuErrorIfc<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> getChecks(CmuPublicDefinitions.CfSystemState systemState) {
        // In POWER_FAILURE the MICS check is not supervised and null is returned.
        CmuErrorIfc<CmuPublicDefinitions.CfSystemState, CmuAction.CfEmailHeader> errors = null;
        switch (systemState) {
            case POWER_FAILURE:
                errors = null;
                break;

            default:
                errors = errorMicsConnectionMissing;
                break;
        }
        return errors;
    }

    /**
     * Nothing to update periodically; the check reads its parameter directly.
     */
    public void loop() {
    }

    public void onBfbFirmwareDownload() {
        // does not need any temporary adjustment
    }

    /**
     * Requires initialize to have run; before that this throws NullPointerException.
     */
    public boolean isMicsConnectionMissing() {
        return errorMicsConnectionMissing.hasProblemIndependentOfCheck();
    }
}
