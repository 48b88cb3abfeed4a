package ch.bruker.cmu.hal;

import ch.bruker.bfb.nodetree.node.SpecificRs232TunnelIfc;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleStringParameter;
import ch.bruker.util.BConversion;
import ch.bruker.util.BPeriodicalWatchdog;
import ch.bruker.util.BUtil;
import ch.bruker.util.com.ComCommandDirected;
import ch.bruker.util.com.ComCommandDirection;
import ch.bruker.util.com.ComDeviceEnum;
import ch.bruker.util.com.ComProtocol;

import java.util.LinkedList;

/**
 * Communication with compressor.
 */
public class CompressorRs232ComHandler extends SimpleStringParameter {
	private static final long	serialVersionUID	= -4527392621444677404L;
	/**
	 * When the queue holds 20 commands, compressorCommand refuses new ones and returns false.
	 */
	private static final int	MAX_QUEUE_SIZE		= 20;

	private final NodeHolderIfc	nodeHolder;
	private final ComDeviceEnum			compressorNumber;
	private final CompressorSerialComProtocolTypeParameter				comProtocolParameter;

	private enum CommandState {
		IDLE, WAITING_FOR_LOOP_ANSWER
	}

	/**
	 * Partial answers collect here until the protocol reports a complete message. Data beyond 256
	 * values makes arraycopy throw. answerReceived catches that and resets the communication.
	 */
	private final int[]					inBuffer					= new int[256];
	private int							inBufferIndex				= 0;

	private final LinkedList<ComCommandDirected>	commandsFromLoopToSend		= new LinkedList<ComCommandDirected>();

	private BooleanParameter			answerReceived;

	// state
	private CommandState				state;
	// watchdog to check if we receive answer from compressor in time
	private BPeriodicalWatchdog			cprReceiveWatchdog			= new BPeriodicalWatchdog(3);

	// watchdog to try resending command in case communication was obstructed
	private BPeriodicalWatchdog			cprResendWatchdog			= new BPeriodicalWatchdog(5);

	/**
	 * Create a new compressor com handler
	 */
	public CompressorRs232ComHandler(final NodeHolderIfc nodeHolder, final ComDeviceEnum compressorNumber,
			final CompressorSerialComProtocolTypeParameter comProtocolParameter,
			final BooleanParameter answerReceivedparameter) {
		super("", Parameter.ParameterStorageClass.VOLATILE, Parameter.ParameterAccessLevel.PAR_PRIVATE);
		this.nodeHolder = nodeHolder;
		this.compressorNumber = compressorNumber;
		this.comProtocolParameter = comProtocolParameter;
		this.answerReceived = answerReceivedparameter;
		this.state = CommandState.IDLE;
	}

	/**
	 * Clears the command queue and resets the watchdogs and the state.
	 */
	public synchronized void initialize() {
		commandsFromLoopToSend.clear();
		cprResendWatchdog.reset();
		cprReceiveWatchdog.reset();
		state = CommandState.IDLE;
	}

	/**
	 * This function is called periodically to send pending compressor commands.
	 */
	public synchronized void sendCommand() {
		// get rs232 tunnel node each time since it might be null for a while
		SpecificRs232TunnelIfc rs232TunnelNode = null;
		rs232TunnelNode = nodeHolder.getSpecificCompressorRs232Node(compressorNumber);
		if (state == CommandState.IDLE) {
			final ComCommandDirected loopCommand = commandsFromLoopToSend.peek();
			if ((rs232TunnelNode != null) && (loopCommand != null)) {
				if (rs232TunnelNode.sendRs232Command(loopCommand.command)) {
					state = CommandState.WAITING_FOR_LOOP_ANSWER;
				}
			}
			// reset watchdog at any rate
			cprReceiveWatchdog.reset();
		} else {
			// wait for compressor answer or timeout
			if (!cprReceiveWatchdog.countAndCheck()) {
				// resend
				if (!cprResendWatchdog.countAndCheck()) {
					// error: give up
					resetCom();

					// clear the answer flag since communication is lost
					if (answerReceived.getValue()) {
						BUtil.println("CcaCompressorComHandler.sendCommand() " + compressorNumber
								+ ": Error: received repeatedly no answer from compressor.");
					}
					answerReceived.setValue(false);

					// reset compressor parameters to default values
					comProtocolParameter.resetParametersToDefault();
				} else {
					// re-send
					if (answerReceived.getValue()) {
						BUtil.println("CcaCompressorComHandler.sendCommand() " + compressorNumber
								+ ": Error: received no answer from compressor, resending command");
					}
					state = CommandState.IDLE;
				}
			}

		}
	}

	/**
	 * Data was received from compressor.
	 */
	public synchronized void answerReceived(final int[] answer) {
		answerReceived.setValue(true);
		try {
			if (state == CommandState.WAITING_FOR_LOOP_ANSWER) {
				ComProtocol comProtocol = comProtocolParameter.getComProtocol();
				if (comProtocol != null) {
					// append the received data to input buffer
					System.arraycopy(answer, 0, inBuffer, inBufferIndex, answer.length);
					inBufferIndex += answer.length;
					int messageLength = comProtocol.messageComplete(inBuffer, inBufferIndex);
					if (messageLength > 0) {
						final int[] completeAnswer = new int[messageLength];
						System.arraycopy(inBuffer, 0, completeAnswer, 0, messageLength);
						// Only the first messageLength values are passed on. Any extra data
						// received with the message is dropped.
						if (messageLength < inBufferIndex)
							BUtil.println("CcaCompressorComHandler.answerReceived() " + compressorNumber
									+ ": Warning: received more data than expected, ignoring excessive data.");
						inBufferIndex = 0; // always reset

						// The head of the queue is the command that was sent. If the queue was
						// cleared meanwhile, removeFirst throws, and the catch below resets the
						// communication.
						final ComCommandDirected commandDirected = commandsFromLoopToSend.peek();
						// check the answer of the compressor message
						if (comProtocol.handleMessageReceived(commandDirected, completeAnswer, compressorNumber)) {
							// remove the command from the queue
							commandsFromLoopToSend.removeFirst();
							// reset communication
							resetCom();
							// send next command (if any)
							sendCommand();
						} else {
							// answer not accepted
							inBufferIndex = 0;
						}
					}
				}

				// check if serial communication is invalid
				if (comProtocolParameter.getComProtocol() == null) {
					// reset communication
					resetCom();
					// reset compressor parameters to default values
					comProtocolParameter.resetParametersToDefault();
				}
			} else {
				BUtil.println("CcaCompressorComHandler.answerReceived() " + compressorNumber
						+ ": Warning: Received compressor answer in idle state: " + BConversion.intArrayToHexString(answer));
			}
		} catch (final Exception e) {
			e.printStackTrace();
			resetCom();
		}
	}

	/**
	 * Resets the communication state. The next command, if pending, will be attempted to be sent.
	 */
	private void resetCom() {
		cprResendWatchdog.reset();
		state = CommandState.IDLE;
		inBufferIndex = 0;
	}

	/**
	 * Add new command to the queue
	 */
	public synchronized boolean compressorCommand(final int[] comCommand, final ComCommandDirection direction) {
		boolean commandAdded = false;
		try {
			if (commandsFromLoopToSend.size() < MAX_QUEUE_SIZE) {
				commandsFromLoopToSend.add(new ComCommandDirected(comCommand, direction));
				commandAdded = true;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}

		return commandAdded;
	}

	/**
	 * Clear the command queue
	 */
	public synchronized void clearCommandQueue() {
		commandsFromLoopToSend.clear();
	}

}
