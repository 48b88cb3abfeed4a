package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.AbstractEventHandlerDelegate;
import ch.bruker.bfb.BfbCommandBehaviour;
import ch.bruker.bfb.BfbEventHandlerType;
import ch.bruker.bfb.BfbMessageEventHandlerIfc;
import ch.bruker.bfb.BfbPackageReceiverListener;
import ch.bruker.bfb.BfbPackageTransmitterIfc;
import ch.bruker.bfb.BfbUtil;
import ch.bruker.bfb.message.BfbCommand;
import ch.bruker.bfb.message.BfbErrorException;
import ch.bruker.bfb.message.BfbMessage;
import ch.bruker.bfb.message.BfbMessageData;
import ch.bruker.bfb.message.WaitingForAnswerTimeoutException;
import ch.bruker.bfb.nodetree.BfbFixNodeIfc;
import ch.bruker.bfb.nodetree.BfbGenericParentNodeIfc;
import ch.bruker.bfb.nodetree.BfbNodeEventHandlerIfc;
import ch.bruker.bfb.nodetree.BfbTreePosition;
import ch.bruker.jac.JacUtil;
import ch.bruker.jac.main.JFramework;
import ch.bruker.jac.main.JacMode;
import ch.bruker.util.BFileUtil;
import ch.bruker.util.BUtil;
import ch.bruker.util.Bis;

import java.util.Arrays;
import java.util.Vector;

/**
 * Generic bfb node. Every node in the bfb node tree is presented by an
 * instance of this class.<br>
 * This class handles the generic bfb communcation, managing a tree structure of nodes and makes the
 * node structure accessable through the GenericNodeIfc interface.<br>
 * It builds, starts and manages specific and hub node subclasses.
 */
public final class GenericNode implements BfbPackageReceiverListener, BfbGenericParentNodeIfc, GenericNodeIfc, BfbFirmwareEventHandlerIfc
{
	private static final long serialVersionUID = 196696696457561626L;

	//the time allowed to initialize the node completely	
	public final long MAX_INITIALISATION_TIME_MS = 8000;

	private GenericNodeDelegate delegate = null;

	protected transient NodeState state;	//node states
	/**
	 * Indexed by port number 0 to 3.
	 */
	private transient GenericNode[] children = new GenericNode[4];	//currently connected children
	/**
	 * This holds stopped children until getDisconnectedChildren() removes and hands them out.
	 */
	private transient GenericNode[] disconnectedChildren = new GenericNode[4];	//not yet removed and mirrored to JAC child list
	protected transient BfbGenericParentNodeIfc parent;	//the parent node to send data through

	private final BfbTreePosition position;
	protected transient BfbPackageTransmitterIfc packageTransmitter;
	private transient OutQueue outQueue;
	private transient InQueue inQueue;
	private transient BfbFirmwareImage firmwareImage = new BfbFirmwareImage();	//translates hex to bfb and does the downloading

	private transient BfbBis bis;
	private transient String firmwareVersion;
	/**
	 * Every new node starts at 9600 baud.
	 */
	private transient BfbUtil.BfbBaudRate baudrate = BfbUtil.BfbBaudRate.BFB_BAUDRATE_9600;	//current baudrate
	private transient BfbUtil.BfbBaudRate maximumBaudrateInTree;
	private transient int required24VSupplyCurrentmA;
	private BfbUtil.BfbDeviceType deviceType;
	private transient SpecificHubNode specificHubNode;	//specific hub specialised node
	private transient AbstractSpecificNode specificNode; //specific node implementation

	protected final transient BfbNodeEventHandlerIfc nodeEventHandler;	//gets node tree change events


	private transient Vector<BfbFirmwareEventHandlerIfc> firmwareEventHandlers = new Vector<BfbFirmwareEventHandlerIfc>();

	private transient DebugLoopThread debugLoopThread;

	public enum NodeState
	{
		IDLE("idle"),	//initialized and no upload running
		ERROR("error"),	//error state, node inactive
		NOT_INITIALIZED("not initialized"),	//just constructed
		INITIALIZING("initializing"),	//initializing in startup or after firmware upload
		FIRMWARE_DOWNLOAD("firmwared download"),	//firmware download running
		CHANGING_BAUDRATE("changing baud rate"),	//baudrate change running
		STOPPED("stopped");	//disconnection or shutdown

		private String state;	//the state as string

		/**
		 * @param state the state as String
		 */
		NodeState(String state)
		{
			this.state = state;
		}

		/**
		 * @return the current state as String
		 */
		@Override
		public String toString()
		{
			return state;
		}
	};


	/**
	 * Creates a generic node.
	 * @param position position in the node tree
	 * @param packageTransmitter interface to communication
	 * @param parent the parent node generic interface
	 * @param nodeEventHandler interface to handle node change events
	 */
	public GenericNode(BfbTreePosition position, BfbPackageTransmitterIfc packageTransmitter, BfbGenericParentNodeIfc parent, BfbNodeEventHandlerIfc nodeEventHandler)
	{
		state = NodeState.NOT_INITIALIZED;
		this.parent = parent;
		this.position = position;
		this.nodeEventHandler = nodeEventHandler;
		this.packageTransmitter = packageTransmitter;
		//creating and starting queue threads
		inQueue = new InQueue(position);
		// The queues start in the constructor so initialize() can send at once. send() still
		// refuses until the state leaves NOT_INITIALIZED.
		inQueue.start();
		outQueue = new OutQueue(nodeEventHandler, packageTransmitter, position);
		outQueue.start();
	}

	/**
	 * Reads the generic node parameters (firmware version, maximum baudrate, 24V current, device type and bis).
	 * @return COMPLETE if all parameters were read, else ERROR
	 */
	private InitializeState startAndCheckInitialization()
	{
		boolean success = true;
		success = readFirmwareVersion();
		if (success)
		{
			success = readMaximumBaudrate();
		}
		if (success)
		{
			success = readRequired24VSupplyCurrent();
		}
		if (success)
		{
			success = readDeviceType();
		}
		if (success)
		{
			// Without JacMode 1, an unreadable bis fails initialisation. With JacMode 1, a device
			// with a non-zero type whose bis cannot be read is demoted to type 0 instead of
			// failing. The device type must already be read here, because its type field is
			// checked.
			if (!JacMode.getMode(1))
			{
				if (readBisInternal() == null)
				{
					success = false;
				}
			}
			else if ((deviceType.type != 0) && (readBisInternal() == null))
			{
				//bis not readable, treating the device as undefined
				deviceType = new BfbUtil.BfbDeviceType(0);
			}
		}
		if (success)
		{
			return InitializeState.COMPLETE;
		}
		// This is the only place where this method changes the node state. Success leaves the
		// state to the caller.
		state = NodeState.ERROR;
		return InitializeState.ERROR;
	}

	/**
	 * @return the currently connected child nodes
	 */
	public synchronized GenericNode[] getChildren()
	{
		return children;
	}

	/**
	 * @return the parent node
	 */
	public synchronized BfbGenericParentNodeIfc getParent()
	{
		return parent;
	}

	/**
	 * @return all children which are no longer connected to this node
	 */
	public synchronized GenericNode[] getDisconnectedChildren()
	{
		// Every node returned here has already been removed. The array is replaced, so each node
		// is returned only once.
		GenericNode[] disconnectedChildren = this.disconnectedChildren;
		for (int i = 0; i < 4; i++)
		{
			if (disconnectedChildren[i] != null)
			{
				disconnectedChildren[i].remove();
			}
		}
		this.disconnectedChildren = new GenericNode[4];
		return disconnectedChildren;
	}

	/**
	 * Adds a new child node at a given position. If a node already exists at that position it is replaced without warning.
	 * This method also initializes the child node.
	 * @param childNumber the child position [0...3]
	 * @param fixNodeAttributes this node's fix attributes
	 */
	protected synchronized void addChild(int childNumber, BfbFixNodeIfc fixNodeAttributes)
	{
		GenericNode child = new GenericNode(new BfbTreePosition(position, childNumber), packageTransmitter, this, nodeEventHandler);
		if (childNumber >= 4)
		{
			BUtil.println("Child at position " + getPositionString() + " port: " + childNumber + " can not be added, child number too large");
			return;
		}
		children[childNumber] = child;
		BUtil.println("Child at position " + getPositionString() + " port: " + childNumber + " added");
		// The child is initialised on the caller's thread while this node's lock is held. The
		// child's calls back into this node (downlink baud rate, 24V current) work because Java
		// monitors are reentrant.
		child.initialize(fixNodeAttributes);
	}


	/**
	 * Removes the child at the specified position.
	 * On hardware disconnection the child node is stopped and kept in the disconnectedChildren list
	 * for later removal. See stop() method for stopping details.
	 * On a user action, or if the disconnected slot is already occupied, the child is removed completely.
	 * @param childNumber the position of the child
	 * @param userAction true if the removal was requested by the user
	 */
	protected synchronized void removeChildAtPosition(int childNumber, boolean userAction)
	{
		if (childNumber >= 4)
		{
			BUtil.println("Child at position " + getPositionString() + " port: " + childNumber + " can not be removed, child number too large");
			return;
		}
		if (specificHubNode != null)
		{
			// The clock calibration request for this port is cleared on every removal, even when
			// no child is present.
			specificHubNode.setClockCalibrationFlag(childNumber, false);
		}

		GenericNode child = children[childNumber];
		if (child != null)
		{
			// Each port keeps at most one pending disconnected node. A second disconnection on the
			// same port, or a user action, removes the child completely instead.
			if ((disconnectedChildren[childNumber] == null)	//no device is at that port
					&& (!userAction))	//and it was not a user action
			{
				disconnectedChildren[childNumber] = child;
				child.stop();
				children[childNumber] = null;
			}
			else
			{
				//if this was a user action completely remove the child or if there already is a device at that port which is not yet removed.
				child.remove();
				children[childNumber] = null;
			}
		}
	}

	/**
	 * Stops all send and receive queues and threads in this node and all it's children.
	 * Does not remove the child nodes from the tree,
	 * but stops communication immediately, needed and used for hardware disconnection recognition.
	 */
	private synchronized void stop()
	{
		// Children are stopped before this node's own queues, so no node below stays active once
		// this one is stopped. The children array is kept.
		for (int i = 0; i < 4; i++)
		{
			GenericNode child = children[i];
			if (child != null)
			{
				child.stop();
			}
		}

		//stopping the specific node
		if (specificNode != null)
		{
			specificNode.stop();
		}

		//stopping debug loops (if running only)
		if (debugLoopThread != null)
		{
			debugLoopThread.stopThread();
			debugLoopThread = null;
		}

		//stopping out queue
		if (outQueue != null)
		{
			outQueue.stopThread();
			outQueue = null;
		}

		//stopping in queue
		if (inQueue != null)
		{
			inQueue.stopThread();
			inQueue = null;
		}


		BUtil.println("Node " + getPositionString() + " stopped");
		// Only stop() sets STOPPED. remove() empties the children array but leaves the state
		// unchanged.
		state = NodeState.STOPPED;	//mark this node stopped

	}


	/**
	 * Completely removes this node from the node tree and it's children recursively.
	 * See stop() and removeChildAtPosition() for more details.
	 */
	public synchronized void remove()
	{
		for (int i = 0; i < 4; i++)
		{
			GenericNode child = children[i];
			if (child != null)
			{
				child.remove();
				children[i] = null;
			}
		}
		if (specificNode != null)
		{
			specificNode.stop();
		}

		//stopping debug loops (if running only)
		if (debugLoopThread != null)
		{
			debugLoopThread.stopThread();
			debugLoopThread = null;
		}

		//stopping out queue
		if (outQueue != null)
		{
			outQueue.stopThread();
			outQueue = null;
		}

		//stopping in queue
		if (inQueue != null)
		{
			inQueue.stopThread();
			inQueue = null;
		}

		BUtil.println("Node " + getPositionString() + " removed");
	}


	/**
	 * Recursively searches the specified device in this node and children.
	 * @param position how to find this device
	 * @return the requested node or null if not found
	 */
	public GenericNode find(BfbTreePosition position)
	{
		if (this.position.getFinalHubLayer() == position.getFinalHubLayer())
		{
			if (this.position.equals(position))
			{
				return this;
			}
		}

		// The child is chosen by the target position's entry at this node's layer, so only one
		// branch is searched.
		GenericNode child = children[position.getPosition(this.position.getFinalHubLayer())];	//check if the child is in the right branch
		if (child != null)
		{
			return child.find(position);
		}
		return null;
	}

	/**
	 * @param childNumber [0,3] index
	 * @return true if there is a child instantiated with that number
	 */
	protected synchronized boolean isChildInstantiated(int childNumber)
	{
		if (children[childNumber] != null)
		{
			return true;
		}
		return false;
	}

	/*
	 * Sets the timeout for waiting for an answer of the currently sent message.
	 * @param timeoutMs the timeout in ms
	 */
	protected void setMessageSendTimeout(int timeoutMs)
	{
		outQueue.setMessageSendTimeout(timeoutMs);
	}

	/**
	 * Sends a message blocking to the device. The method blocks until acknowledge, answer or timeout
	 * depending on the behaviour specified.
	 * @param message the message to be sent
	 * @param behaviour the behaviour to use
	 * @param internalUse if this is an intern command to the device (not just a forwarding of external node interface commands)
	 * @return BfbMessageData of the message if requested and succesfull, else null
	 */
	public synchronized BfbMessageData send(BfbMessage message, BfbCommandBehaviour behaviour, boolean internalUse)
	{
		// Internal use skips the state check in send(message, behaviour).
		if (internalUse)
		{
			return sendInternal(message, behaviour);
		}
		return send(message, behaviour);
	}

	/**
	 * Sends a message blocking to the device. The method blocks until acknowledge, answer or timeout
	 * depending on the behaviour specified.
	 * @param message the message to be sent
	 * @param behaviour the behaviour to use
	 * @return BfbMessageData of the message if requested and succesfull, else null
	 */
	public synchronized BfbMessageData send(BfbMessage message, BfbCommandBehaviour behaviour)
	{
		BfbMessageData data = null;

		// Only IDLE and INITIALIZING allow sending. Any other state returns null without sending.
		if ((isIdle()) || (state == NodeState.INITIALIZING))
		{
			data = sendInternal(message, behaviour);
		}
		else
		{
			BUtil.println("Send data not possible at " + position.getPositionString() + ": node is not idle");
		}
		return data;
	}

	/**
	 * Sends a message blocking to the device. The method blocks until acknowledge, answer or timeout
	 * depending on the behaviour specified.
	 * @param message the message to be sent
	 * @param behaviour the behaviour to use
	 * @return BfbMessageData of the message if requested and succesfull, else null
	 */
	protected synchronized BfbMessageData sendInternal(BfbMessage message, BfbCommandBehaviour behaviour)
	{
		BfbMessageData data = null;

		try
		{
			// After stop() or remove() the queue is null and nothing is sent.
			if (outQueue != null)
			{
				if (behaviour.isBlocking)
				{
					data = outQueue.sendBlockingMessage(message, behaviour);
				}
				else
				{
					outQueue.sendMessage(message, behaviour);
				}
			}
		}
		catch (WaitingForAnswerTimeoutException wfat)
		{
			// With JacMode 1 the timeout is thrown on to the caller. Otherwise it becomes a node
			// error event, and null is returned.
			if (JacMode.getMode(1))
			{
				throw wfat;	//only check reply timeouts for debugging purposes
			}
			else
			{
				//willingly causing a node error, this should show reception problems sending the appropriate command:
				nodeEventHandler.handleNodeEvent(BfbNodeEventHandlerIfc.BfbNodeEvent.EVENT_NODE_ERROR, position);
			}
		}
		catch (BfbErrorException e)
		{
			handleBfbErrorInternally(e);
		}
		catch (InterruptedException e)
		{
		}

		// A non-blocking send, an interrupt, a stopped queue and a handled error all return null.
		return data;
	}




	/**
	 * Handles a bfb error package which belongs to none of it's out packages.
	 * If the error concerns some specific node implementation, it is passed to this one which
	 * indicates how to handle that error. (It can be for instance an error on a different channel, etc)
	 * Else the specific node implemtation might request to reset it's node or a port.
	 * @param exception the error
	 */
	public synchronized void handleBfbError(BfbErrorException exception)
	{
		try
		{
			handleBfbErrorInternally(exception);
			return;
		}
		catch (BfbErrorException e)
		{
			String message = "Unrelated bfb device error at ";
			message += position.getPositionString() + " (" + deviceType.toString() + ") cold not be passed on, error: ";
			message += exception.getMessage();
			BUtil.println(message);
		}

	}

	/**
	 * Handles a bfb error package which might belong to none of this nodes out packages.
	 * If the error concerns some specific node implementation, it is passed to this one which
	 * indicates how to handle that error. (It can be for instance an error on a different channel, etc)
	 * Else the specific node implemtation might request to reset it's node or a port.
	 * @param exception the error
	 */
	private void handleBfbErrorInternally(BfbErrorException exception) throws BfbErrorException
	{
		BUtil.println("GenericNode.handleBfbErrorInternally(): Bfb error: " + exception.getMessage());
		if (specificNode != null)
		{
			//defining action to be performed
			AbstractSpecificNode.BfbErrorAction action = specificNode.getBfbErrorAction(exception);

			//resetting segment if wanted by specific node implementaion
			int portToReset = -1;
			// Without a specific node, an error is only logged and never passed on.
			switch (action)
			{
				case PASS_ON:
					throw specificNode.getSpecificErrorException(exception);

				// A reset is only requested through the event, and no port is reset.
				case RESET_NODE:
					nodeEventHandler.handleNodeEvent(BfbNodeEventHandlerIfc.BfbNodeEvent.EVENT_NODE_ERROR, position);
					//node error, no return!
					break;

				case RESET_PORT_0:
					portToReset = 0;
					break;
				case RESET_PORT_1:
					portToReset = 1;
					break;
				case RESET_PORT_2:
					portToReset = 2;
					break;
				case RESET_PORT_3:
					portToReset = 3;
					break;
				default:
					BUtil.println("GenericNode.handleBfbErrorInternally(): unknown action: " + action.name());
					break;
			}

			// Resetting a port means firing a disconnect event for the child on that port. An
			// empty port is ignored.
			if (portToReset >= 0)
			{
				GenericNode child = children[portToReset];
				if (child != null)
				{
					//child node to reset
					child.disconnect();
				}
			}
		}
	}

	/**
	 * Reads the firmware version from the device.
	 * @return true if successful
	 */
	private synchronized boolean readFirmwareVersion()
	{
		boolean success = true;
		BfbMessageData firmwareVersion = sendInternal(BfbCommand.GET_FIRMWARE_VERSION.getBfbMessage(),
				new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_FOR_ANSWER_ID, 2, true));
		if (firmwareVersion != null)
		{
			this.firmwareVersion = firmwareVersion.getStringMessage();
		}
		else
		{
			BUtil.println("reading firmware version failed at " + position.getPositionString());
			success = false;
		}

		return success;
	}

	/**
	 * Reads the maximum baudrate of the device and limits it to the
	 * maximum baudrate allowed by the parent's downlink.
	 * @return true if successful
	 */
	private synchronized boolean readMaximumBaudrate()
	{
		boolean success = true;

		BfbMessageData bisData = sendInternal(BfbCommand.GET_MAXIMUM_BAUDRATE.getBfbMessage(),
				new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_FOR_ANSWER_ID, 3, true));
		if (bisData != null)
		{
			BfbUtil.BfbBaudRate maximumBaudrate = BfbUtil.getBfbBaudrate(bisData.getMessage()[0]);

			// The tree maximum is the lower of the device's maximum and the parent's downlink
			// maximum for this port.
			maximumBaudrateInTree = BfbUtil.getMinimumBaudRate(maximumBaudrate, parent.getDownlinkMaximumBaudRate(position.getParentPortNumber()));
		}
		else
		{
			BUtil.println("read maximum baudrate error at " + position.getPositionString());
			success = false;
		}
		return success;
	}

	/**
	 * Sends the given baud rate to the device and confirms it.
	 * If the baudrate is not lower than the maximum baudrat in the tree, no baudrate
	 * change will be performed, except for reaching the tree maximum baudrate.
	 * @param baudrate the new baudrate
	 * @return true if successful
	 */
	public synchronized boolean managerWriteBaudrate(BfbUtil.BfbBaudRate baudrate)
	{
		//do not allow baud rate change at hub childs or lower without complete tree re-initialization
		if ((specificHubNode != null)
				&& (!JacMode.getMode(1)))
		{
			// A hub refuses a change requested by the manager unless JacMode 1 is set.
			return false;
		}
		else
		{
			return writeBaudrateAlways(baudrate, false);
		}
	}

	/**
	 * Sends the given baud rate to the device and confirms it.
	 * @param baudrate the new baudrate
	 * @param internal true: completely ignore states, false: only perform change in idle state
	 * @return true if successful
	 */
	public synchronized boolean writeBaudrateAlways(BfbUtil.BfbBaudRate baudrate, boolean internal)
	{
		boolean success = false;
		if ((isIdle()) || (internal))
		{
			try
			{
				// A call from outside requires IDLE and shows CHANGING_BAUDRATE while running. The
				// finally block always puts it back to IDLE, even on the early return for JAC0
				// below.
				if (!internal)
				{
					state = NodeState.CHANGING_BAUDRATE;
				}

				// No message is sent for JAC0. Only the stored value changes.
				if ((specificNode != null) && (specificNode instanceof SpecificJac0Node))
				{
					this.baudrate = baudrate;	//just assign requested baudrate. JAC0 nodes have fixed baudrate and process only receive commands
					return true;
				}

				if (this.baudrate == baudrate)
				{
					//no problems, we are with the right baudrate
					success = true;
				}
				else
				{
					boolean watchdogTriggerWasRunning = false;
					boolean autoMeasurementWasRunning = false;

					// Watchdog trigger messages from the root transmitter are paused while the
					// rate changes, and restarted below.
					if (position.isRootPosition() && (packageTransmitter.isWatchDogTriggerRunning()))
					{
						//stopping trigger messages during the baudrate change
						watchdogTriggerWasRunning = true;
						packageTransmitter.stopWatchDogTrigger();
					}

					// "Above" means compareTo > 0, so the ordering of BfbBaudRate decides which
					// requests are clamped to the tree maximum. JacMode 6 disables the clamp.
					if ((baudrate.compareTo(maximumBaudrateInTree) > 0)
							&& (!JacMode.getMode(6)))
					{
						//requested baudrate is above the tree maximum
						//current baud rate not allowed or already at maximum?
						if (this.baudrate != maximumBaudrateInTree)
						{
							if ((specificNode != null) && (specificNode.isAutomaticMeasurementRunning()))
							{
								autoMeasurementWasRunning = true;
								specificNode.stopAutomaticMessages(true);
							}
							BUtil.println(position.getPositionString() + " wished baud rate: " + baudrate + ",maximum: " + maximumBaudrateInTree + ". Setting to maximum");
							BfbMessageData data = new BfbMessageData(129, maximumBaudrateInTree.getBfbValue());
							sendInternal(new BfbMessage(data), new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_MS, 100, true));
							// The new rate is sent to the device first, at the old rate, and only
							// then is the parent's downlink switched. Reversing this order would
							// send the command at a rate the device is not yet using.
							parent.setDownlinkBaudRate(position.getParentPortNumber(), maximumBaudrateInTree);	//inform the parent node, so it can send with the right baudrate
							this.baudrate = maximumBaudrateInTree;
						}
						else
						{
							BUtil.println(position.getPositionString() + " wished baud rate: " + baudrate + ",maximum: " + maximumBaudrateInTree + ". Baudrate already at maximum.");
						}
					}
					else
					{
						//setting baudrate exactly as requested, could be lower than maximum in case of re-initialization
						if ((specificNode != null) && (specificNode.isAutomaticMeasurementRunning()))
						{
							autoMeasurementWasRunning = true;
							specificNode.stopAutomaticMessages(true);
						}
						BfbMessageData data = new BfbMessageData(129, baudrate.getBfbValue());
						sendInternal(new BfbMessage(data), new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_MS, 100, true));
						parent.setDownlinkBaudRate(position.getParentPortNumber(), baudrate);
						//changing local node baudrate according to parent node
						this.baudrate = baudrate;
					}

					//restart triggered messages if necessary
					if (watchdogTriggerWasRunning)
					{
						// The trigger is restarted with argument 0, not with the interval it had
						// before.
						packageTransmitter.startWatchDogTrigger((long)0);
					}
					if (autoMeasurementWasRunning)
					{
						specificNode.startAutomaticMessages(true);
					}
					success = true;
				}
			}
			finally
			{
				if (!internal)
				{
					state = NodeState.IDLE;
				}
			}
		}
		return success;
	}

	/**
	 * Sends the prepare for download command and resets the UART
	 * @param waitMs time to wait after sending the command
	 */
	private synchronized void prepareDownload(int waitMs)
	{
		sendInternal(BfbCommand.PREPARE_FOR_DOWNLOAD.getBfbMessage(),
				new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_MS, waitMs, true));

		// Right after the command, the parent resets the UART of this node's port.
		parent.resetUart(position.getParentPortNumber());
	}

	/**
	 * @param waitMs time to wait after sending the reset command
	 */
	public synchronized void resetDevice(int waitMs)
	{
		// The reset command is not sent when JacMode 2 is set.
		if (!JacMode.getMode(2))
		{
			sendInternal(BfbCommand.RESET_DEVICE.getBfbMessage(),
					new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_MS, waitMs, true));
		}
	}

	/**
	 * Reads the 24V supply current required by the device.
	 * @return true if successful
	 */
	private synchronized boolean readRequired24VSupplyCurrent()
	{
		boolean success = true;
		BfbMessageData data = sendInternal(BfbCommand.GET_REQUIRED_24V_CURRENT.getBfbMessage(),
				new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_FOR_ANSWER_ID, 4, true));
		if (data != null)
		{
			// The device reports the current in units of 10 mA, so an answer of 12 gives 120 mA.
			required24VSupplyCurrentmA = data.getMessage()[0] * 10;
		}
		else
		{
			BUtil.println("reading required 24V supply current version failed at " + position.getPositionString());
			success = false;
		}

		return success;
	}

	/**
	 * Reads the device type from the device.
	 * @return true if successful
	 */
	private synchronized boolean readDeviceType()
	{
		boolean success = true;
		BfbMessageData data = sendInternal(BfbCommand.GET_DEVICE_TYPE.getBfbMessage(),
				new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_FOR_ANSWER_ID, 1, true));
		if (data != null)
		{
			deviceType = new BfbUtil.BfbDeviceType(data.getMessage()[0]);
		}
		else
		{
			BUtil.println("reading device type failed at " + position.getPositionString());
			success = false;
		}

		return success;
	}


	protected synchronized SpecificHubNode createHub()
	{
		SpecificHubNode hub = null;
		if (bis != null)
		{
			try
			{
				// A hub is created only for a bis of type "bfb" that also has a hub group.
				if (bis.bisGroup.getBisType().toLowerCase().equals("bfb"))
				{
					if (bis.hubGroup != null)
					{
						hub = new SpecificHubNode(this);
					}

				}
				else
				{
					BUtil.println("bis type error: expected: \"bfb\", is: " + bis.bisGroup.getBisType().toLowerCase()
							+ " at " + position.getPositionString());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return hub;
	}


	/**
	 * @return the type of the bfb device
	 */
	public synchronized BfbUtil.BfbDeviceType getType()
	{
		// This returns 0 when no bis is loaded, when the bis type is not "bfb" (in any case), or
		// when the device itself reported type 0. For example, a device reporting 20 with a bis
		// saying 21 yields 21 with a warning, and a device reporting 0 with a bis saying 21 yields
		// 0.
		BfbUtil.BfbDeviceType type = new BfbUtil.BfbDeviceType(0);
		if (bis != null)
		{
			try
			{
				if (bis.bisGroup.getBisType().toLowerCase().equals("bfb"))
				{
					type = new BfbUtil.BfbDeviceType(bis.typeGroup.getBefDeviceTypeInt());
					if (deviceType.type != type.type)
					{
						BUtil.println("Warning: type missmatch: type in bis is " + type.toString());
						if (deviceType.type == 0)
						{
							type = new BfbUtil.BfbDeviceType(0);
						}
					}
				}
				else
				{
					BUtil.println("bis type error: expected: \"bfb\", is: " + bis.bisGroup.getBisType().toLowerCase()
							+ " at " + position.getPositionString());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return type;
	}

	public enum InitializeState
	{
		INITIALIZING,
		COMPLETE,
		ERROR
	}

	/**
	 * Initialises this node with the given fix attributes.
	 * Initialisation includes getting all necessary parameters, checking firmware, starting watch dog, information send to user, checking if specific node exists and generating it if available, etc
	 * @param fixNodeAttributes this node's fix attributes
	 */
	public synchronized void initialize(BfbFixNodeIfc fixNodeAttributes)
	{
		// The state is set to INITIALIZING first, because send() accepts messages only in IDLE or
		// INITIALIZING. The specific and hub initialisation below depends on this.
		state = NodeState.INITIALIZING;

		InitializeState initState = InitializeState.COMPLETE;

		try
		{
			long startTime = System.currentTimeMillis();

			boolean useBootLoad = false;
			if (useBootLoad)
			{
				if (position.isRootPosition())
				{
					//directly restart bfb module, since baud rate is already at default value
					prepareDownload(0);	//wakeup command
					//these commands with no delay right now are essential!
					parent.resetPortConnection(position.getParentPortNumber());
				}
				else
				{
					prepareDownload(750);
				}
			}

			initState = startAndCheckInitialization();
			while (initState == InitializeState.INITIALIZING)
			{
				//checking time until all has to be done
				Thread.yield();
				if (System.currentTimeMillis() > (startTime + MAX_INITIALISATION_TIME_MS))
				{
					BUtil.println("Initialize timeout at " + position.getPositionString());
					initState = InitializeState.ERROR;
					break;
				}
				initState = startAndCheckInitialization();
			}


			//downloading firmware if necessary
			if (!JacMode.getMode(5))
			{
				// The firmware check is skipped when JacMode 5 is set. It runs at most once per
				// position, as tracked by fixNodeAttributes, and only after a complete
				// initialisation with a loaded bis.
				if ((initState == InitializeState.COMPLETE)	//no errors and
						&& (!fixNodeAttributes.firmwareAutomaticallyDownloaded(position))	//download not already performed
						&& (bis != null)) //bis loaded?
				{
					StringBuffer pathToFirmware = new StringBuffer();	//the firmware will be placed here
					String firmwareType = bis.typeGroup.getName();
					String newestFirmwareDate = JacUtil.getMspFirmwareDate(pathToFirmware, firmwareType);

					// Type 0 makes getType() return 0, so createSpecificNode() falls back to
					// NotImplementedSpecificNode.
					if (newestFirmwareDate == null)
					{
						//undefined device if no firmware available
						deviceType = new BfbUtil.BfbDeviceType(0);
						BUtil.println("Warning: no firmware file of type '" + firmwareType + "' available");
					}
					else
					{

						BUtil.println("Bfb device " + deviceType.toString() + " at " + position.getPositionString()
								+ ": loaded firmware " + getFirmwareVersion() + ", latest firmware: " + newestFirmwareDate);
						// The loaded version string must equal the newest firmware date string
						// exactly. Any difference, or JacMode 4, starts a download.
						if ((getFirmwareVersion().compareTo(newestFirmwareDate) != 0)	//are we with the latest firmware?
								|| (JacMode.getMode(4)))
						{
							byte[] firmware = null;
							//get the byte[] hex file image
							//get image only if necessary
							if (pathToFirmware.length() > 0)
							{
								firmware = BFileUtil.readFile(pathToFirmware.toString());
							}

							if (firmware != null)
							{
								if (!managerStartDownloadFirmware(firmware))
								{
									initState = InitializeState.ERROR;
								}
							}

							if ((firmware != null) && (initState == InitializeState.COMPLETE))
							{
								if (managerDownloadFirmware())
								{
									//firmware upload was successful
									fixNodeAttributes.notifyAutoFirmwareDownload(position, true);


									//the device needs to be restarted
									if (getPosition().isRootPosition())
									{
										// The root device is reset and its port reconnected, then
										// the whole initialisation runs again. The nested call
										// sets the final state, which is why this call returns
										// right away.
										resetDevice(0);
										parent.resetPortConnection(position.getParentPortNumber());

										initialize(fixNodeAttributes);	//re-initializing after firmware download
										return;
									}
									else
									{
										// A non-root node returns here without setting IDLE or
										// ERROR and without firing an event. The parent
										// disconnects the port instead.
										parent.disconnectPort(position.getParentPortNumber());
										return;
									}
								}
								else
								{
									initState = InitializeState.ERROR;
								}
							}
						}
					}
				}
			}

			if (initState == InitializeState.COMPLETE)
			{
				//watchdog only on root node
				if ((position.isRootPosition()) && (!JacMode.getMode(2)))
				{
					// The watchdog is set only on the root node, and not when JacMode 2 is set.
					// Internal is true because the state is still INITIALIZING, so the idle check
					// would fail.
					writeWatchdogTimeMilliSeconds(5800, true);
					Thread.yield();
				}


				//watchdog running, starting 24V requests
				if (required24VSupplyCurrentmA > 0)
				{
					// This calls the parent's request24VCurrent, which grants current only when
					// the parent is an idle hub.
					parent.request24VCurrent(position.getParentPortNumber(), required24VSupplyCurrentmA);
				}

				//checking if there is a specific node available:
				specificNode = createSpecificNode();
				// This is null only for type 23 with an uncalibrated clock. The node then stays
				// INITIALIZING, and no event is fired.
				if (specificNode == null)
				{
					return;	//device not available or clock not yet calibrated
				}

				specificHubNode = createHub();	//create a hub if it's a hub

				if (specificHubNode != null)
				{
					if (outQueue != null)
					{
						outQueue.setMessageSendTimeout(1);
					}

					//hub node needs initialisation
					startTime = System.currentTimeMillis();
					initState = specificHubNode.startAndCheckInitialization();
					while (initState == InitializeState.INITIALIZING)
					{
						//checking time until all has to be done
						Thread.yield();
						if (System.currentTimeMillis() > (startTime + specificHubNode.getMaxInitialisationTimeMs()))
						{
							BUtil.println("Hub initialize timeout at " + position.getPositionString());
							initState = InitializeState.ERROR;
							break;
						}
						initState = specificHubNode.startAndCheckInitialization();
					}
				}
			}

			// A failed hub initialisation leaves initState at ERROR, so the specific node is never
			// initialised.
			if ((initState == InitializeState.COMPLETE)
					&& (specificNode != null))
			{
				//specific node needs initialisation
				startTime = System.currentTimeMillis();
				initState = specificNode.startAndCheckInitialization();
				while (initState == InitializeState.INITIALIZING)
				{
					//checking time until all has to be done
					Thread.yield();
					// The loop also ends when the state has been set to ERROR during
					// initialisation, and not only on timeout.
					if ((System.currentTimeMillis() > (startTime + specificNode.getMaxInitialisationTimeMs()))
							|| (state == NodeState.ERROR))
					{
						BUtil.println("Specific node initialize timeout at " + position.getPositionString());
						initState = InitializeState.ERROR;
						break;
					}
					initState = specificNode.startAndCheckInitialization();
				}
			}

			if (initState == InitializeState.COMPLETE)
			{
				state = NodeState.IDLE;

				//firing event, new bfb device
				nodeEventHandler.handleNodeEvent(BfbNodeEventHandlerIfc.BfbNodeEvent.EVENT_INITIALIZED, position);
				BUtil.println("initialization complete");
			}
			else
			{
				state = NodeState.ERROR;
				BUtil.println("initialization failed at " + position.getPositionString());
				nodeEventHandler.handleNodeEvent(BfbNodeEventHandlerIfc.BfbNodeEvent.EVENT_NODE_ERROR, position);
			}
		}
		catch (Exception e)
		{
			// Any exception during initialisation ends in ERROR, together with a node error event.
			nodeEventHandler.handleNodeEvent(BfbNodeEventHandlerIfc.BfbNodeEvent.EVENT_NODE_ERROR, position);
			state = NodeState.ERROR;
			e.printStackTrace();
		}
	}




	/**
	 * Creates a specific node implementation if there is one
	 * @return the implementation
	 */
	private AbstractSpecificNode createSpecificNode()
	{
		AbstractSpecificNode specificNode = null;

		// The type comes from getType(), which prefers the type in the bis over the type reported
		// by the device. Any type not listed gets a NotImplementedSpecificNode, never null.
		switch (getType().type)
		{
			case 16:
				specificNode = new SpecificBfbSensorNode(this);
				break;
			case 20:
				specificNode = new SpecificPcuIoNode(this);
				break;
			case 21:
				specificNode = new SpecificBfbHmiNode(this);
				break;
			case 22:
				specificNode = new SpecificJac0Node(this);
				break;
			case 23:
				specificNode = new SpecificJac1Node(this);

				//without a calibrated clock the jac initialisation is skipped
				if (!((SpecificJac1Node)specificNode).getDcoDiagnostics().isClockCalibrated)
				{
					// The parent's port is disconnected and flagged for clock calibration.
					// Returning null makes initialize() stop before the node becomes IDLE.
					BUtil.println("Clock not yet calibrated, enabling calibration and removing node");

					//invoking bfb clock calibration
					parent.disconnectPort(position.getParentPortNumber());
					parent.setClockCalibrationFlag(position.getParentPortNumber(), true);
					specificNode = null;
				}
				break;
			case 24:
				specificNode = new SpecificCmuIoNode(this);
				break;
			case 25:
				specificNode = new SpecificCmuCcaNode(this);
				break;
			case 26:
				specificNode = new SpecificCmuCca2Node(this);
				break;
			default:
				specificNode = new NotImplementedSpecificNode(this);
				break;
		}

		if (specificNode != null)
		{
			if (specificNode instanceof NotImplementedSpecificNode)
			{
				BUtil.println("Not supported bfb node added: " + deviceType.toString());
			}
			else
			{
				BUtil.println("Added specific " + getType().toString() + " node");
			}
		}
		return specificNode;
	}


	/**
	 * Disconnects the bfb device of this node immediately. This includes all child nodes.
	 */
	public synchronized void managerDisconnect()
	{
		parent.disconnectPort(position.getParentPortNumber());
	}

	/**
	 * Prepares the firmware download. First importing firmware hex image into bfb image.
	 * @param firmware hex Firmware to download
	 * @return true if successful
	 */
	public synchronized boolean managerStartDownloadFirmware(byte[] firmware)
	{
		boolean success = true;
		if (firmware == null)
		{
			return false;
		}

		// During initialisation the state is left unchanged. Otherwise the node must be IDLE and
		// switches to FIRMWARE_DOWNLOAD, where it stays on success until the download.
		if (state != NodeState.INITIALIZING)
		{
			if (!isIdle())
			{
				return false;	//sending is not possible right now, since there is already a download running or the device is busy
			}
			state = NodeState.FIRMWARE_DOWNLOAD;
		}


		nodeEventHandler.handleNodeEvent(BfbNodeEventHandlerIfc.BfbNodeEvent.EVENT_INTERNAL_FIRMWARE_DOWNLOAD, position);

		//extracting and preparing new firmware
		try
		{
			success = firmwareImage.importHexImage(firmware);
		}
		catch (Exception e)
		{
			firmwareStateChanged(DownloadState.ERROR, 0, "Hex image import failed");
			e.printStackTrace();
			success = false;
		}
		if (success)
		{
			firmwareStateChanged(DownloadState.HEX_IMAGE_IMPORTED, 0, null);
		}
		else
		{
			firmwareStateChanged(DownloadState.ERROR, 0, "Hex image import failed");
		}

		// A failed import outside initialisation returns the node to IDLE.
		if ((success == false)
				&& (state != NodeState.INITIALIZING))
		{
			state = NodeState.IDLE;
		}
		return success;
	}

	/**
	 * Donwloads firmware which has already been intialized with managerStartDownloadFirmware()
	 * Download command blocks until complete download or error.
	 * @return true if successful
	 */
	public synchronized boolean managerDownloadFirmware()
	{
		boolean success = true;
		try
		{
			firmwareStateChanged(DownloadState.PREPARING, 0, null);

			// The root watchdog trigger is stopped here and not restarted by this method.
			if (position.isRootPosition())
			{
				packageTransmitter.stopWatchDogTrigger();
			}
			if (specificNode != null)
			{
				success = specificNode.stopAutomaticMessages(true);
			}

			if (success)
			{
				// The device is brought to the wakeup rate first, because the download command has
				// to reach it at that rate.
				success = writeBaudrateAlways(BfbUtil.BFB_BAUDRATE_WAKEUP, true);
			}

			if (success)
			{

				//directly restart bfb module, since baud rate is already at default value
				if (position.isRootPosition())
				{
					//since the baudrate has changed, resend command with no delay:
					prepareDownload(0);
					//these commands with no delay right now are essential!
					parent.resetPortConnection(position.getParentPortNumber());
				}
				else
				{
					//if there is a host disconnection make sure the host has at least one second...
					prepareDownload(1000);
				}
			}

			//determine max baudrate for this tree, requesting max baudrate from device
			if (success)
			{
				// The maximum rate is read again and the tree rate set to it before any packet is
				// sent.
				success = readMaximumBaudrate();
				if (!success)
				{
					firmwareStateChanged(DownloadState.ERROR, 0, "Reading maximum baudrate failed");
				}
			}


			if (success)
			{
				//setting all parent nodes to the maximum preferred baudrate.
				success = writeBaudrateAlways(maximumBaudrateInTree, true);
				if (!success)
				{
					firmwareStateChanged(DownloadState.ERROR, 0, "Writing maximum baudrate failed");
				}
			}

			if (success)
			{
				//start donwloading
				firmwareStateChanged(DownloadState.DOWNLOADING, 0, null);

				BfbMessage firmwarePaket = firmwareImage.getNextMessage();
				long startTime = System.currentTimeMillis();
				while ((firmwarePaket != null)
						&& (success))
				{
					BfbMessageData data = sendInternal(firmwarePaket,
							new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_FOR_ACK, true));
					// A progress event is sent at most about once per second, however many packets
					// go out.
					if (startTime + 1000 < System.currentTimeMillis())
					{
						firmwareStateChanged(DownloadState.DOWNLOADING, firmwareImage.getProgress(), null);
						startTime = System.currentTimeMillis();
					}
					// The first packet without an acknowledge aborts the download. The image is
					// then cleared, so the download has to start again with
					// managerStartDownloadFirmware().
					if (data == null)
					{
						success = false;
						break;
					}
					firmwarePaket = firmwareImage.getNextMessage();
				}

				if (success)
				{
					firmwareStateChanged(DownloadState.DONE, 1, "Firmware download done");
				}
				else
				{
					firmwareStateChanged(DownloadState.ERROR, 0, "Firmware download communication error");
					firmwareImage.clear();
				}
			}
		}
		catch (Exception e)
		{
			firmwareStateChanged(DownloadState.ERROR, 0, "Unspecified firmware download error");
			success = false;
			firmwareImage.clear();
			e.printStackTrace();
			nodeEventHandler.handleNodeEvent(BfbNodeEventHandlerIfc.BfbNodeEvent.EVENT_NODE_ERROR, position);
			state = NodeState.ERROR;
		}
		return success;
	}


	/**
	 * @return the fraction of completed firmware download (sent data).
	 * Note that only related to the firmware download, more data might be on the way to the device.
	 */
	public float getDownloadProgress()
	{
		return firmwareImage.getProgress();
	}

	/**
	 * @param desiredWathdogTime watchdog time in ms
	 * @return the actual watchdog time
	 */
	private final synchronized int queryWatchdogTimeMilliSeconds(int desiredWathdogTime)
	{
		BfbMessageData data = sendInternal(
				new BfbMessage(new BfbMessageData(33, desiredWathdogTime / 100)),
				new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_FOR_ANSWER_ID, 33, true));
		if (data != null)
		{
			return data.getMessage()[0] * 100;
		}
		return -1;
	}

	/**
	 * Sets the watch dog time and starts own watchdog trigger if necessary
	 * This method blocks until a timeout or request success. Only in idle mode or internaly.
	 * @param watchdogTime the time in ms
	 * @param internal if you really want to perform this, without updating the displayed node state (sometimes needed, sometimes not)
	 * @return the effective watch dog time, -1 if request failed
	 */
	public final synchronized int writeWatchdogTimeMilliSeconds(int watchdogTime, boolean internal)
	{
		int setTimeMs = -1;

		if ((isIdle()) || (internal))
		{
			// Allowed values are 0 or 3000 to 25500 ms. 25500 ms is 255 tenths of a second.
			// Requests from 1 to 2999 ms are rejected before anything is sent.
			if ((watchdogTime > 0) && (watchdogTime < 3000))
			{
				BUtil.println("Requested watchdog time of " + watchdogTime + "ms is too short at " + position.getPositionString());
				return -1;
			}
			if (watchdogTime > 25500)
			{
				BUtil.println("Requested watchdog time of " + watchdogTime + "ms is too long at " + position.getPositionString());
				return -1;
			}
			// The time is truncated to tenths of a second, so 5850 ms is sent as 58 and the device
			// reports 5800 ms.
			int timeDeciSec = watchdogTime / 100;

			// The trigger starts from the requested time before the device answers, and the answer
			// below may change it again. For example, 5800 ms gives 58 and a trigger interval of
			// 45 * 58 = 2610 ms, which is 45% of the watchdog time. A request of 0 starts no
			// trigger here.
			if (timeDeciSec > 0)
			{
				int intervalMs = 45 * timeDeciSec;	//send watchdog messages in intervals of 45% of the wanted watchdog time
				packageTransmitter.startWatchDogTrigger(intervalMs);
			}

			BfbMessageData data = null;

			data = sendInternal(
					new BfbMessage(new BfbMessageData(32, timeDeciSec)),
					new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_FOR_ANSWER_ID, 32, true));
			if (data != null)
			{
				// The device may set a different time than requested. An answer of 0 stops the
				// trigger, and an answer of 3000 ms or more restarts it at 45% of that time. An
				// answer from 100 to 2900 ms is only logged, and the trigger keeps the interval
				// from the request.
				setTimeMs = data.getMessage()[0] * 100;
				if (setTimeMs == 0)
				{
					if (watchdogTime != 0)
					{
						BUtil.println("GenericNode.writeWatchdogTimeMilliSeconds() failed at " + position.getPositionString()
								+ " requested: " + watchdogTime + "ms, set: 0=off");
					}
					packageTransmitter.stopWatchDogTrigger();
				}
				else if (setTimeMs >= 3000)
				{
					int intervalMs = 45 * data.getMessage()[0];	//send watchdog messages in intervals of 45% of the set watchdog time
					packageTransmitter.startWatchDogTrigger(intervalMs);
				}
				else
				{
					BUtil.println("GenericNode.writeWatchdogTimeMilliSeconds() at " + position.getPositionString()
							+ " requested: " + watchdogTime + "ms, set: " + setTimeMs + "ms");
				}
			}
			else
			{
				BUtil.println("GenericNode.writeWatchdogTimeMilliSeconds() failed at " + position.getPositionString());
			}
		}
		return setTimeMs;
	}

	/**
	 * This method is used to request additional 24V current.
	 * When not in idle state this method will always return false.
	 * @param currentMa the wished current, will be added to current 24V current
	 * @return true if parent node was able to increase 24V supply current, false if the parent can not increase supply current
	 */
	protected synchronized boolean askParentForAdditional24VCurrent(int currentMa)
	{
		// This grants current only while this node is IDLE.
		if (isIdle())
		{
			return parent.request24VCurrent(position.getParentPortNumber(), currentMa);
		}
		return false;
	}

	/**
	 * If this node has requested additional 24V current from it's parent it MUST inform the parent
	 * when returning to normal 24V supply current. (also when disconnected)
	 * @param currentMa the current to release
	 */
	protected synchronized void informParentOfReduced24VCurrent(int currentMa)
	{
		// Current is released only while this node is IDLE. In any other state the parent is not
		// informed.
		if (isIdle())
		{
			parent.release24VCurrent(position.getParentPortNumber(), currentMa);
		}
	}

	/**
	 * @return the specific hub implementation (specialised from generic node), null if there is no hub.
	 */
	public synchronized SpecificHubNode getHub()
	{
		return specificHubNode;
	}

	/**
	 * @return the specific node implementation (specialised from generic node), null if there is no specific node.
	 */
	public synchronized AbstractSpecificNode getSpecificNode()
	{
		return specificNode;
	}

	/**
	 * Reads the bis information (type and version), ignoring the node state.
	 * @return the requested bis information as readable string. Null if reading failed.
	 */
	public synchronized String readBisInternal()
	{
		return readBis(true);
	}

	/**
	 * Reads the bis information (type and version).<br>
	 * Unless internal, reading bis is only performed in idle state.
	 * @param internal true: force ignoreing node state
	 * @return the requested bis information as readable string. Null if reading failed.
	 */
	public synchronized String readBis(boolean internal)
	{
		boolean success = false;
		// Internal reads ignore the node state. Otherwise the node must be IDLE, or null is
		// returned without sending.
		if ((isIdle()) || (internal))
		{
			success = true;
			BfbMessageData bisData = null;

			bisData = sendInternal(BfbCommand.GET_BIS.getBfbMessage(),
					new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_FOR_ANSWER_ID, 0, true));
			if (bisData == null)
			{
				BUtil.println("Reading bis data failed at " + position.getPositionString());
				success = false;
			}
			else
			{
				try
				{
					// The stored bis is replaced only after a successful parse, and the previous
					// value is kept on failure.
					bis = new BfbBis(bisData.getByteMessage());
				}
				catch (Exception e)
				{
					e.printStackTrace();
					success = false;
				}
			}
		}
		if (success)
		{
			return bis.toString();
		}
		return null;
	}


	/**
	 * Configures nodes for manually sending messages or automatically on automatic message id to this device
	 * @param messageId the id of the expected returning message.
	 */
	public synchronized void registerExpectedAutoMessageId(int messageId)
	{
		outQueue.registerExpectedAutoMessageId(messageId);
	}


	/**
	 * Deconfigures auto message send, see registerExpectedAutoMessageId()
	 * @param messageId the id of the expected returning message.
	 * @return true if was configured previously
	 */
	public synchronized boolean unregisterExpectedAutoMessageId(int messageId)
	{
		return outQueue.unregisterExpectedAutoMessageId(messageId);
	}


	/*
	 * Registers a firmware download event handler.
	 * @param eventHandler the event handler
	 */
	@Override
	public synchronized void registerFirmwareDownloadEventHandler(BfbFirmwareEventHandlerIfc eventHandler)
	{
		// Both register and unregister set the rpcServer on delegate handlers.
		if (eventHandler instanceof AbstractEventHandlerDelegate)
		{
			((AbstractEventHandlerDelegate)eventHandler).rpcServer = JFramework.rpcServer;
		}
		firmwareEventHandlers.add(eventHandler);
	}

	/*
	 * Unregisters a firmware download event handler.
	 * @param eventHandler the event handler
	 */
	@Override
	public synchronized void unregisterFirmwareDownloadEventHandler(BfbFirmwareEventHandlerIfc eventHandler)
	{
		if (eventHandler instanceof AbstractEventHandlerDelegate)
		{
			((AbstractEventHandlerDelegate)eventHandler).rpcServer = JFramework.rpcServer;
		}
		firmwareEventHandlers.remove(eventHandler);
	}


	@Override
	public synchronized long getMaxInitialisationTimeMs()
	{
		return MAX_INITIALISATION_TIME_MS;
	}

	@Override
	public synchronized void disconnect()
	{
		nodeEventHandler.handleNodeEvent(BfbNodeEventHandlerIfc.BfbNodeEvent.EVENT_DISCONNECT, position);
	}

	@Override
	public synchronized String getFirmwareVersion()
	{
		if (firmwareVersion != null)
		{
			return firmwareVersion;
		}
		return "";
	}

	@Override
	public synchronized String getDeviceType()
	{
		if (deviceType != null)
		{
			return deviceType.toString();
		}
		return "";
	}

	@Override
	public synchronized int getDeviceTypeInt()
	{
		if (deviceType != null)
		{
			return deviceType.type;
		}
		return 0;
	}

	@Override
	public synchronized int getSupplyCurrent24V()
	{
		return required24VSupplyCurrentmA;
	}

	@Override
	public synchronized void registerEventHandler(BfbMessageEventHandlerIfc handler, BfbEventHandlerType type)
	{
		if (inQueue != null)
		{
			inQueue.registerEventHandler(handler, type);
		}
	}

	@Override
	public synchronized void unregisterEventHandler(BfbMessageEventHandlerIfc handler)
	{
		if (inQueue != null)
		{
			inQueue.unregisterEventHandler(handler);
		}
	}

	@Override
	public synchronized NodeState getStatus()
	{
		return state;
	}


	//------------- interface implementation -------------


	/*
	 * Sends a simple command to the device.
	 * @param command the command to be sent.
	 * @return true if sending was successful
	 */
	@Override
	public synchronized boolean sendCommand(int command)
	{
		boolean success = false;
		if (isIdle())
		{
			BfbMessageData data = new BfbMessageData(131, command);
			BfbCommandBehaviour behaviour = new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_MS, 50, true);

			// True means the message was queued while idle. Any answer is ignored, and the call
			// waits 50 ms.
			send(new BfbMessage(data), behaviour);
			success = true;
		}
		return success;
	}

	/*
	 * Sends a generic command to the device.
	 * @param id message id
	 * @param dec decimal data array, signed integer form the manager
	 * @return true if sending was successful
	 */
	@Override
	public synchronized boolean sendAnyCommand(int id, int[] dec)
	{
		boolean success = false;
		if (isIdle())
		{
			BfbMessageData data = new BfbMessageData(id, dec);
			BfbCommandBehaviour behaviour = new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_MS, 50, true);

			send(new BfbMessage(data), behaviour);
			success = true;
		}
		return success;
	}


	/**
	 * Sets the watch dog time and starts own watchdog trigger if necessary
	 * This method blocks until a timeout or request success.
	 * See also writeWatchdogTimeMilliSeconds(watchdogTime, internal)
	 * @param watchdogTime theresd requested watchdog time in ms
	 * @return the effective watch dog time, -1 if failed
	 */
	@Override
	public final synchronized int writeWatchdogTimeMilliSeconds(int watchdogTime)
	{
		if (isIdle())
		{
			return writeWatchdogTimeMilliSeconds(watchdogTime, false);
		}
		return -1;
	}

	/**
	 * Requests a baud rate change for this node.
	 * @param baudrate the new baudrate
	 * @return true if the change was requested
	 */
	@Override
	public synchronized boolean writeBaudrate(BfbUtil.BfbBaudRate baudrate)
	{
		// True only means the EVENT_CHANGE_BAUDRATE event was fired, not that the rate changed. A
		// hub refuses unless JacMode 6 is set.
		boolean success = true;

		//do not allow baud rate change at hub childs without complete tree re-initialization
		if ((specificHubNode != null)
				&& (!JacMode.getMode(6)))
		{
			return false;
		}
		else
		{
			//don't perform baudrate change directly since a hub needs to know about baudrate changes

			//firing event: baudrate changed
			nodeEventHandler.handleNodeEvent(BfbNodeEventHandlerIfc.BfbNodeEvent.EVENT_CHANGE_BAUDRATE, position, baudrate);
		}
		return success;
	}

	/**
	 * @return the current bis information as readable string. Null if not yet loaded.
	 */
	@Override
	public synchronized String getBis()
	{
		if (bis != null)
		{
			return bis.toString();
		}
		return null;
	}

	/**
	 * Reads the bis information (type and version).<br>
	 * Reading bis is only performed in idle state!
	 * @return the requested bis information as readable string. Null if reading failed.
	 */
	@Override
	public synchronized String readBis()
	{
		return readBis(false);
	}


	/**
	 * Writes the bis information (type and version) to the device. Completely overwrites the old bis data.<br>
	 * Updates the checksum of the bis data in the given string.
	 * Writing bis is only performed in idle state!
	 * @param bis the bis data to write
	 * @return true if successful
	 */
	@Override
	public synchronized boolean writeBis(String bis)
	{
		boolean success = false;
		if (bis == null)
		{
			return false;
		}
		if (isIdle())
		{
			success = true;
			try
			{
				//updating bis...
				byte[] updatedBis = Bis.updateChecksum(bis.getBytes());

				// Each block carries at most 251 bis bytes behind a two-entry block index, so a
				// full message is 253 entries. For example, 600 bytes become three blocks of 251,
				// 251 and 98 bytes, and the last message is 100 entries long.
				int maxBlockLength = 251;
				int noBlocks = 0;	//the number of blocks bis has to be divided into
				int lastBlockLength = updatedBis.length % maxBlockLength;

				int[] message = new int[253];

				//calculating number of blocks
				if (updatedBis.length % maxBlockLength == 0)
				{
					noBlocks = updatedBis.length / maxBlockLength;
				}
				else
				{
					//size is not 0 be modulo, there is another block
					noBlocks = updatedBis.length / maxBlockLength + 1;
				}

				//sending all blocks
				for (int i = 0; i < noBlocks; i++)
				{
					// The block index is split into a high and a low byte, so block 300 is sent as
					// 1, 44.
					message[0] = i >> 8;
					message[1] = i & 0xFF;
					int currentBlockLength;
					currentBlockLength = maxBlockLength;

					if ((noBlocks - 1 == i) && (lastBlockLength != 0))
					{
						currentBlockLength = lastBlockLength;
					}

					for (int j = i * maxBlockLength; j < (i * maxBlockLength + currentBlockLength); j++)
					{
						// adding data of block
						message[j % (maxBlockLength) + 2] = updatedBis[j];
					}

					BfbMessageData data;
					// Earlier blocks send the whole reused 253-entry array, and all of its 251
					// data slots were just overwritten. The last block is cut to its own length
					// plus the two index entries, so no data from the previous block is sent.
					if (i < (noBlocks - 1))
					{
						data = new BfbMessageData(254, message);	// not the last part
					}
					else
					{
						// the last part, build message to new length
						int[] lastMessage = new int[currentBlockLength + 2];
						System.arraycopy(message, 0, lastMessage, 0, lastMessage.length);
						data = new BfbMessageData(254, lastMessage);
					}

					BfbMessage bfbMessage = new BfbMessage(data);
					BfbMessageData returnData = send(bfbMessage,
							new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_FOR_ACK, true));
					if (returnData == null)
					{
						success = false;
						//sending unsuccessful
						break;
					}
				}

				//checking if written bis is readable correctly
				if (success)
				{
					// The bis is read back through readBis(), which replaces this.bis. The write
					// only counts as successful if the stored text matches the written data,
					// ignoring leading and trailing whitespace.
					readBis();
					if (!this.bis.toString().trim().equals(new BfbBis(updatedBis).toString().trim()))
					{
						success = false;
					}
				}
			}
			catch (Exception e)
			{
				success = false;
				e.printStackTrace();
			}
		}
		return success;
	}


	/**
	 * Prepares the firmware download. First importing firmware hex image into bfb image
	 * @param firmware hex Firmware to download
	 * @return true
	 */
	@Override
	public synchronized boolean startDownloadFirmware(byte[] firmware)
	{
		boolean success = true;

		if (managerStartDownloadFirmware(firmware))
		{
			//still waiting for download command
			nodeEventHandler.handleNodeEvent(BfbNodeEventHandlerIfc.BfbNodeEvent.EVENT_FIRMWARE_DOWNLOAD, position);
		}
		return success;
	}

	/**
	 * @return the position of this node as a string
	 */
	@Override
	public String getPositionString()
	{
		return position.getPositionString();
	}

	@Override
	public BfbTreePosition getPosition()
	{
		return position;
	}

	/**
	 * @return the higher baud rate possible in this tree branch from this node on
	 */
	@Override
	public synchronized BfbUtil.BfbBaudRate getMaxBaudrate()
	{
		return maximumBaudrateInTree;
	}

	/**
	 * @return the current baud rate of this node
	 */
	@Override
	public synchronized BfbUtil.BfbBaudRate getCurrentBaudrate()
	{
		return baudrate;
	}

	/**
	 * @return the delegate for this class. This delegate should then be used by the RPCService.
	 */
	@Override
	public synchronized GenericNodeIfc getGenericDelegate()
	{
		// The service is registered on every call. The delegate is created only once.
		JFramework.rpcServer.registerService(this);
		if (delegate == null)
		{
			delegate = new GenericNodeDelegate();
		}
		return delegate;
	}

	@Override
	public boolean isIdle()
	{
		if (state == NodeState.IDLE)
		{
			return true;
		}
		return false;
	}


	//-------------- handling in node node --------


	@Override
	public void messageReceived(BfbMessageData messageData)
	{
		//forwarding event to queue
		try
		{
			// The out queue sees each message first so it can match answers to the message it is
			// waiting on. The in queue then delivers it to event handlers. After stop() the queues
			// are null, and a late message ends in the catch as a node error event.
			outQueue.messageReceived(messageData);
			inQueue.addData(messageData);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			nodeEventHandler.handleNodeEvent(BfbNodeEventHandlerIfc.BfbNodeEvent.EVENT_NODE_ERROR, position);
		}

	}

	//----------- firmware download ---------------


	/**
	 * @param state a new state description for this nodes firmware downlad state
	 * @param progress firmware download progress
	 * @param errorReason error reason if DownloadState.ERROR, else null
	 */
	@Override
	public void firmwareStateChanged(DownloadState state, float progress, String errorReason)
	{
		// For ERROR the log shows the reason. Otherwise it shows the state name.
		if (state == DownloadState.ERROR)
		{
			BUtil.println(position.getPositionString() + " Firmware download: " + errorReason);
		}
		else
		{
			BUtil.println(position.getPositionString() + " Firmware download: " + state.name());
		}

		for (BfbFirmwareEventHandlerIfc handler : firmwareEventHandlers)
		{
			handler.firmwareStateChanged(state, progress, errorReason);
		}
	}

	@Override
	public synchronized void resetPortConnection(int portNumber)
	{
		boolean success = false;
		if (specificHubNode != null)
		{
			try
			{
				// The port stays off for 1500 ms while this node's lock is held, which blocks
				// every other synchronized call on this node for that time.
				success = specificHubNode.disconnectPort(portNumber);
				Thread.sleep((long)(1500));
				if (success)
				{
					success = specificHubNode.enablePort(portNumber);
				}
			}
			catch (Exception e)
			{
				success = false;
			}
		}
		if (!success)
		{
			nodeEventHandler.handleNodeEvent(BfbNodeEventHandlerIfc.BfbNodeEvent.EVENT_NODE_ERROR, position);
		}
	}


	@Override
	public synchronized void enablePort(int portNumber)
	{
		if (specificHubNode != null)
		{
			specificHubNode.setPortPrimarilyDisabled(portNumber, false);
			specificHubNode.enablePort(portNumber);
		}
	}

	@Override
	public synchronized void disconnectPort(int portNumber)
	{
		boolean success = false;
		if (specificHubNode != null)
		{
			success = specificHubNode.disconnectPort(portNumber);
		}
		// A node that is not a hub cannot disconnect ports, so the call becomes a node error
		// event.
		if (!success)
		{
			nodeEventHandler.handleNodeEvent(BfbNodeEventHandlerIfc.BfbNodeEvent.EVENT_NODE_ERROR, position);
		}
	}

	@Override
	public synchronized void setDownlinkBaudRate(int portNumber, BfbUtil.BfbBaudRate baudrate)
	{
		if (isIdle())
		{
			if (specificHubNode != null)
			{
				specificHubNode.setDownlinkBaudRate(portNumber, baudrate);
			}
		}
	}

	@Override
	public synchronized BfbUtil.BfbBaudRate getDownlinkMaximumBaudRate(int portNumber)
	{
		BfbUtil.BfbBaudRate baudrate = null;


		// This returns null while this node is not IDLE. A node that is not a hub reports
		// BFB_BAUDRATE_LOW_EMI.
		if (isIdle())
		{
			if (specificHubNode != null)
			{
				baudrate = specificHubNode.getDownlinkMaximumBaudRate(portNumber);
			}
			else
			{
				//lowest baudrate in case of lower node to support usb uart, etc
				baudrate = BfbUtil.BFB_BAUDRATE_LOW_EMI;
			}
		}
		return baudrate;
	}

	@Override
	public synchronized boolean request24VCurrent(int portNumber, int currentMa)
	{
		boolean success = false;
		// This is true only for an idle hub.
		if (isIdle())
		{
			if (specificHubNode != null)
			{
				specificHubNode.request24VCurrent(portNumber, currentMa);
				success = true;
			}
			else
			{
				//only hubs support this message
				success = false;
			}
		}
		return success;
	}

	@Override
	public synchronized void release24VCurrent(int portNumber, int currentMa)
	{
		// Unlike request24VCurrent, the release is passed on in any state.
		if (specificHubNode != null)
		{
			specificHubNode.release24VCurrent(portNumber, currentMa);
		}
	}

	@Override
	public void resetUart(int parentPortNumber)
	{
		if (specificHubNode != null)
		{
			// The UART on the port is disabled, then enabled again.
			specificHubNode.disableUart(parentPortNumber);
			specificHubNode.enableUart(parentPortNumber);
		}
	}


	@Override
	public boolean testConnection()
	{
		// A successful test also updates the stored firmware version.
		return readFirmwareVersion();
	}

	private class DebugLoopThread extends Thread
	{
		private volatile boolean running = false;
		private final int numBytesToSend;

		public DebugLoopThread(int numBytesToSend)
		{
			setName("DebugLoopThread");
			// The message length is capped at 253 entries.
			if (numBytesToSend > 253)
			{
				this.numBytesToSend = 253;
			}
			else
			{
				if (numBytesToSend < 1)
				{
					this.numBytesToSend = 1;
				}
				else
				{
					this.numBytesToSend = numBytesToSend;
				}
			}
		}

		@Override
		public void run()
		{
			running = true;
			int loopCount = 0;
			int length = numBytesToSend;

			String bfbMessageString = position.getPositionString();
			int[] loopMessage = new int[length];
			// Layout: entry 0 is the loop counter, then the position string, then each remaining
			// entry holds its own index. For example, position "0.1" with 8 entries gives [count,
			// '0', '.', '1', 4, 5, 6, 7].
			for (int i = 0; i < Math.min(bfbMessageString.length(), length - 1); i++)
			{
				loopMessage[i + 1] = bfbMessageString.charAt(i);
			}
			for (int i = bfbMessageString.length() + 1; i < length; i++)
			{
				loopMessage[i] = i;
			}

			while (running)
			{
				try
				{
					if (!BfbUtil.stopDegugLoops)
					{

						// The counter wraps at 256, so loop 257 sends 1.
						loopCount++;

						//sending debug loop message
						loopMessage[0] = loopCount % 256;

						if (!readDebugLoop(loopMessage))
						{
							if (running)
							{
								// The flag is shared, so an error in one loop ends the debug loops
								// of all nodes.
								BfbUtil.stopDegugLoops = true;	//all debug loops stopped if there is an error in one
								String text = "Debug loop failed in loop no " + loopCount;
								BUtil.println(text);
								running = false;
							}
						}
						if (loopCount % 1000 == 0)
						{
							BUtil.println(position.getPositionString() + " debug loop no: " + loopCount);
						}
						Thread.yield();
					}
					else
					{
						//all debug loops stopped:
						running = false;
						return;
					}
				}
				catch (Exception e)
				{
					BfbUtil.stopDegugLoops = true;
					BUtil.println(position.getPositionString() + " debug loop no: " + loopCount);
					running = false;
				}
			}
		}

		public void stopThread()
		{
			try
			{
				running = false;
				interrupt();
				// The stop waits at most one second for the thread to end.
				join(1000);
			}
			catch (Exception e)
			{
				BUtil.println("Error while stopping DebugLoopThread");
			}
			BUtil.println("DebugLoopThread stopped");
		}
	}

	@Override
	public void debugLoop(boolean start, int numBytesToSend)
	{
		if (start)
		{
			// Only one debug loop runs per node. Starting one clears the shared stop flag for all
			// nodes.
			if (debugLoopThread == null)
			{
				debugLoopThread = new DebugLoopThread(numBytesToSend);
				BfbUtil.stopDegugLoops = false;
				debugLoopThread.start();
			}
		}
		else
		{
			if (debugLoopThread != null)
			{
				debugLoopThread.stopThread();
				debugLoopThread = null;
			}
		}
	}

	private synchronized boolean readDebugLoop(int[] message)
	{
		boolean success = false;

		if (isIdle())
		{
			success = true;
			BfbMessage bfbMessage = new BfbMessage(new BfbMessageData(10, message));
			BfbMessageData debugData = null;

			debugData = sendInternal(bfbMessage,
					new BfbCommandBehaviour(BfbCommandBehaviour.Behaviour.WAIT_FOR_ANSWER_ID, 10, true));
			if (debugData == null)
			{
				success = false;
			}
			else
			{
				// The device must echo the message unchanged. Any difference counts as a failure.
				if (Arrays.equals(message, debugData.getMessage()) == false)
				{
					BUtil.println("Reading debug loop answer missmatch at " + position.getPositionString());
					success = false;
				}
			}
		}
		return success;
	}

	@Override
	public void setClockCalibrationFlag(int portNumber, boolean calibrationRequested)
	{
		if (specificHubNode != null)
		{
			specificHubNode.setClockCalibrationFlag(portNumber, calibrationRequested);
		}
	}
}
