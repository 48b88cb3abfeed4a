package ch.bruker.jac.hal;

import ch.bruker.bfb.message.BfbCommand;
import ch.bruker.bfb.nodetree.node.GenericNodeIfc;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.JacPublicDefinitions;

/**
 * The alarm relay of the JAC, switched by the alarm commands to the JAC's USB hub.
 */
public final class JacAlarmOutputParameter extends BooleanParameter {

	private static final long serialVersionUID = 1L;

	private final JacNodeHolderIfc nodeHolder;

	public JacAlarmOutputParameter(boolean defaultValue, String trueValueDescription, String falseValueDescription,
			ParameterStorageClass storageClass, ParameterAccessLevel accessLevel, JacNodeHolderIfc nodeHolder) {
		super(defaultValue, trueValueDescription, falseValueDescription, storageClass, accessLevel);
		this.nodeHolder = nodeHolder;
	}

	/**
	 * Without a hub the change is dropped. A command that the hub did not take, or a failing call,
	 * keeps the change, so the next check sends it again, and returns an update error.
	 */
	public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
		try {
			final GenericNodeIfc hub = (GenericNodeIfc) this.nodeHolder.getSpecificJacUsbHub0Node();
			if (hub != null && !hub.sendCommand(getValue() ? BfbCommand.JAC_ALARM_ON.getValue() : BfbCommand.JAC_ALARM_OFF.getValue())) {
				return JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_UPDATE_ERROR;
			}
			clearChange();
		} catch (Exception e) {
			e.printStackTrace();
			return JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_UPDATE_ERROR;
		}
		return JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
	}
}
