package ch.bruker.jac.logic;

import ch.bruker.bfb.nodetree.BfbNodeTreeManagerIfc;
import ch.bruker.debug.HeapDumper;
import ch.bruker.jac.JacUtil;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.main.JFramework;
import ch.bruker.jac.server.corba.DhcpCorbaServer;
import ch.bruker.jac.server.web.DeviceAdvertiser;
import ch.bruker.util.BPeriodicalWatchdog;
import ch.bruker.util.BSyncUtil;
import ch.bruker.util.BUtil;

import java.net.InetAddress;
import java.util.TimerTask;

/**
 * the class contains the statemachine to do everything periodical
 * 
 */
public final class PeriodicalCheck {

  // the periodical check time in ms
  public static final long PERIODICAL_CHECK_TIME = 1000;

  private final BfbNodeTreeManagerIfc nodeTreeManager;

  private final JacController jacController;
  private final Configuration configuration;

  // the default address used by the device advertiser
  private final InetAddress defaultAddress;

  // the corba server
  private static DhcpCorbaServer dhcpCorbaServer = new DhcpCorbaServer();

  // the device advertiser server
  private static DeviceAdvertiser deviceAdvertiser = new DeviceAdvertiser(JacUtil.MULTICAST_IDENTIFIER_ALL_JAC_DEVICES);

  // the current state of the statemachine
  private PeriodicalCheckState currentState = PeriodicalCheckState.INITIAL;

  // used by the statemachine to count how long it was in this state
  private int currentStateCounter = 0;

  // true if the application reported that its shutdown is complete
  // the statemachine then switches to the shutdown state
  private boolean shutdownDone = false;

  // lowtech approach to count call/seconds
  private BPeriodicalWatchdog counter10Sec = new BPeriodicalWatchdog(10);
  /**
   * Both periods count calls, not time. They equal 10 s and one day (86400) only because the timer
   * fires every PERIODICAL_CHECK_TIME = 1000 ms.
   */
  private BPeriodicalWatchdog counter1Day = new BPeriodicalWatchdog(60 * 60 * 24);

  private final PeriodicalCheckTimerTask periodicalCheckTimerTask;

  /**
   * contains the possible statemachine states
   * 
   * @see determinenextState
   */
  public enum PeriodicalCheckState {
    INITIAL,
    MISSMATCH,
    OK,
    SAVED_PARAMS,
    SHUTDOWN
  }

  public PeriodicalCheck(Configuration jacConfiguration, BfbNodeTreeManagerIfc nodeTreeManagerIfc, JacController javaController, InetAddress defaultAddress) {
    periodicalCheckTimerTask = new PeriodicalCheckTimerTask();
    this.configuration = jacConfiguration;
    this.nodeTreeManager = nodeTreeManagerIfc;
    this.jacController = javaController;
    this.defaultAddress = defaultAddress;

    // Scheduled last so the timer thread only sees fields that are already assigned. The first run
    // comes one period after construction.
    BTimer timer = new BTimer("Periodical Check", true);
    timer.schedule(periodicalCheckTimerTask, PERIODICAL_CHECK_TIME, PERIODICAL_CHECK_TIME);
  }

  /**
   * statemachine - used by the timer to conditionally do an operation and to switch state
   */
  private synchronized void determinenextState(PeriodicalCheckResponse response) {
    PeriodicalCheckState nextState = currentState;

    switch (currentState) {

      // first test the firmware, then go into SAVED_PARAMS or MISSMATCH state
      case INITIAL:
        switch (jacController.doFirmwareAndBisMatch()) {
          case OK:
            // A firmware match goes to SAVED_PARAMS rather than OK. Flash writing is only
            // re-enabled on the next CHECK_OK, which moves the machine to OK.
            nextState = PeriodicalCheckState.SAVED_PARAMS;
            break;
          case MISSMATCH:
            // try to install the firmware from the usb stick
            if (configuration.copyUsbStickFirmwareFileToInstallDir()) {
              JFramework.shutdown();
              nextState = PeriodicalCheckState.SHUTDOWN;
            } else {
              BUtil.println("Running application with wrong firmware, storing is disabled");
              // Flash writing is never re-enabled from here, and
              // conditionalSaveToPermanentFileAndStop saves nothing in this state.
              nextState = PeriodicalCheckState.MISSMATCH;
            }
            break;
          // Stays in INITIAL and asks again on the next tick.
          case UNKNOWN_INITIALIZING:
            break;
          default:
            BUtil.println("PeriodicalCheck.determinenextState: unknown FirmwareMatchesBis answer: " + jacController.doFirmwareAndBisMatch());
            break;
        }

        // check if a shutdown is requested
        switch (response) {
          case CHECK_OK:
          case SAVE_TO_NONVOLATILE_MEMORY:
            break;
          case SHUTDOWN_PROGRAM:
            JFramework.shutdown();
            nextState = PeriodicalCheckState.SHUTDOWN;
            break;
          default:
            BUtil.println("PeriodicalCheck.determinenextState: unknown response: " + response.name());
            break;
        }
        break;

      // stay here until a shutdown is requested
      case MISSMATCH:
        switch (response) {
          case CHECK_OK:
          case SAVE_TO_NONVOLATILE_MEMORY:
            break;
          case SHUTDOWN_PROGRAM:
            JFramework.shutdown();
            nextState = PeriodicalCheckState.SHUTDOWN;
            break;
          default:
            BUtil.println("PeriodicalCheck.determinenextState: unknown response: " + response.name());
            break;
        }
        break;

      // stay here until saving or a shutdown is requested
      case OK:
        switch (response) {
          case CHECK_OK:
            break;
          case SAVE_TO_NONVOLATILE_MEMORY:
            configuration.saveAllAndDisableFlashWriting();
            nextState = PeriodicalCheckState.SAVED_PARAMS;
            break;
          case SHUTDOWN_PROGRAM:
            // Only the OK state saves parameters before shutting down.
            configuration.saveParametersToPermanentFile();
            JFramework.shutdown();
            nextState = PeriodicalCheckState.SHUTDOWN;
            break;
          default:
            BUtil.println("PeriodicalCheck.determinenextState: unknown response: " + response.name());
            break;
        }
        break;

      // go back to OK when saving is no longer requested, else stay here until a shutdown is requested
      case SAVED_PARAMS:
        switch (response) {
          case CHECK_OK:
            configuration.enableFlashWriting(); // re-enable flash writing
            nextState = PeriodicalCheckState.OK;
            break;
          case SAVE_TO_NONVOLATILE_MEMORY:
            break;
          case SHUTDOWN_PROGRAM:
            JFramework.shutdown();
            nextState = PeriodicalCheckState.SHUTDOWN;
            break;
          default:
            BUtil.println("PeriodicalCheck.determinenextState: unknown response: " + response.name());
            break;
        }
        break;

      // once we are here we never come back
      case SHUTDOWN:
        // The counter is reset to 0 on the tick that enters SHUTDOWN and then grows once per tick,
        // so at the 1000 ms period the forced exit happens about six ticks after entering. No
        // other state leaves SHUTDOWN.
        if (currentStateCounter == 5) {

          // debug: list all non-daemon threads that are still alive in this application
          ThreadGroup group = Thread.currentThread().getThreadGroup();
          int numThreads = group.activeCount();
          // activeCount is only an estimate and threads may start meanwhile. enumerate drops
          // threads that do not fit, so the array gets spare room. The false flag limits the list
          // to this group without subgroups.
          Thread[] threads = new Thread[numThreads * 2];
          numThreads = group.enumerate(threads, false);
          for (int i = 0; i < numThreads; i++) {
            Thread thread = threads[i];
            // DestroyJavaVM is the JVM's own non-daemon thread waiting for the others, so it is
            // not reported.
            if (!thread.isDaemon() && thread.isAlive() && !thread.getName().startsWith("DestroyJavaVM")) {
              BUtil.println("Thread " + thread.getName() + " did not shutdown correctly");
            }
          }

          BUtil.println("Forced exit");
          System.exit(0); // hard exit!
        }
        break;

      default:
        BUtil.println("PeriodicalCheck.determinenextState: unknown state: " + currentState.name());

        break;
    }

    // state changed?
    if (nextState != currentState) {
      // currentStateCounter counts the ticks spent in a state, not counting the entry tick.
      currentStateCounter = 0;
      BUtil.println("PeriodicalCheck.determinenextState(): changed from " + currentState.name() + " to " + nextState.name());
    } else {
      ++currentStateCounter;
    }
    currentState = nextState;
  }

  /**
   * saves everything and disables flash writing if the statemachine is in the OK state
   */
  public synchronized void conditionalSaveToPermanentFileAndStop() {
    if (currentState == PeriodicalCheckState.OK) {
      configuration.saveAllAndDisableFlashWriting(); // disable flash writing and the operation after this call will not write to flash
    }
  }

  /**
   * marks the shutdown as complete; the statemachine then switches to the shutdown state and finally forces an exit
   */
  public synchronized void shutdownComplete() {
    // Read on the next tick, which then feeds SHUTDOWN_PROGRAM on every tick.
    shutdownDone = true;
  }

  /**
   * call this to shutdown the objects of PeriodicalCheck in order to disconnect all resources that would hang around
   */
  public void shutdown() {
    // shutdown server and store parameters
    conditionalSaveToPermanentFileAndStop();
    // The parameters are saved before the servers are stopped.
    dhcpCorbaServer.shutdown();
    deviceAdvertiser.shutdown();
  }

  /**
   * sets a specific service id for the device advertiser
   * 
   * @param specificServiceId the service id to advertise
   */
  public void setSpecificDeviceAdvertiserServiceId(String specificServiceId) {
    deviceAdvertiser.setSpecificServiceId(specificServiceId);
  }

  /**
   * Declaration order is the severity order the timer task relies on: it feeds determinenextState
   * with values()[max(ordinal, ordinal)]. For example, a node tree CHECK_OK (0) and a controller
   * SAVE_TO_NONVOLATILE_MEMORY (1) give SAVE_TO_NONVOLATILE_MEMORY. Reordering or inserting
   * constants changes which response wins.
   */
  public enum PeriodicalCheckResponse {
    CHECK_OK,
    SAVE_TO_NONVOLATILE_MEMORY,
    SHUTDOWN_PROGRAM
  }

  /**
   * used to call the periodical check on a different thread
   */
  private class PeriodicalCheckTimerTask extends TimerTask {
    private PeriodicalCheckResponse nodeTreeResponse;
    private PeriodicalCheckResponse controllerResponse;

    @Override
    public void run() {
      try {
        BSyncUtil.executeSyncIfNecessary();
        if (JFramework.getApplicationMode() == JFramework.ApplicationMode.SERVER) {
          if (!counter10Sec.countAndCheck()) {
            counter10Sec.reset();
            dhcpCorbaServer.checkDhcpCorba(configuration);
            deviceAdvertiser.checkDhcpDeviceAdvertiser(defaultAddress);
          }
          if (!counter1Day.countAndCheck()) {
            counter1Day.reset();
            HeapDumper.printJavaMemoryUsage();
          }
        }

        // Checked before the regular checks, so once a shutdown is requested the per-second checks
        // stop running. SystemCommand.get consumes its file, so only shutdownDone keeps the
        // request across ticks.
        if ((SystemCommand.get() == SystemCommand.ScriptCommand.SHUTDOWN) || shutdownDone) {
          PeriodicalCheck.this.determinenextState(PeriodicalCheckResponse.SHUTDOWN_PROGRAM); // switches to shutdown mode
        } else {
          // perform the checking stuff
          configuration.periodicalCheckPerSecond();
          nodeTreeResponse = nodeTreeManager.periodicalCheckPerSecond(); // the nodetree does its check
          // The controller gets the state from before this tick's transition.
          controllerResponse = jacController.periodicalCheckPerSecond(currentState); // the jac controller does its check

          // move into the next state using the more severe of both responses
          PeriodicalCheck.this.determinenextState(PeriodicalCheckResponse.values()[Math.max(nodeTreeResponse.ordinal(), controllerResponse.ordinal())]);
        }
      } catch (Exception e) { // print the failure and continue with the next check
        // If a check throws, the state machine is not advanced on this tick, and the next tick
        // tries again.
        e.printStackTrace();
      }
    }
  }
}
