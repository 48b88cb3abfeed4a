/*
 * Error check that watches whether the MICS real-time parameter keeps being written. In
 * instantaneous mode each call reports wasWritten() directly. Otherwise the check counts calls
 * since the last write and fails only after the gap exceeds one and a half write intervals.
 */
package ch.bruker.cmu.logic.feature.checks;

import ch.bruker.cmu.logic.feature.error.ErrorCheckIfc;
import ch.bruker.jac.config.MicsRealTimeGmtParameter;

/**
 * This is a simple check that determines if a value was written regularly
 */
public class MicsConnectedCheck implements ErrorCheckIfc {
    private static final int MICS_WRITE_TIME_SECONDS = 60;
    private final MicsRealTimeGmtParameter micsRealTimeGmtParameter;
    private final boolean instantaneousError;
    /**
     * Starts at 120, so the first counted call reaches 121, above the limit, and fails unless a
     * write was already seen.
     */
    private int periodsSinceLastWrite = 2 * MICS_WRITE_TIME_SECONDS;

    public MicsConnectedCheck(MicsRealTimeGmtParameter micsRealTimeGmtParameter,
                              boolean instantaneousError) {
        this.micsRealTimeGmtParameter = micsRealTimeGmtParameter;
        this.instantaneousError = instantaneousError;
    }

    @Override
    public boolean checkOk(ErrorState lastState) {
        if (instantaneousError) {
            return micsRealTimeGmtParameter.wasWritten();
        } else {
            periodsSinceLastWrite++;
            if (micsRealTimeGmtParameter.wasWritten()) {
                periodsSinceLastWrite = 0;
            } else {
                // The limit is 60 * 1.5 = 90: after a write resets the counter to 0, the 90th call
                // without a write still passes and the 91st fails.
                if (periodsSinceLastWrite > MICS_WRITE_TIME_SECONDS * 1.5)
                    return false;
            }
            return true;
        }
    }

    @Override
    public String getExactReason() {
        return "";
    }

    @Override
    public String getCheckString() {
        return "Check: micsRealTimeGmtParameter was written";
    }
}
