/*
 * Watches the MICS connection for a BHNL system through one error that initialize builds from the
 * JAC_MICS_GMT_TIME parameter and a configurable timeout. The error is offered only as a system
 * check, for every system state except STOPPED and POWER_FAILURE. N2 and He checks are always
 * null, and loop and firmware download do nothing.
 */
package ch.bruker.cmubhnl.logic.feature.checks;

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

public final class CmuBhnlMicsChecks extends BhnlFeature {

    /**
     * Defaults to 900 s and is limited to 0 to 100000; it is non-volatile and protected, and the
     * constructor registers it so it can be configured and event-logged.
     */
    private SimpleInt32Parameter micsConnectionMissingTimeout = new SimpleInt32Parameter(900, 0, 100000, 1, Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PROTECTED);
    private CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader> errorMicsConnectionMissing;

    public CmuBhnlMicsChecks(Configuration config) {
        super(config);
        micsConnectionMissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuBhnlSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuBhnlSupervision.CMU_BHNL_MICS_CONNECTION_MISSING_TIMEOUT.ordinal(), Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_BHNL_MICS_CONNECTION_MISSING_TIMEOUT", micsConnectionMissingTimeout, "MICS connection timeout", "s");
    }

    @Override
    public void initialize(Configuration config) {
        // JAC_MICS_GMT_TIME must be registered as a MicsRealTimeGmtParameter before this runs, or
        // the cast fails. The action carries SLIGHT_PROBLEM severity, the MICS_OFF mail header and
        // a compound state with both N2 and He RUNNING.
        errorMicsConnectionMissing = new CmuError<BhnlCompoundState, CmuAction.BhnlEmailHeader>(
                new MicsConnectedCheck((MicsRealTimeGmtParameter) config.getParameter("JAC_MICS_GMT_TIME"), false),
                new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM, CmuAction.BhnlEmailHeader.MICS_OFF, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_RED, true,
                        new BhnlCompoundState(CmuPublicDefinitions.BhnlN2State.RUNNING, CmuPublicDefinitions.BhnlHeState.RUNNING)),
                        micsConnectionMissingTimeout, "MICS connection missing", CmuPublicDefinitions.BhnlError.WARNING_MICS_CONNECTION_MISSING.value);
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
    public CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> getSystemChecks(CmuPublicDefinitions.BhnlSystemState state) {
        CmuErrorIfc<BhnlCompoundState, CmuAction.BhnlEmailHeader> errors = null;
        // STOPPED and POWER_FAILURE get null, and every other state gets the same error instance,
        // which is still null if initialize has not run.
        switch (state) {
        case STOPPED:
        case POWER_FAILURE:
            // no checks of the system
            break;

        default:
            errors = errorMicsConnectionMissing;
        break;
        }
        return errors;
    }

    @Override
    public void loop() {
    }

    @Override
    public void onBfbFirmwareDownload() {
    }
}
