/*
 * Supervises the MICS connection for the RZ system checks. The constructor registers a persistent,
 * protected timeout parameter in the configuration. initialize wraps a connection check on the
 * MICS GMT time parameter into a single error that reads that same parameter as its timeout.
 * getSystemChecks hands that error out for every system state except STOPPED and POWER_FAILURE.
 * initialize must run before getSystemChecks, because until then the default branch returns null.
 */
package ch.bruker.cmurz.logic.feature.checks;

import ch.bruker.bfb.nodetree.node.cmuio.CmuIoLedColor;
import ch.bruker.cmu.config.CmuGuiGroupDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions;
import ch.bruker.cmu.config.CmuPublicDefinitions.RzHeState;
import ch.bruker.cmu.config.CmuPublicDefinitions.RzRsState;
import ch.bruker.cmu.config.CmuPublicDefinitions.RzSystemState;
import ch.bruker.cmu.logic.feature.checks.MicsConnectedCheck;
import ch.bruker.cmu.logic.feature.error.CmuAction;
import ch.bruker.cmu.logic.feature.error.CmuAction.RzEmailHeader;
import ch.bruker.cmu.logic.feature.error.CmuError;
import ch.bruker.cmu.logic.feature.error.CmuErrorIfc;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.MicsRealTimeGmtParameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleInt32Parameter;

public final class CmuRzMicsChecks extends RzFeature {
    /**
     * Created as the instance is built, so it already exists when the constructor registers it;
     * the configuration entry shows it in seconds.
     */
    private SimpleInt32Parameter micsConnectionMissingTimeout =
            new SimpleInt32Parameter(900, 0, 100000, 1, Parameter.ParameterStorageClass.NON_VOLATILE,
                    "", Parameter.ParameterAccessLevel.PAR_PROTECTED);

    private CmuError<RzCompoundState, RzEmailHeader> errorMicsConnectionMissing;

    public CmuRzMicsChecks(Configuration config) {
        super(config);
        micsConnectionMissingTimeout.setLogHeaderInfo(CmuGuiGroupDefinitions.CmuRzSupervision.getGroupName(), CmuGuiGroupDefinitions.CmuRzSupervision.CMU_RZ_MICS_CONNECTION_MISSING_TIMEOUT.ordinal(), Parameter.ParameterLogType.EVENT_LOGGED);
        config.addParameter("CMU_RZ_MICS_CONNECTION_MISSING_TIMEOUT", micsConnectionMissingTimeout,
                "MICS connection timeout", "s");
    }

    @Override
    public void initialize(Configuration config) {
        // The action marks the problem as slight, uses the MICS_OFF header and carries a compound
        // state with RS and He running; the cast throws ClassCastException if JAC_MICS_GMT_TIME
        // holds another parameter type.
        errorMicsConnectionMissing = new CmuError<RzCompoundState, RzEmailHeader>(new MicsConnectedCheck((MicsRealTimeGmtParameter) config.getParameter("JAC_MICS_GMT_TIME"), false),
                new CmuAction(CmuAction.SeverityLevel.SLIGHT_PROBLEM, RzEmailHeader.MICS_OFF, CmuIoLedColor.LED_YELLOW, CmuIoLedColor.LED_GREEN, CmuIoLedColor.LED_RED, true, new RzCompoundState(RzRsState.RUNNING, RzHeState.RUNNING)),
                micsConnectionMissingTimeout,
                "MICS connection missing", CmuPublicDefinitions.RzError.WARNING_MICS_CONNECTION_MISSING.value);
    }

    @Override
    public CmuErrorIfc<RzCompoundState, RzEmailHeader> getSystemChecks(RzSystemState state) {
        CmuErrorIfc<RzCompoundState, RzEmailHeader> errors = null;
        // A stopped or unpowered system gets no MICS check, so no warning is raised there; any
        // other state, for example OPERATION, returns the one error.
        switch (state) {
            case STOPPED:
            case POWER_FAILURE:
                errors = null;
                break;
            default:
                errors = errorMicsConnectionMissing;
                break;
        }
        return errors;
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

    }

    @Override
    public void onBfbFirmwareDownload() {

    }
}
