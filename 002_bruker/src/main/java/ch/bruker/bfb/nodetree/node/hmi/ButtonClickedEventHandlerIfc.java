package ch.bruker.bfb.nodetree.node.hmi;

/**
 * Told when a button of the display was clicked.
 */
public interface ButtonClickedEventHandlerIfc {
	public void buttonClicked(int id);
}
