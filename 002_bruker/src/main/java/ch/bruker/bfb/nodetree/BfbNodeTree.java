package ch.bruker.bfb.nodetree;

import ch.bruker.bfb.AbstractComportDevice;
import ch.bruker.bfb.BfbPackageReceiver;
import ch.bruker.bfb.BfbPackageReceiverListener;
import ch.bruker.bfb.BfbPackageTransmitter;
import ch.bruker.bfb.BfbSerialConnection;
import ch.bruker.bfb.BfbUtil;
import ch.bruker.bfb.message.BfbMessageData;
import ch.bruker.bfb.nodetree.node.GenericNode;
import ch.bruker.bfb.nodetree.node.SpecificHubNode;
import ch.bruker.util.BUtil;

import java.util.Vector;

/**
 * One node tree per serial device. It owns the connection, receiver thread and transmitter, routes
 * incoming packages to nodes, and acts as the parent of the root node.
 */
public final class BfbNodeTree implements BfbPackageReceiverListener, BfbGenericParentNodeIfc {

  private GenericNode rootNode;
  private BfbSerialConnection connection;
  private BfbPackageReceiver receiver;
  private BfbPackageTransmitter transmitter;

  private enum ReceptionPhase {
    CHANNEL_OPEN,
    ROUTINGINFO_RECEIVED
  }
  /**
   * After a package with id 16 (routing info), the next other package goes to the node at the
   * position it names.
   */
  private ReceptionPhase receptionPhase = ReceptionPhase.CHANNEL_OPEN;
  private BfbMessageData currentRoutingInfo;
  private BfbNodeEventHandlerIfc nodeEventHandler;
  private AbstractComportDevice device;
  private boolean error = false;
  private Vector<SpecificHubNode> hubs = new Vector<>();
  private final BfbFixNodeIfc fixNodeAttributes;

  /**
   * The connection is created once and reused across startUp/shutdown cycles.
   */
  BfbNodeTree(BfbFixNodeIfc fixNodeAttributes) {
    connection = new BfbSerialConnection();
    this.fixNodeAttributes = fixNodeAttributes;
  }

  /**
   * The receiver is started before the connection is reset and the root node initialized, so
   * replies to initialization can be received. Any exception sets error, which regularCheck then
   * reports.
   */
  public synchronized void startUp(AbstractComportDevice device, BfbNodeEventHandlerIfc nodeEventHandler) {

    error = false;
    try {
      connection.setDevice(device);
      this.nodeEventHandler = nodeEventHandler;
      this.device = device;
      transmitter = new BfbPackageTransmitter(connection);
      rootNode = new GenericNode(new BfbTreePosition(device), transmitter, this, nodeEventHandler);
      receptionPhase = ReceptionPhase.CHANNEL_OPEN;
      receiver = new BfbPackageReceiver(connection, this);
      receiver.start();
      connection.resetConnection();
      transmitter.startUp();
      rootNode.initialize(fixNodeAttributes);

    } catch (Exception e) {
      error = true;
      e.printStackTrace();
    }
  }

  public synchronized void shutdown() {

    // Stop receiving first so no packages reach nodes that are being removed.
    if (receiver != null) {
      receiver.stopThread();
      receiver = null;
    }
    // Must run before the transmitter is cleared, because removeRootNode calls
    // transmitter.stopWatchDogTrigger().
    removeRootNode();
    if (transmitter != null) {
      transmitter.shutdown();
      transmitter = null;
    }
    connection.close();
  }

  public synchronized GenericNode getRootNode() {
    return rootNode;
  }

  private synchronized void removeRootNode() {
    if (rootNode != null) {
      rootNode.remove();
      rootNode = null;
      transmitter.stopWatchDogTrigger();
    }
  }

  /**
   * Returns null before startUp and after shutdown.
   */
  public GenericNode find(BfbTreePosition treePos) {
    if (rootNode != null) {
      return rootNode.find(treePos);
    }
    return null;
  }

  public synchronized void updateTransmitBufferSizeOnHubAdded(SpecificHubNode specificHubNode) {
    try {
      // Recompute the buffer size after every hub change so the transmitter tracks the current set
      // of hubs.
      synchronized (hubs) {
        hubs.add(specificHubNode);
        if (transmitter != null) {
          transmitter.setBufferSize(calculateMinDownLinkBufferSize());
      }
    }
    } catch (Exception e) {
      error = true;
      e.printStackTrace();
    }
  }
  
  public synchronized void updateTransmitBufferSizeOnHubRemoved(SpecificHubNode specificHubNode) {
    try {
      synchronized (hubs) {
        hubs.remove(specificHubNode);
        if (transmitter != null) {
          transmitter.setBufferSize(calculateMinDownLinkBufferSize());
      }
    }
    } catch (Exception e) {
      error = true;
      e.printStackTrace();
    }
  }

  /**
   * Smallest downlink buffer among all known hubs, e.g. hubs with 512 and 128 give 128. With no
   * hubs the value is 256.
   */
  private int calculateMinDownLinkBufferSize() {
    int minDownLinkBufferSize = Integer.MAX_VALUE;
    if (!hubs.isEmpty()) {
      for (SpecificHubNode hub : hubs) {
        minDownLinkBufferSize = Math.min(minDownLinkBufferSize, hub.getMinimumDownLinkBufferSize());
      }
    } else {
      // start value
      minDownLinkBufferSize = 256;
    }
    return minDownLinkBufferSize;
  }

  /**
   * Once error is set it stays false until the next startUp.
   */
  public synchronized boolean regularCheck() {
    boolean isOk = !error;
    if (receiver != null) {
      isOk &= receiver.isOk();
    }
    if (transmitter != null) {
      isOk &= transmitter.isOk();
    }
    return isOk;
  }

  /**
   * interface BfbPackageReceiverListener
   * (message id 16 is a routing info)
   */
  @Override
  public void messageReceived(BfbMessageData messageData) {
    // Packages arriving while no root node exists are dropped. A null package is passed on as an
    // id 18 message: to the root, or, after routing info, to the routed node. An id 18 package
    // carries its own target position.
    try {
      if (rootNode != null) {
        if (messageData == null && receptionPhase == ReceptionPhase.CHANNEL_OPEN) {
          rootNode.messageReceived(new BfbMessageData(18));
        } else if (messageData == null) {
          BfbPackageReceiverListener node = rootNode.find(new BfbTreePosition(currentRoutingInfo.getMessage()));
          if (node != null) {
            node.messageReceived(new BfbMessageData(18));
          }
        } else {
          int id = messageData.getId();
          if (receptionPhase == ReceptionPhase.CHANNEL_OPEN) {
            if (id == 16) {
              currentRoutingInfo = messageData;
              receptionPhase = ReceptionPhase.ROUTINGINFO_RECEIVED;
            } else if (id == 18) {
              BfbPackageReceiverListener node = rootNode.find(new BfbTreePosition(messageData.getMessage()));
              if (node != null) {
                node.messageReceived(new BfbMessageData(18));
              } else {
                BUtil.println("Warning: Received package for non-existent node!");
              }
              receptionPhase = ReceptionPhase.CHANNEL_OPEN;
            } else {
              rootNode.messageReceived(messageData);
            }
          } else {
            // Two routing packages in a row set error. The phase stays ROUTINGINFO_RECEIVED, so
            // the next other package still goes to the stored position.
            if (id == 16 || id == 18) {
              BUtil.println("Error: received two routing routing infos in a row.");
              error = true;
            } else {
              // The phase is reset before dispatch, so an exception inside the node does not leave
              // the tree waiting for routed data.
              receptionPhase = ReceptionPhase.CHANNEL_OPEN;
              BfbPackageReceiverListener node = rootNode.find(new BfbTreePosition(currentRoutingInfo.getMessage()));
              if (node != null) {
                node.messageReceived(messageData);
              } else {
                BUtil.println("Warning: Received package for non-existent node!");
              }
            }
          }
        }
      }
    } catch (Exception e) {
      error = true;
      e.printStackTrace();
    }
  }

  //interface BfbGenericParentNodeIfc
  //Port Operations
  /**
   * Method resets port connection (see interim specification document), for
   * details refer to BfbNode.java -> resetPortConnection() The UART methods
   * (resetPortConnection) for a BfbHub here are supposed to interact with the
   * Connection object of the BfbNodeTree as it can be assumed to be a direct
   * uplink.
   *
   * - in mode initialized, uc returns to mode wakeup and releases high current.
   */
  @Override
  public synchronized void resetPortConnection(int portNumber) {
    // For the root, the port is the serial line itself. It is reset by closing and reopening at
    // the wakeup baud rate after 1500 ms. An interrupted sleep is ignored and the reopen still
    // happens.
    try {
      // stop watchdog
      transmitter.stopWatchDogTrigger();
      connection.close();
      try {
        Thread.sleep(1500);
      } catch (Exception e) {
      };
      connection.open(BfbUtil.BFB_BAUDRATE_WAKEUP);
    } catch (Exception e) {
      error = true;
      e.printStackTrace();
    }
  }

  /**
   * Method to re-enable a port or to enable a port after uart in reset. No
   * action needed here.
   */
  @Override
  public synchronized void enablePort(int portNumber) {
  }

  /**
   * Method to disconnect port (see interim specification document): In running
   * mode switch to initialized to release high current. Reply RESET message and
   * causes uC to restart its watchdog trigger afterwards. In initialized mode,
   * there should be no firmware download left. Because of this, a reply RESET
   * message and a restart causes no problems.
   */
  @Override
  public synchronized void disconnectPort(int portNumber) {
    // The root cannot be switched to initialized, so it only reports a disconnect for the whole
    // device.
    nodeEventHandler.handleNodeEvent(BfbNodeEventHandlerIfc.BfbNodeEvent.EVENT_DISCONNECT, new BfbTreePosition(device));
  }

  /**
   * Set the downlink baudrate. This is the baudrate used to communicate with
   * the downlink for DNW mode but is not meant to be used to bring the raw bfb
   * - hardware into DNW mode.
   *
   */
  @Override
  public synchronized void setDownlinkBaudRate(int portNumber, BfbUtil.BfbBaudRate baudrate) {
    try {
      // The root downlink is the serial line, so a new baud rate resets the connection at that
      // rate.
      connection.resetConnection(baudrate.getBaudValue());
    } catch (Exception e) {
      error = true;
      e.printStackTrace();
    }
  }

  /**
   * Get Downlink Maximum (WAKEUP) Baudrate. Although this node and the hardware
   * BFB-Hub would support the maximum BfbBaudRate.getMaximum(), this function
   * may retrieve a lower baudate from the port management as the BfbSubNode
   * converts from the uplink baudrate to the downlink baudrate.
   *
   * @return the supported (WAKEUP) baudrate (seen from the downlink)
   */
  @Override
  public BfbUtil.BfbBaudRate getDownlinkMaximumBaudRate(int portNumber) {
    // Always the maximum, since no hub sits between the root and the line.
    return BfbUtil.BFB_BAUDRATE_MAXIMUM;
  }

  /**
   * Power
   */
  /**
   * Procedure to request 24V current for a defined downlink port. See
   * BfbNode::request24VCurrent() for details.
   *
   * @param portNumber the port number
   * @param current required current in mA
   * @return true if high current is available
   */
  @Override
  public boolean request24VCurrent(int portNumber, int current) {
    // The root has no 24V supply, so requests always return false.
    BUtil.println("Requested 24V current (" + current + ") from root port " + device.toString() + " not possible");
    return false;
  }

  /**
   * release 24V current on downlink port to go from INITIALIZED to WAKEUP mode.
   *
   * Free downlink 24V power - see release24VCurrent() of BfbNode.java for
   * details.
   *
   * @param portNumber the port Number
   * @param current the required current in mA
   */
  @Override
  public void release24VCurrent(int portNumber, int current) {
    BUtil.println("Release 24V current (" + current + ") from root port " + device.toString() + " not possible");
  }

  /**
   * Other Methods
   */
  /**
   * Method to UART reset.
   *
   * This is command is used for the BIS to prevent mutual blocking of
   * transactions and messages including wake up timeouts in the uart_rx and
   * uart_tx H/W blocks. It restores the SPI state, switches off the watchdog
   * (while keeps some settings, i.e. transmission speed, wakeup counter) and
   * prepares the AVR that a reply is expected. To avoid unpredictable response
   * of packages, there must be called one of PEK - HUB, HUB - PEK, routing
   * info, or to be sure in 99% of the cases 'test connection'. The internal
   * routing info flag is set to 'not received'. After 1 second until the
   * arriving of the routing info and calling the pek use function, the internal
   * SPI DATAOUT state is set to '0' in a timeout function.
   */
  @Override
  public void resetUart(int portNumber) {
  }

  /**
   * The function testConnection() sends a TEST message to the uP and processes
   * the echo which is always bfb_post_ethernet_reset_status.
   *
   * Important: This function has to be invoked at least as first function after
   * a connection establishment. In the 99% other cases it should be called as
   * less as possible to get better baud rates.
   *
   * @return true if status (testConnection is ok) is okay
   */
  @Override
  public boolean testConnection() {
    // Always false at the root; no TEST message is sent.
    return false;
  }

  /**
   * Method calls hub for setting the corresponding calibration flag for a
   * subnode.
   *
   */
  @Override
  public void setClockCalibrationFlag(int portNumber, boolean calibrationRequested) {
  }
}
