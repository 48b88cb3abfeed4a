package ch.bruker.util;

/**
 * This Waiter allows a protected wait with the stop condition of the waiting flag for variable time length.
 */
public class BWaitObject {
    /**
     * The flag starts true, so bWaitOnly blocks even if bSetWaiting was never called.
     */
    private volatile boolean waiting = true;

    public BWaitObject() {
    }

    /**
     * Wakes all waiting threads; they keep waiting unless the waiting flag was cleared by bNotify.
     */
    public synchronized void bNotifyAll() {
        // The flag stays set, so the looping waiters go back to waiting.
        super.notifyAll();
    }

    /**
     * Clears the waiting flag and wakes one waiting thread.
     */
    public synchronized void bNotify() {
        // Clearing the flag releases every waiter, but only one is woken now. The others leave
        // their loops on their next wakeup.
        waiting = false;
        super.notify();
    }

    public synchronized void bSetWaiting() {
        waiting = true;
    }

    /**
     * Starts the waiting process for an infinite time. Will be ended by bNotify.
     * 
     * @throws InterruptedException
     */
    public synchronized void bWait() throws InterruptedException {
        // Setting the flag here discards any bNotify made before this call. Use bSetWaiting with
        // bWaitOnly to keep it.
        waiting = true;
        while (waiting) {
            super.wait();
        }
    }

    /**
     * Starts the waiting process for an infinite time, needs bSetWaiting to be called before. Will be ended by bNotify.
     * 
     * @throws InterruptedException
     */
    public synchronized void bWaitOnly() throws InterruptedException {
        while (waiting) {
            super.wait();
        }
    }

    /**
     * Starts the waiting process for a limited time. Will be ended by timeout or bNotify.
     * 
     * @return false when timed out, true when the thread was notified
     * @throws InterruptedException
     */
    public synchronized boolean bWait(long timeout) throws InterruptedException {
        long endTime = System.currentTimeMillis() + timeout;
        long remaining = timeout;
        waiting = true;
        do {
            // A timeout of 0 waits until notified, as Object.wait(0) does, and a negative timeout
            // throws IllegalArgumentException.
            super.wait(remaining);
            remaining = endTime - System.currentTimeMillis();
        } while (remaining > 0 && waiting);
        // The result reflects the flag, so a bNotify that coincides with the timeout still counts
        // as notified.
        return !waiting;
    }

    /**
     * Starts the waiting process for a limited time. Needs bSetWaiting to be called before. Will be ended by timeout or
     * bNotify.
     *
     * @param timeout Timeout in ms.
     * @return False when timed out, true when the thread was notified
     * @throws InterruptedException
     */
    public synchronized boolean bWaitOnly(long timeout) throws InterruptedException {
        if (!waiting) {
            return true;
        }
        long endTime = System.currentTimeMillis() + timeout;
        long remaining = timeout;
        do {
            super.wait(remaining);
            remaining = endTime - System.currentTimeMillis();
        } while (remaining > 0 && waiting);
        return !waiting;
    }
}
