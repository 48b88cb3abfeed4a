package ch.bruker.bfb.nodetree;

import ch.bruker.util.BWaitObject;

/** all events that may happen to nodes */
public interface BfbNodeEventHandlerIfc {
    
    /**
     * Each doc comment here stands after the constant it describes. Javadoc tools attach such a
     * comment to the following constant instead.
     */
    enum  BfbNodeEvent {
        EVENT_INITIALIZED,              /** node is present and answering requests */
        EVENT_HUB_STATUS_CHANGED,       /** hub has different state on same port */
        EVENT_DISCONNECT,               /** hardware disapears. never the same node works again */
        EVENT_FIRMWARE_DOWNLOAD,        /** new hardware arrives in initialized state and firmware is downloaded afterwards */
        EVENT_INTERNAL_FIRMWARE_DOWNLOAD, /** firmware download for this node started */
        EVENT_CHANGE_BAUDRATE,          /** the baudrate on that node changed to another value */
        EVENT_NODE_ERROR,               /** an error occured on that node */
        EVENT_BFB_ERROR,                /** uart resets or similar errors that don't concern a special node */
        EVENT_24V_CURRENT              /** something's up with the power current */
    }
    
    // -------------------------------------------------------------------------------------------------------------
    // methods
    
    public void handleNodeEvent(BfbNodeEvent event, BfbTreePosition treePosition);
    
    /**
     * The data form carries an event-specific payload. Its type depends on the event.
     */
    public void handleNodeEvent(BfbNodeEvent event, BfbTreePosition treePosition, Object data);
    
    public void handleWaitingNodeEvent(BfbNodeEvent event, BfbTreePosition treePosition, Object data, BWaitObject waitObject);
    
}
