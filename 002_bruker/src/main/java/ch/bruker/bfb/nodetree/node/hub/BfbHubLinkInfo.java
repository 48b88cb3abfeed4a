/*
 * Decodes one link's status block of 11 ints: link number, then downlink pending bytes and FIFO
 * size and uplink pending bytes and FIFO size, each as two entries low first, then a baud-rate
 * code and a current in 10 mA units.
 */
package ch.bruker.bfb.nodetree.node.hub;

import ch.bruker.bfb.BfbUtil;

import java.io.Serializable;

public class BfbHubLinkInfo implements Serializable {
	private static final long serialVersionUID = 3867564314069650658L;
  final public int linkNumber;
  final public int downlinkPendingBytes;
  final public int downlinkFifoSize;
  final public int uplinkPendingBytes;
  final public int uplinkFifoSize;
  final public BfbUtil.BfbBaudRate maxDownlinkBaudrate;
  final public int selfSupplied24VCurrentMa;
  
  public BfbHubLinkInfo(int[] linkInfo) {
    linkNumber= (int)linkInfo[0];
    int index= 1;
    // Locals build each two-entry value because a final field can be assigned only once, which
    // rules out the |= step on the field itself.
    int downlinkPendingBytes=  linkInfo[index++];
    downlinkPendingBytes|= linkInfo[index++] << 8;
    this.downlinkPendingBytes= downlinkPendingBytes;
    int downlinkFifoSize=  linkInfo[index++];
    downlinkFifoSize|= linkInfo[index++] << 8;
    this.downlinkFifoSize= downlinkFifoSize;
    int uplinkPendingBytes=  linkInfo[index++];
    uplinkPendingBytes|= linkInfo[index++] << 8;
    this.uplinkPendingBytes= uplinkPendingBytes;
    int uplinkFifoSize=  linkInfo[index++];
    uplinkFifoSize|= linkInfo[index++] << 8;
    this.uplinkFifoSize= uplinkFifoSize;
    maxDownlinkBaudrate= BfbUtil.getBfbBaudrate(linkInfo[index++]);
    selfSupplied24VCurrentMa= linkInfo[index++] * 10;
  }
}
