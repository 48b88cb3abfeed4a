package ch.bruker.jac.logic;

import ch.bruker.util.BUtil;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

/**
 * Finds threads of this JVM that are deadlocked on monitors or synchronizers.
 */
public class ThreadMonitor {

	private final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();

	/**
	 * Prints the deadlocked threads with their stacks.
	 * 
	 * @return true if a deadlock was found
	 */
	public boolean findDeadlock() {
		long[] ids = threadBean.findDeadlockedThreads();
		if (ids == null) {
			return false;
		}
		for (ThreadInfo info : threadBean.getThreadInfo(ids, true, true)) {
			if (info != null) {
				BUtil.println("Deadlocked thread: " + info);
			}
		}
		return true;
	}
}
