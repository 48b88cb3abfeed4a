package ch.bruker.bfb.nodetree.node.hubjac1;

/**
 * Gets the measurement telegrams of the JAC's BFB hub board.
 */
public interface HubJac1MeasurementTelegramEventHandlerIfc
{
	void hubJac1MeasurementTelegramReceived(HubJac1MeasurementTelegram telegram);
}
