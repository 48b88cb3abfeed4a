package ch.bruker.bfb.nodetree;

import ch.bruker.bfb.BfbUtil;

/**
 * Operations a parent offers to the nodes below it. portNumber (parentPortNumber in resetUart)
 * names the parent's downlink port, and current values are in mA. BfbNodeTree implements this as
 * the root parent. There the single serial connection is the only port, so the number is ignored,
 * and several operations do nothing or only log.
 */
public interface BfbGenericParentNodeIfc {

  /**
   * Method resets port connection (see interim specification document):
   *
   * - in mode initialized, uc returns to mode wakeup and releases high
   * current.
   *
   * In mode running switch mode to WAKEUP via BFB_MSG_FW_HUB_RESET_PORT message
   * (which includes the applied "I2C goto Operation" and "I2C Goto WAKEUP"
   * sequence). Additional restart of watchdog trigger.
   *
   * The renewal of the watchdog is done on the receiving node as follows:
   * (cancel watchdog trigger, renew watchdog time slot layout, start watchdog
   * trigger)
   *
   */
  public void resetPortConnection(int portNumber);

  /**
   * Method to re-enable a port or to enable a port after uart in reset.
   */
  public void enablePort(int portNumber);

  /**
   * Method to disconnect port (see interim specification document): In running
   * mode switch to initialized to release high current. Reply RESET message and
   * causes uC to restart its watchdog trigger afterwards. In initialized mode,
   * there should be no firmware download left. Because of this, a reply RESET
   * message and a restart causes no problems.
   */
  public void disconnectPort(int portNumber);

  /**
   * Set the downlink baudrate. This is the baudrate used to communicate with
   * the downlink for DNW mode but is not meant to be used to bring the raw bfb
   * - hardware into DNW mode.
   *
   */
  public void setDownlinkBaudRate(int portNumber, BfbUtil.BfbBaudRate baudrate);

  /**
   * Get Downlink Maximum (WAKEUP) Baudrate. Although this node and the hardware
   * BFB-Hub would support the maximum BfbBaudRate.getMaximum(), this function
   * may retrieve a lower baudate from the port management as the BfbSubNode
   * converts from the uplink baudrate to the downlink baudrate.
   *
   * @return the supported (WAKEUP) baudrate (seen from the downlink)
   */
  public BfbUtil.BfbBaudRate getDownlinkMaximumBaudRate(int portNumber);

  /**
   * Procedure to request 24V current for a defined downlink port. See
   * BfbNode::request24VCurrent() for details.
   *
   * @param portNumber the port number
   * @param current required current in mA
   * @return true if high current is available
   */
  public boolean request24VCurrent(int portNumber, int current);

  /**
   * release 24V current on downlink port to go from INITIALIZED to WAKEUP mode.
   *
   * Free downlink 24V power - see release24VCurrent() of BfbNode.java for
   * details.
   *
   * @param portNumber the port Number
   * @param current the required current in mA
   */
  public void release24VCurrent(int portNumber, int current);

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
  public void resetUart(int parentPortNumber);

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
  public boolean testConnection();

  /**
   * Method calls hub for setting the corresponding calibration flag for a
   * subnode.
   *
   */
  public void setClockCalibrationFlag(int portNumber, boolean calibrationRequested);

}
