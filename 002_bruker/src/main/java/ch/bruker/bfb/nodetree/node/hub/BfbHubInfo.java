/*
 * Decodes a hub's capability block of 26 ints: downlink count, four two-entry downlink and four
 * uplink FIFO sizes, four baud-rate codes, then 24 V currents in units of 10 mA.
 */
package ch.bruker.bfb.nodetree.node.hub;

import ch.bruker.bfb.BfbUtil;

import java.io.Serializable;

public class BfbHubInfo implements Serializable {
	private static final long serialVersionUID = -7635824343655764982L;
  final public int numberOfDownlinks;
  final public int []downlinkFifoSize;
  final public int []uplinkFifoSize;
  final public BfbUtil.BfbBaudRate []maxDownlinkBaudrate;
  final public int selfSupplied24VCurrentMa;
  final public int []maxDownlink24VCurrentMa;
  final public int minDownLinkBufferSize;
  
  public BfbHubInfo(int[] linkInfo) {
    int   i;
    int   index;
    int   minDLink= Integer.MAX_VALUE;
    
    numberOfDownlinks= (int)linkInfo[0];
    
    downlinkFifoSize= new int[4];
    uplinkFifoSize= new int[4];
    maxDownlinkBaudrate= new BfbUtil.BfbBaudRate[4];
    maxDownlink24VCurrentMa= new int[4];
    index= 1;
    for(i= 0; i < 4; i++) {
      downlinkFifoSize[i]=  linkInfo[index++];
      // Low entry first, high entry shifted by 8, so entries 0x00 and 0x02 give 512.
      downlinkFifoSize[i]|= (linkInfo[index++] << 8);
      if(i <  numberOfDownlinks) {
        minDLink= Math.min(minDLink, downlinkFifoSize[i]);
      }
    }
    // Covers only the first numberOfDownlinks ports; with zero downlinks it stays
    // Integer.MAX_VALUE.
    minDownLinkBufferSize= minDLink;
    for(i= 0; i < 4; i++) {
      uplinkFifoSize[i]=  linkInfo[index++];
      uplinkFifoSize[i]|= (linkInfo[index++] << 8);
    }
    for(i= 0; i < 4; i++) {
      maxDownlinkBaudrate[i]= BfbUtil.getBfbBaudrate(linkInfo[index++]);
    }
    // A stored 25 becomes 250 mA.
    selfSupplied24VCurrentMa= linkInfo[index++] * 10;
    for(i= 0; i < 4; i++) {
      maxDownlink24VCurrentMa[i]= linkInfo[index++] * 10;
    }
  }
}
