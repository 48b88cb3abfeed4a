package ch.bruker.bfb.nodetree.node.cmuio;

/**
 * The colour values of all CMU IO LEDs, sent together: one value per LED in CmuIoLedId order.
 */
public class CmuIoLedCommand implements java.io.Serializable {
  private static final long serialVersionUID = 1L;
  private final int [] message= new int[CmuIoLedId.values().length];
  private boolean hasChange= false;

  /**
   * Only a differing value marks the command as changed.
   */
  public void put(CmuIoLedId id, int value) {
    if(message[id.ordinal()] != value) {
      message[id.ordinal()]= value;
      hasChange= true;
    }
  }
  public int [] getLedMessage() {
    return message.clone();
  }
  public boolean hasChanged() {
    return hasChange;
  }
  public void clearChanged() {
    hasChange= false;
  }
}
