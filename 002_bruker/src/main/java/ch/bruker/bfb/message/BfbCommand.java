/*
 * Lists BFB command codes and wraps each one in a BfbMessage whose data carries id 131 and the
 * command value.
 */
package ch.bruker.bfb.message;

public enum BfbCommand
{

	CALIBRATE				(0),
	GET_DEVICE_TYPE			(1),
	GET_FIRMWARE_VERSION	(2),
	GET_BIS					(3),
	START_AUTOSCAN			(4),
	STOP_AUTOSCAN			(5),
	GET_MAXIMUM_BAUDRATE	(6),
	GET_REQUIRED_24V_CURRENT(9),
	SELFTEST				(10),
	PREPARE_FOR_DOWNLOAD	(11),
	GET_AUTOSCAN_TELEGRAM	(13),
	RESET_DEVICE			(19),
	JAC_ALARM_ON			(20),
	JAC_ALARM_OFF			(21),
	ENABLE_CAL_PULSE		(22),
	JAC_PRIVATE_MESSAGES_ON	(17),
	JAC_PRIVATE_MESSAGES_OFF(18),
	GET_DCO_DIAGNOSTICS		(34),
	GET_ALLAN_BRADLEY_SENSOR_INFO(35),

	/**
	 * Values are shared: 17 and 18 with the JAC private messages, and 7 and 8 for buzzer and
	 * compressor, so getValue cannot tell these apart.
	 */
	START_TESTMODE         (17),
	STOP_TESTMODE          (18),

	CMD_BUZZER_ON       ( 7),
	CMD_BUZZER_OFF      ( 8),
	
	CCA_CMD_COMPRESSOR_ON( 7),
	CCA_CMD_COMPRESSOR_OFF( 8),

	;

	private int command;

	private BfbCommand(int commandValue)
	{
		this.command = commandValue;
	}

	public BfbMessage getBfbMessage()
	{
		// Every command uses the same id; only the command value differs.
		BfbMessageData msgData = new BfbMessageData(131,this.command);
		return new BfbMessage(msgData);
	}

	public int getValue()
	{
		return this.command;
	}
}
