/*
 * Builds the hub's settings for four ports, a 24 V current limit, a UART enable bit and a 5 V
 * enable bit each, and packs them into five ints with getIntValues; copyEnables copies only the
 * two bit masks.
 */
package ch.bruker.bfb.nodetree.node.hub;

import java.io.Serializable;

public class BfbHubOperation implements Serializable {
	private static final long serialVersionUID = -1085339508498926719L;
private int[] portCurrent24V= new int[4];
  private int   uartEnable;
  private int   portEnable5V= 0;
  
  public BfbHubOperation() {
    for(int i= 0; i < 4; i++) {
      portCurrent24V[i]= 0;
    }
  }
  public void copyEnables(BfbHubOperation hubOperation) {
    portEnable5V= hubOperation.portEnable5V;
    uartEnable= hubOperation.uartEnable;
  }
  public void enablePort24V(int port, int maxCurrentmA) {
    // Stored in 10 mA steps clamped to 0 to 255: 1234 mA keeps 123 and reads back as 1230, while
    // 3000 mA is capped at 255, reading 2550.
    int setValue= maxCurrentmA / 10;
    
    if(setValue < 0) {
      setValue= 0;
    }
    else if(setValue > 255) {
      setValue= 255;
    }
    portCurrent24V[port]= (int)setValue;
  }
  public void enableUart(int port) {
    uartEnable|= (1<<port);
  }
  public void disableUart(int port) {
    uartEnable&= (~(1<<port));
  }
  public boolean isUartEnabled(int port) {
    return (uartEnable & (1<<port)) > 0;
  }
  public void enablePort(int port) {
    portEnable5V|= (1<<port);
  }
  public void disablePort(int port) {
    portEnable5V&= (~(1<<port));
    uartEnable&= (~(1<<port));
    portCurrent24V[port]= 0;
  }
  public boolean isPortEnabled(int port) {
    return (portEnable5V & (1<<port)) > 0;
  }
  public int getPort24VCurrentMa(int port) {
    return portCurrent24V[port]*10;
  }
  public int[] getIntValues() {
    int[] value= new int[5];
    
    // UART bits go in the upper nibble and 5 V bits in the lower: UART on port 1 with ports 0 and
    // 1 enabled gives 0x23; ports above 3 would overlap.
    value[0]= (uartEnable << 4) + portEnable5V;
    for(int i= 0; i < 4; i++) {
      value[i+1]= portCurrent24V[i];
    }
    return value;
  }
}
