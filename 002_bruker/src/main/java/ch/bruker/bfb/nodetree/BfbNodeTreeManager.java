/*
 * Keeps one BfbNodeTree per serial device in trees, with the time each was started, and funnels
 * all node events through a FIFO queue that the single EventThread works off in order. Events come
 * from the trees through the handleNodeEvent methods and from periodicalCheckPerSecond, which
 * queues a bus error for a failing tree older than TREE_RESTART_INTERVAL_MS. Processing them
 * announces added and removed specific and hub nodes to the listeners, updates hubs, cuts off or
 * restarts nodes and trees, and runs baud rate changes and firmware downloads. The trees map is
 * its own lock; events and listeners are handled outside it.
 */
package ch.bruker.bfb.nodetree;

import ch.bruker.bfb.AbstractComportDevice;
import ch.bruker.bfb.BfbSerialConnection;
import ch.bruker.bfb.BfbUtil;
import ch.bruker.bfb.nodetree.node.AbstractSpecificNode;
import ch.bruker.bfb.nodetree.node.GenericNode;
import ch.bruker.bfb.nodetree.node.GenericNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificBfbHmiNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificCmuCcaNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificCmuIoNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificHubNode;
import ch.bruker.bfb.nodetree.node.SpecificHubNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificJac1NodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificPcuIoNodeIfc;
import ch.bruker.bfb.nodetree.node.hub.BfbHubStatus;
import ch.bruker.jac.ThreadPriority;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.logic.PeriodicalCheck;
import ch.bruker.jac.main.JFramework;
import ch.bruker.jac.main.JacMode;
import ch.bruker.util.BUtil;
import ch.bruker.util.BWaitObject;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;

/**
 * Keeps one node tree per serial device and handles the events of their nodes on its own thread:
 * it tells the listeners about the specific (and hub) nodes that are initialised or gone, follows
 * the hubs' port changes, restarts a tree whose root is gone or fails, and runs the firmware
 * downloads and baud rate changes the nodes request.
 */
public final class BfbNodeTreeManager implements BfbNodeTreeManagerIfc, BfbNodeEventHandlerIfc {

  /** A failing tree is started again at most this often. */
  public static final long TREE_RESTART_INTERVAL_MS = 10000;

  /**
   * Guarded by synchronizing on itself; its insertion order makes the device order of getDevices
   * and getNodes the order of initRootDevice.
   */
  private final Map<AbstractComportDevice, BfbNodeTree> trees = new LinkedHashMap<>();
  /**
   * When each device's tree was started or last queued for restart; the periodical check waits
   * TREE_RESTART_INTERVAL_MS from this before judging a tree.
   */
  private final Map<AbstractComportDevice, Long> treeStartTimes = new LinkedHashMap<>();
  private final BfbFixNodeTreeAttributes fixNodeAttributes = new BfbFixNodeTreeAttributes();
  private final Vector<BfbNodeTreeEventHandlerIfc> listeners = new Vector<>();
  private final Vector<BfbFirmwareDowloadListenerIfc> firmwareListeners = new Vector<>();
  /**
   * Queued events as event, position, data and wait object; guarded by synchronizing on the list
   * and worked off by eventThread.
   */
  private final LinkedList<Object[]> events = new LinkedList<>();
  private final EventThread eventThread = new EventThread();

  public BfbNodeTreeManager(Configuration configuration) {
    // Started here so that events queued by the first tree's startup already have a consumer.
    eventThread.start();
  }

  @Override
  public void initRootDevice(AbstractComportDevice rootDevice) {
    BfbNodeTree tree;
    // A tree already kept for the device is replaced in the map; the start time is recorded so the
    // tree gets TREE_RESTART_INTERVAL_MS before the periodical check may restart it.
    synchronized (trees) {
      tree = new BfbNodeTree(fixNodeAttributes);
      trees.put(rootDevice, tree);
      treeStartTimes.put(rootDevice, System.currentTimeMillis());
    }
    fixNodeAttributes.clearTree(new BfbTreePosition(rootDevice));
    // Started outside the lock, with this manager as the receiver of the tree's node events.
    tree.startUp(rootDevice, this);
  }

  @Override
  public void stopAndShutdown() {
    // The event thread is stopped first so that it stops taking queued events while the trees are
    // shut down.
    eventThread.stopThread();
    shutdown();
  }

  @Override
  public void shutdown() {
    for (AbstractComportDevice device : getDevices()) {
      shutdown(device);
    }
  }

  @Override
  public void shutdown(AbstractComportDevice rootDevice) {
    BfbNodeTree tree;
    synchronized (trees) {
      // Removed under the lock so lookups and the periodical check no longer find it; the
      // listeners are told and the tree is shut down outside the lock.
      tree = trees.remove(rootDevice);
      treeStartTimes.remove(rootDevice);
    }
    if (tree != null) {
      fireRemoved(tree.getRootNode());
      tree.shutdown();
    }
  }

  private AbstractComportDevice[] getDevices() {
    synchronized (trees) {
      // A copy, so callers can iterate while trees are added or removed.
      return trees.keySet().toArray(new AbstractComportDevice[0]);
    }
  }

  private BfbNodeTree getTree(AbstractComportDevice device) {
    synchronized (trees) {
      return trees.get(device);
    }
  }

  private GenericNode find(BfbTreePosition position) {
    BfbNodeTree tree = getTree(position.getComPort());
    return tree == null ? null : tree.find(position);
  }

  /** all nodes of all trees, parents before their children */
  private Vector<GenericNode> getNodes() {
    // Trees in the order they were added, each walked depth first from its root; a tree without a
    // root node adds nothing.
    Vector<GenericNode> nodes = new Vector<>();
    for (AbstractComportDevice device : getDevices()) {
      BfbNodeTree tree = getTree(device);
      if (tree != null) {
        addWithChildren(nodes, tree.getRootNode());
      }
    }
    return nodes;
  }

  private static void addWithChildren(Vector<GenericNode> nodes, GenericNode node) {
    if (node != null) {
      nodes.add(node);
      for (GenericNode child : node.getChildren()) {
        addWithChildren(nodes, child);
      }
    }
  }

  @Override
  public Vector<AbstractComportDevice> getSerialPortNameList() {
    return BfbSerialConnection.getSerialPortDeviceList();
  }

  @Override
  public GenericNodeIfc getRemoteGenericBfbNodeAt(BfbTreePosition position) {
    return find(position);
  }

  @Override
  public SpecificHubNodeIfc getRemoteHubNodeAt(BfbTreePosition position) {
    GenericNode node = find(position);
    return node == null ? null : node.getHub();
  }

  /** the first initialised specific node of that type */
  private <T> T getSpecificNode(Class<T> type) {
    // With several matches, the first in that depth-first order wins; null when no node has a
    // specific node of that type.
    for (GenericNode node : getNodes()) {
      if (type.isInstance(node.getSpecificNode())) {
        return type.cast(node.getSpecificNode());
      }
    }
    return null;
  }

  @Override
  public SpecificPcuIoNodeIfc getRemotePcuIoNode() {
    return getSpecificNode(SpecificPcuIoNodeIfc.class);
  }

  @Override
  public SpecificCmuIoNodeIfc getRemoteCmuIoNode() {
    return getSpecificNode(SpecificCmuIoNodeIfc.class);
  }

  @Override
  public SpecificBfbHmiNodeIfc getRemoteBfbHmiNode() {
    return getSpecificNode(SpecificBfbHmiNodeIfc.class);
  }

  @Override
  public SpecificCmuCcaNodeIfc getRemoteCmuCcaNode() {
    return getSpecificNode(SpecificCmuCcaNodeIfc.class);
  }

  @Override
  public SpecificJac1NodeIfc getRemoteJac1Node() {
    return getSpecificNode(SpecificJac1NodeIfc.class);
  }

  @Override
  public Vector<BfbPositionNode> getBfbNodeList() {
    Vector<BfbPositionNode> list = new Vector<>();
    for (GenericNode node : getNodes()) {
      // A node with no specific node yet is listed as the generic node itself.
      list.add(new BfbPositionNode(node.getPosition(), node.getSpecificNode() != null ? node.getSpecificNode() : node));
    }
    return list;
  }

  @Override
  public Vector<BfbPositionNode> getBfbHubNodeList() {
    Vector<BfbPositionNode> list = new Vector<>();
    for (GenericNode node : getNodes()) {
      if (node.getHub() != null) {
        list.add(new BfbPositionNode(node.getPosition(), node.getHub()));
      }
    }
    return list;
  }

  @Override
  public void registerListener(BfbNodeTreeEventHandlerIfc listener) {
    // A listener registered twice gets every event twice.
    listeners.add(listener);
  }

  @Override
  public void unregisterListener(BfbNodeTreeEventHandlerIfc listener) {
    listeners.remove(listener);
  }

  @Override
  public void registerFirmwareDownloadListener(BfbFirmwareDowloadListenerIfc listener) {
    firmwareListeners.add(listener);
  }

  @Override
  public void unregisterFirmwareDownloadListener(BfbFirmwareDowloadListenerIfc listener) {
    firmwareListeners.remove(listener);
  }

  @Override
  public void shutDownServer() {
    JFramework.shutdownLater();
  }

  @Override
  public void setJacMode(int mode, boolean value) {
    JacMode.setMode(mode, value);
  }

  @Override
  public boolean getJacMode(int mode) {
    return JacMode.getMode(mode);
  }

  @Override
  public String getProgramVersion() {
    return JFramework.PROGRAM_VERSION;
  }

  /**
   * A tree whose connection failed or whose root node is missing or in error is started again,
   * at most every TREE_RESTART_INTERVAL_MS, on the event thread.
   */
  @Override
  public PeriodicalCheck.PeriodicalCheckResponse periodicalCheckPerSecond() {
    for (AbstractComportDevice device : getDevices()) {
      BfbNodeTree tree;
      Long started;
      synchronized (trees) {
        tree = trees.get(device);
        started = treeStartTimes.get(device);
      }
      // Only trees started more than TREE_RESTART_INTERVAL_MS ago are judged: a tree started at
      // 1000 ms is not judged before 11001 ms.
      if (tree != null && started != null && System.currentTimeMillis() - started > TREE_RESTART_INTERVAL_MS) {
        GenericNode root = tree.getRootNode();
        // regularCheck is called on every pass that gets here, before the root is looked at.
        if (!tree.regularCheck() || root == null || root.getStatus() == GenericNode.NodeState.ERROR) {
          synchronized (trees) {
            // The start time is reset before the restart is queued, so the next restart of this
            // device is at least TREE_RESTART_INTERVAL_MS away even though the restart itself runs
            // later on the event thread.
            treeStartTimes.put(device, System.currentTimeMillis());
          }
          handleNodeEvent(BfbNodeEvent.EVENT_BFB_ERROR, new BfbTreePosition(device));
        }
      }
    }
    // Always reports CHECK_OK; trouble is handled through the queued restart.
    return PeriodicalCheck.PeriodicalCheckResponse.CHECK_OK;
  }

  // ------------------------------------------------------------------------------------------
  // node events

  @Override
  public void handleNodeEvent(BfbNodeEvent event, BfbTreePosition treePosition) {
    handleWaitingNodeEvent(event, treePosition, null, null);
  }

  @Override
  public void handleNodeEvent(BfbNodeEvent event, BfbTreePosition treePosition, Object data) {
    handleWaitingNodeEvent(event, treePosition, data, null);
  }

  /**
   * The wait object is notified when the event has been handled.
   */
  @Override
  public void handleWaitingNodeEvent(BfbNodeEvent event, BfbTreePosition treePosition, Object data, BWaitObject waitObject) {
    // Only queues the event and returns; events of all trees are processed one at a time in
    // arrival order, and notify wakes the single waiting event thread.
    synchronized (events) {
      events.addLast(new Object[] { event, treePosition, data, waitObject });
      events.notify();
    }
  }

  private void processNodeEvent(BfbNodeEvent event, BfbTreePosition position, Object data) {
    // node is null when the position is in no current tree; each case checks this where it needs
    // the node.
    GenericNode node = find(position);
    switch (event) {
      case EVENT_INITIALIZED:
        if (node != null) {
          SpecificHubNode hub = node.getHub();
          if (hub != null) {
            // The hub's buffer sizes are updated before the listeners hear of it, and its disabled
            // ports are enabled only after the added event.
            getTree(position.getComPort()).updateTransmitBufferSizeOnHubAdded(hub);
            fire(BfbNodeTreeEventHandlerIfc.NodeTreeEvent.EVENT_NODE_ADDED, hub);
            hub.enableDisabledPorts();
          }
          if (node.getSpecificNode() != null) {
            fire(BfbNodeTreeEventHandlerIfc.NodeTreeEvent.EVENT_NODE_ADDED, node.getSpecificNode());
          }
        }
        break;
      case EVENT_HUB_STATUS_CHANGED:
        if (node != null && node.getHub() != null) {
          // When the configuration update returns true, the children it disconnected are reported
          // removed, their subtrees included.
          if (node.getHub().managerUpdateHubConfiguration((BfbHubStatus) data, fixNodeAttributes)) {
            for (GenericNode child : node.getDisconnectedChildren()) {
              fireRemoved(child);
            }
          }
          // a port that lost its 5V (disconnected, or switched off after a board's errors) is
          // switched on again, so a board on it comes back
          node.getHub().enableDisabledPorts();
        }
        break;
      case EVENT_DISCONNECT:
        disconnect(position, node);
        break;
      case EVENT_NODE_ERROR:
        // notifyError returns true once the position has had too many errors; in the
        // DEBUG_BFB_NEVER_REMOVE mode the node is kept anyway.
        if (fixNodeAttributes.notifyError(position) && !JacMode.getMode(JacMode.DEBUG_BFB_NEVER_REMOVE)) {
          BUtil.println("Too many errors at " + position.getPositionString() + ", restarting");
          disconnect(position, node);
        }
        break;
      case EVENT_BFB_ERROR:
        // Restarts the whole tree of the position's device, whichever node the position names.
        restartTree(position.getComPort());
        break;
      case EVENT_CHANGE_BAUDRATE:
        if (node != null) {
          node.managerWriteBaudrate((BfbUtil.BfbBaudRate) data);
        }
        break;
      case EVENT_FIRMWARE_DOWNLOAD:
        // Only a download for which managerDownloadFirmware returns true disconnects the node; a
        // root device is reset first, then its tree is restarted through disconnect.
        if (node != null && node.managerDownloadFirmware()) {
          if (position.isRootPosition()) {
            node.resetDevice(0);
          }
          disconnect(position, node);
          // Called on a copy so that a listener may unregister itself during the call.
          for (BfbFirmwareDowloadListenerIfc listener : firmwareListeners.toArray(new BfbFirmwareDowloadListenerIfc[0])) {
            listener.onBfbFirmwareDownload();
          }
        }
        break;
      default:
        BUtil.println("BfbNodeTreeManager: " + event.name() + " at " + position.getPositionString());
        break;
    }
  }

  /** a root is started again with its tree, another node is cut off at its parent's port */
  private void disconnect(BfbTreePosition position, GenericNode node) {
    // A root has no parent port to cut, so its whole tree is restarted; a non-root position
    // without a node does nothing.
    if (position.isRootPosition()) {
      restartTree(position.getComPort());
    } else if (node != null) {
      node.managerDisconnect();
    }
  }

  private void restartTree(AbstractComportDevice device) {
    BfbNodeTree tree = getTree(device);
    // The same tree object is shut down and started again, so its map entry and start time stay;
    // its nodes are reported removed first and announced again when their EVENT_INITIALIZED events
    // come.
    if (tree != null) {
      BUtil.println("Restarting bfb node tree on " + device);
      fireRemoved(tree.getRootNode());
      tree.shutdown();
      tree.startUp(device, this);
    }
  }

  /** removed events for the node's children, its hub and its specific node */
  private void fireRemoved(GenericNode node) {
    if (node != null) {
      // Children first, so listeners hear of leaves before their parents, and of a node's specific
      // node before its hub.
      for (GenericNode child : node.getChildren()) {
        fireRemoved(child);
      }
      AbstractSpecificNode specificNode = node.getSpecificNode();
      if (specificNode != null) {
        fire(BfbNodeTreeEventHandlerIfc.NodeTreeEvent.EVENT_NODE_REMOVED, specificNode);
      }
      SpecificHubNode hub = node.getHub();
      if (hub != null) {
        // The tree's transmit buffer sizes follow the hubs it has, matching the update done when
        // the hub was added.
        BfbNodeTree tree = getTree(node.getPosition().getComPort());
        if (tree != null) {
          tree.updateTransmitBufferSizeOnHubRemoved(hub);
        }
        fire(BfbNodeTreeEventHandlerIfc.NodeTreeEvent.EVENT_NODE_REMOVED, hub);
      }
    }
  }

  private void fire(BfbNodeTreeEventHandlerIfc.NodeTreeEvent event, GenericNodeIfc node) {
    // Listeners are called on a copy, so they may register or unregister during a call; one that
    // throws is printed and the rest still get the event.
    for (BfbNodeTreeEventHandlerIfc listener : listeners.toArray(new BfbNodeTreeEventHandlerIfc[0])) {
      try {
        listener.handleNodeTreeEvent(event, node);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private final class EventThread extends Thread {
    private volatile boolean running = true;

    EventThread() {
      setName("BfbNodeTreeManager events");
      setPriority(ThreadPriority.NODE_EVENT_HANDLER.priority);
      // A daemon thread does not keep the JVM running.
      setDaemon(true);
    }

    @Override
    public void run() {
      while (running) {
        Object[] entry;
        synchronized (events) {
          // Waits until an event is queued or stopThread clears running; an interrupt while
          // waiting ends the thread, leaving queued events unprocessed.
          while (running && events.isEmpty()) {
            try {
              events.wait();
            } catch (InterruptedException e) {
              return;
            }
          }
          if (!running) {
            return;
          }
          entry = events.removeFirst();
        }
        try {
          // A failing event is printed and does not stop the thread; its wait object is still
          // notified afterwards, so a waiting caller is released either way.
          processNodeEvent((BfbNodeEvent) entry[0], (BfbTreePosition) entry[1], entry[2]);
        } catch (Exception e) {
          e.printStackTrace();
        }
        if (entry[3] != null) {
          ((BWaitObject) entry[3]).bNotify();
        }
      }
    }

    void stopThread() {
      running = false;
      // The interrupt wakes the thread out of events.wait, after which the cleared flag ends the
      // loop.
      interrupt();
    }
  }
}
