package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.BfbCommandBehaviour;
import ch.bruker.bfb.BfbEventHandlerType;
import ch.bruker.bfb.BfbMessageEventHandlerIfc;
import ch.bruker.bfb.message.BfbCommand;
import ch.bruker.bfb.message.BfbErrorException;

/**
 * A board that sends measurement telegrams (id MEASUREMENT_TELEGRAM_ID) while its automatic scan
 * runs (BfbCommand START_AUTOSCAN / STOP_AUTOSCAN).
 */
public class SpecificBfbSensorNode extends AbstractSpecificNode implements SpecificBfbSensorNodeIfc
{
	private static final long serialVersionUID = 1L;

	/** message id of the measurement telegram (chosen here) */
	public static final int MEASUREMENT_TELEGRAM_ID = 40;

	public SpecificBfbSensorNode(GenericNode genericNode)
	{
		super(genericNode);
	}

	@Override
	public void registerInputStateEventHandler(BfbMessageEventHandlerIfc handler)
	{
		registerEventHandler(handler, new BfbEventHandlerType(MEASUREMENT_TELEGRAM_ID));
	}

	@Override
	public void unregisterInputStateEventHandler(BfbMessageEventHandlerIfc handler)
	{
		unregisterEventHandler(handler);
	}

	/**
	 * The board sends its telegrams from its initialisation on.
	 */
	@Override
	public GenericNode.InitializeState startAndCheckInitialization()
	{
		startAutomaticMessages(false);
		return GenericNode.InitializeState.COMPLETE;
	}

	/**
	 * Sent internally, so this also works while the generic node changes its baud rate.
	 */
	@Override
	public boolean startAutomaticMessages(boolean elseToDoCutOut)
	{
		genericNode.registerExpectedAutoMessageId(MEASUREMENT_TELEGRAM_ID);
		genericNode.send(BfbCommand.START_AUTOSCAN.getBfbMessage(),
				new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_FOR_ACK, true), true);
		automaticMeasurementRunning = true;
		return true;
	}

	@Override
	public boolean stopAutomaticMessages(boolean elseToDoCutOut)
	{
		if (automaticMeasurementRunning)
		{
			genericNode.send(BfbCommand.STOP_AUTOSCAN.getBfbMessage(),
					new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_FOR_ACK, true), true);
			genericNode.unregisterExpectedAutoMessageId(MEASUREMENT_TELEGRAM_ID);
		}
		automaticMeasurementRunning = false;
		return true;
	}

	@Override
	public BfbErrorException getSpecificErrorException(BfbErrorException errorCode)
	{
		return errorCode;
	}

	@Override
	public BfbErrorAction getBfbErrorAction(BfbErrorException errorCode)
	{
		return BfbErrorAction.RESET_NODE;
	}
}
