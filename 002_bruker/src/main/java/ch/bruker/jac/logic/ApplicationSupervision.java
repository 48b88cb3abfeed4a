/*
 * Runs a daemon supervision thread that makes sure a watchdog file exists once a second. About
 * every five seconds it checks registered timer threads for death and, when asked, the thread
 * monitor for deadlocks. Both checks escalate: repeated findings start JFramework.shutdown on a
 * new thread, and a persisting condition calls System.exit. Static methods let other threads
 * register threads and timers under lockObject and request shutdown.
 */
package ch.bruker.jac.logic;

import ch.bruker.jac.JacUtil;
import ch.bruker.jac.ThreadPriority;
import ch.bruker.jac.main.JFramework;
import ch.bruker.util.BUtil;

import java.io.File;
import java.util.HashMap;
import java.util.Vector;

public class ApplicationSupervision extends Thread {
	
	/**
	 * Guards aliveThreads and aliveTimerThreads for the static register methods and for
	 * findDeadThread.
	 */
	private static Object lockObject = new Object();
	
	public static final long PERIODICAL_CHECK_TIME = 5 * 1000;
	
	private final ThreadMonitor monitor = new ThreadMonitor();
	
	private final File watchdogFile = new File(JacUtil.JAC_CMD_RAM_TEMP_PATH + "applicationOk");
	
	int deadlockCounter = 0;	
	int deadThreadCounter = 0;
	int shutdownCounter = 0;
	boolean tryingToShutdown = false;
	
	private static volatile boolean sutdownRequested = false;
	
	private static final HashMap<String, Thread> aliveTimerThreads = new HashMap<String, Thread>();

	private static final Vector<Thread> aliveThreads = new Vector<Thread>();

	private volatile boolean findDeadLocks = false;
	
	public ApplicationSupervision()
	{
		setName("ApplicationSupervision");
		setPriority(ThreadPriority.APPLCATION_SUPERVIOSION.priority);
		setDaemon(true);	
	}
	
	@Override
	public synchronized void run()
	{		
		// Each pass is five waits of 1000 ms, touching the watchdog file after each. Because run
		// is synchronized, wait releases this thread's monitor, and a notify on it ends a wait
		// early.
		while(true) {
			try {
				if(sutdownRequested)
				{
					// Counts passes after a shutdown request; on the fifth, roughly 20 seconds
					// after the request is first seen, the process exits.
					shutdownCounter++;
					if(shutdownCounter > 4) {
						BUtil.println("Shutdown did not complete withing reasonable time, forced exit!");
						System.exit(0);
					}
				}
				
				wait(PERIODICAL_CHECK_TIME / 5);
				writeWatchdogFile();
					
				wait(PERIODICAL_CHECK_TIME / 5);
				writeWatchdogFile();
				
				wait(PERIODICAL_CHECK_TIME / 5);
				writeWatchdogFile();
				
				wait(PERIODICAL_CHECK_TIME / 5);
				writeWatchdogFile();
				
				wait(PERIODICAL_CHECK_TIME / 5);
				writeWatchdogFile();
	
				// The deadlock search runs once per findDeadLocks() call, since the flag is
				// cleared right after.
				if(findDeadLocks) {					
					findDeadlock();
					findDeadLocks = false;
				}
				findDeadThread();
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}
	}
	
	private void writeWatchdogFile()
	{
		try {
			// createNewFile creates the file only when it is absent and leaves an existing one as
			// it is.
			watchdogFile.createNewFile();
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
		
	/**
	 * Escalates over consecutive positive searches: the first starts shutdown on its own thread so
	 * this thread keeps running, the second waits, and the third and later exit. A search without
	 * a deadlock resets the count.
	 */
	private void findDeadlock()
	{
		if(monitor.findDeadlock())
		{			
			if(deadlockCounter == 0)	
			{
				if(!tryingToShutdown) {
					BUtil.println("Deadlock found, trying to shutdown");
					tryingToShutdown = true;
					new Thread(){	
						public void run(){						
							JFramework.shutdown();						
						}
					}.start();
				}
			}
			else if(deadlockCounter > 1)
			{
				System.exit(0); // shutdown had no effect, force exiting now				
			}
			deadlockCounter++;
		}
		else
			deadlockCounter = 0;
	}
	
	/**
	 * Only timer threads are checked. Over consecutive dead findings the first pass is a grace
	 * pass, the second starts shutdown, the third waits and the fourth exits; a clean pass resets
	 * the count. tryingToShutdown is never cleared, so either check starts shutdown at most once.
	 */
	private void findDeadThread()
	{
		synchronized (lockObject) {
			boolean deadThread = false;
			for(Thread t : aliveTimerThreads.values())
				if(!t.isAlive()) {
					BUtil.println("Dead thread: \"" + t.getName() + "\"");
					deadThread = true;
					break;
				}

			if(deadThread) 
			{
				if(deadThreadCounter == 1)
				{
					if(!tryingToShutdown) {
						tryingToShutdown = true;
						BUtil.println("Dead thread found, trying to shutdown");
						new Thread(){	
							public void run(){						
								JFramework.shutdown();						
							}
						}.start();
					}
				}
				else if(deadThreadCounter > 2)
				{
					System.exit(0); // shutdown had no effect, force exiting now				
				}
				deadThreadCounter++;
			}
			else			
				deadThreadCounter = 0;
		}		
	}
	
	public static void registerThread(Thread t)
	{
		synchronized (lockObject) {
			aliveThreads.add(t);
			BUtil.println("ApplicationSupervision.registerThread(): registered thread \"" + t.getName()
					+ "\", currently registered: " + (aliveThreads.size() + aliveTimerThreads.size()));
		}		
	}
	
	public static void unregisterThread(Thread t)
	{
		synchronized (lockObject) {			
			aliveThreads.remove(t);
			BUtil.println("ApplicationSupervision.unregisterThread(): unregistered thread \"" + t.getName() + "\"");
		}		
	}
	
	/**
	 * Looks the thread up by name in the caller's own thread group only, without subgroups, so the
	 * timer thread must already be running there. The array is twice activeCount because that
	 * count is only an estimate. The first match wins, and a repeated name replaces the earlier
	 * entry.
	 */
	public static void registerTimer(String name)
	{
		synchronized (lockObject) {
			// find thread by name
			boolean found = false;
			ThreadGroup group = Thread.currentThread().getThreadGroup();
	        int numThreads = group.activeCount();
	        Thread[] threads = new Thread[numThreads * 2];
	        numThreads = group.enumerate(threads, false);
	        for (int i = 0; i < numThreads; i++) {
	        	Thread thread = threads[i];
	        	if(thread.getName().equals(name)) {
					aliveTimerThreads.put(name, thread);
					BUtil.println("ApplicationSupervision.registerTimer(): registered timer \"" + name
							+ "\", currently registered: " + (aliveThreads.size() + aliveTimerThreads.size()));
					found = true;
					break;
				}
	        }
			if(!found)
				BUtil.println("ApplicationSupervision.registerTimer(): timer thread not found " + name);
		}		
	}	
	
	public static void unregisterTimer(String name)
	{
		synchronized (lockObject) {
			BUtil.println("ApplicationSupervision.unregisterTimer(): unregistered timer \"" + name + "\"");
			aliveTimerThreads.remove(name);			
		}		
	}
	
	public static void shutdownRequested()
	{
		sutdownRequested = true;
	}
	
	public void findDeadLocks()
	{
		findDeadLocks = true;
	}
}
