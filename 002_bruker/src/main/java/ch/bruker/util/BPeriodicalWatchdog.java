package ch.bruker.util;

/**
 * Counts periods (one call per period) and reports when a number of them has run out without a
 * reset. Used as a receive watchdog (countAndCheck each period, kick on each message) and as a
 * backlog counter (countUp per message received, countDown per message handled, check).
 * A disabled watchdog never runs out.
 */
public class BPeriodicalWatchdog {

    private int timeoutPeriods;
    private int elapsedPeriods = 0;
    private boolean enabled = true;

    public BPeriodicalWatchdog(int timeoutPeriods) {
        this.timeoutPeriods = timeoutPeriods;
    }

    /**
     * Counts one period.
     * 
     * @return false once the timeout periods have elapsed since the last reset
     */
    public synchronized boolean countAndCheck() {
        countUp();
        return check();
    }

    /**
     * @return false when the count has reached the timeout periods
     */
    public synchronized boolean check() {
        return !enabled || elapsedPeriods < timeoutPeriods;
    }

    public synchronized void countUp() {
        elapsedPeriods++;
    }

    public synchronized void countDown() {
        elapsedPeriods--;
    }

    public synchronized void reset() {
        elapsedPeriods = 0;
    }

    /**
     * The watched event happened: starts counting anew.
     */
    public void kick() {
        reset();
    }

    /**
     * Starts counting anew from zero.
     */
    public synchronized void enable() {
        elapsedPeriods = 0;
        enabled = true;
    }

    public synchronized void disable() {
        elapsedPeriods = 0;
        enabled = false;
    }

    public synchronized boolean isEnabled() {
        return enabled;
    }

    public synchronized int getElapsedPeriods() {
        return elapsedPeriods;
    }

    public synchronized int getTimeoutPeriods() {
        return timeoutPeriods;
    }

    public synchronized void setTimeoutPeriods(int timeoutPeriods) {
        this.timeoutPeriods = timeoutPeriods;
    }
}
