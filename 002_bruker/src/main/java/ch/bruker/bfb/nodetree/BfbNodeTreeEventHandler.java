/*
 * Runs a background thread that takes node-tree events from other threads and hands each one, in
 * arrival order, to the debug GUI panels. handleNodeTreeEvent appends an event to the queue and
 * wakes the thread. run waits on that same queue's monitor, takes the oldest event and routes
 * additions and removals to the panels that match the node's interface type. stopThread clears the
 * running flag and interrupts the thread so a pending wait ends.
 */
package ch.bruker.bfb.nodetree;

import ch.bruker.bfb.nodetree.node.GenericNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificBfbHmiNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificCmuCcaNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificCmuIoNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificHubNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificJac1NodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificPcuIoNodeIfc;
import ch.bruker.debug.gui.MainPanel;
import ch.bruker.util.BUtil;

import java.util.LinkedList;

public class BfbNodeTreeEventHandler extends Thread implements BfbNodeTreeEventHandlerIfc {

  private final MainPanel panel;
  private volatile boolean running = true;
  
  /**
   * Shared by the callers of handleNodeTreeEvent and by the run thread; every access holds this
   * list's own monitor, which wait and notify also use.
   */
  LinkedList<NodeAndTreeEvent> eventQueue = new LinkedList<>();

  public BfbNodeTreeEventHandler(MainPanel hmiDebugGui) {
    setName("Debug GUI: BfbNodeTreeEventHandler");
    panel = hmiDebugGui;
  }

  @Override
  public void run() {
    NodeAndTreeEvent nodeAndTreeEvent = null;
    while (running) {
      try {
        synchronized (eventQueue) {
          // The queue is checked again after wait because the thread can wake from an interrupt
          // with nothing queued; the loop then just re-tests running.
          if (eventQueue.isEmpty()) {
            eventQueue.wait();
          }
          if (!eventQueue.isEmpty()) {
            nodeAndTreeEvent = eventQueue.pollFirst();
          } else {
            nodeAndTreeEvent = null;
          }
        }
        // Dispatching after leaving the synchronized block means callers adding events are not
        // blocked while the panels are updated.
        if (nodeAndTreeEvent != null) {
          switch (nodeAndTreeEvent.event) {
            case EVENT_NODE_ADDED:
              specificNodeAdded(nodeAndTreeEvent.node);
              break;
            case EVENT_NODE_REMOVED:
              specificNodeRemoved(nodeAndTreeEvent.node);
              break;
            default:
              BUtil.println("BfbNodeTreeEventHandler: unknown event: " + nodeAndTreeEvent.event.name());
              break;
          }
        }
      } catch (InterruptedException e) {
        interrupt();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private void specificNodeAdded(GenericNodeIfc node) {
    // A hub node updates only the hub panel; any other node goes to the general panel and then to
    // at most one device panel, picked by the first matching interface in this order.
    if (node instanceof SpecificHubNodeIfc) {
      panel.getBfbHubPanel().specificNodeAdded(node);
    } else {
      panel.getBfbGeneralPanel().specificNodeAdded(node);

      if (node instanceof SpecificPcuIoNodeIfc) {
        panel.getPcuIoPanel().hardwareInitialized();
      } else if (node instanceof SpecificBfbHmiNodeIfc) {
        panel.getBfbHmiPanel().hardwareInitialized();
      } else if (node instanceof SpecificCmuIoNodeIfc) {
        panel.getCmuIoPanel().hardwareInitialized();
      } else if (node instanceof SpecificCmuCcaNodeIfc) {
        panel.getCmuCcaPanel().hardwareInitialized();
      } else if (node instanceof SpecificJac1NodeIfc) {
        panel.getJacHub1Panel().hardwareInitialized();
      }
    }
  }

  private void specificNodeRemoved(GenericNodeIfc node) {
    if (node instanceof SpecificHubNodeIfc) {
      panel.getBfbHubPanel().specificNodeRemoved(node);
    } else {
      panel.getBfbGeneralPanel().specificNodeRemoved(node);

      if (node instanceof SpecificPcuIoNodeIfc) {
        panel.getPcuIoPanel().hardwareRemoved();
      } else if (node instanceof SpecificBfbHmiNodeIfc) {
        panel.getBfbHmiPanel().hardwareRemoved();
      } else if (node instanceof SpecificCmuIoNodeIfc) {
        panel.getCmuIoPanel().hardwareRemoved();
      } else if (node instanceof SpecificCmuCcaNodeIfc) {
        panel.getCmuCcaPanel().hardwareRemoved();
      } else if (node instanceof SpecificJac1NodeIfc) {
        panel.getJacHub1Panel().hardwareRemoved();
      }
    }
  }

  public void stopThread() {
    try {
      running = false;
      interrupt();
      synchronized (eventQueue) {
        interrupt(); // breaks eventQueue.wait()
      }
      // Waits at most one second for run to finish; any exception here, including an interrupt of
      // the caller, is ignored.
      join(1000);
    } catch (Exception e) {
    }
  }

  @Override
  public void handleNodeTreeEvent(NodeTreeEvent event, GenericNodeIfc node) {
    synchronized (eventQueue) {
      eventQueue.addLast(new NodeAndTreeEvent(event, node));
      // Wakes the run thread if it is blocked in eventQueue.wait().
      eventQueue.notify();
    }
  }

  private class NodeAndTreeEvent {

    public final NodeTreeEvent event;
    public final GenericNodeIfc node;

    public NodeAndTreeEvent(NodeTreeEvent event, GenericNodeIfc node) {
      this.event = event;
      this.node = node;
    }
  }
}
