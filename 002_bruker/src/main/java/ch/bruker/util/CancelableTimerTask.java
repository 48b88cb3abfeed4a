package ch.bruker.util;

import java.util.TimerTask;

/**
 * A timer task running a Runnable. The run and the cancel are synchronized on a lock, so once
 * cancel() has returned the Runnable does not run any more, even if the timer had already fired.
 */
public class CancelableTimerTask extends TimerTask {

    private final Runnable runnable;
    private final Object lock;
    private boolean canceled = false;

    public CancelableTimerTask(Runnable runnable) {
        this(runnable, new Object());
    }

    /**
     * @param lock the object whose monitor guards the run, e.g. the owner of the resources the
     *            Runnable uses
     */
    public CancelableTimerTask(Runnable runnable, Object lock) {
        this.runnable = runnable;
        this.lock = lock;
    }

    @Override
    public void run() {
        synchronized (lock) {
            if (!canceled) {
                runnable.run();
            }
        }
    }

    @Override
    public boolean cancel() {
        synchronized (lock) {
            canceled = true;
            return super.cancel();
        }
    }
}
