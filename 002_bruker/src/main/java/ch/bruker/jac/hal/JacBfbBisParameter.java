package ch.bruker.jac.hal;

import ch.bruker.bfb.nodetree.node.GenericNodeIfc;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.StringParameter;

/**
 * String-based interface between the JacNodeHolder and the rest of the code.
 *
 */
public class JacBfbBisParameter extends StringParameter {

    /**
     * Reference to the node interface.
     */
    private GenericNodeIfc nodeIfc = null;

    /**
     * Creates a new instance.
     */
    public JacBfbBisParameter() {
        // "not initialized" is also the initial backup, so a revert before the first set returns
        // to it.
        super("not initialized",
                Parameter.ParameterStorageClass.VOLATILE,
                Parameter.ParameterAccessLevel.PAR_PRIVATE);
    }

    /**
     * Assigns the node interface to be used by the object.
     *
     * @param nodeIfc The node interface
     */
    public synchronized void registerNodeIfc(GenericNodeIfc nodeIfc) {
        this.nodeIfc = nodeIfc;
    }

    /**
     * Removes the assigned node interface.
     */
    public synchronized void unregisterNodeIfc() {
        this.nodeIfc = null;
    }

    /**
     * Sets the value and marks the object as changed if the value differs.
     *
     * @param value The string value (not null)
     */
    @Override
    public synchronized void setValue(String value) {
        // value must not be null, otherwise equals throws. hasChangedValue is only set here, never
        // cleared, and carriage returns are kept.
        if (!value.equals(this.value)) {
            this.hasChangedValue = true;
        }
        setValueKeepCarriageReturn(value);
    }

    /**
     * Updates the node's BIS field based on the current content of the string buffer.
     *
     * @return JAC_DEF_OK if the BIS was written, otherwise an error code.
     */
    @Override
    public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
        // Without a registered node the result is CURRENTLY_NOT_AVAILABLE. Through
        // setValueAndUpdate, that outcome reverts the value.
        JacPublicDefinitions.ConfigurationError success = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_CMD_CURRENTLY_NOT_AVAILABLE;
        try {
            if (null != nodeIfc) {
                // A busy node yields PARAMETER_IS_LOCKED and nothing is written.
                if (nodeIfc.isIdle()) {
                    boolean bisWritten = nodeIfc.writeBis(getValue());
                    if (bisWritten) {
                        // The node is disconnected only after a successful write. A failed write
                        // or any exception yields UPDATE_ERROR.
                        nodeIfc.disconnect();
                        success = JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
                    } else {
                        success = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_UPDATE_ERROR;
                    }
                } else {
                    success = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_IS_LOCKED;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            success = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_UPDATE_ERROR;
        }
        return success;
    }
}
