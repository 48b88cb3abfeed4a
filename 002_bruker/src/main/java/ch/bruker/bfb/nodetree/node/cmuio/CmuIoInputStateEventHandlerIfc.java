package ch.bruker.bfb.nodetree.node.cmuio;

/**
 * Gets the input telegrams of the CMU IO board.
 */
public interface CmuIoInputStateEventHandlerIfc {
  public void cmuIoInputStateReceived(CmuIoInputState state);
}
