/*
 * Coordinates the control unit's hardware nodes and control features through a single worker
 * thread that drains an event queue. Node-tree callbacks, node message handlers and an optional
 * file-driven simulation thread append events to that queue and notify it. The run loop handles
 * each event in arrival order: it hands the data to the hardware abstraction, runs the feature
 * logic, and writes changed parameter values back to the hardware. A once-per-second check run
 * from outside disconnects nodes that have gone silent, and it asks for program shutdown when IO
 * board messages pile up faster than they are handled. Create the object first, then call startUp,
 * which fetches the parameters the run loop uses and then starts the thread.
 */
package ch.bruker.cmu.logic;

import ch.bruker.bfb.nodetree.BfbFirmwareDowloadListenerIfc;
import ch.bruker.bfb.nodetree.BfbNodeTreeEventHandlerIfc;
import ch.bruker.bfb.nodetree.node.GenericNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificBfbSensorNode;
import ch.bruker.bfb.nodetree.node.SpecificBfbSensorNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificCmuCca2Node;
import ch.bruker.bfb.nodetree.node.SpecificCmuCca2NodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificCmuCcaNode;
import ch.bruker.bfb.nodetree.node.SpecificCmuCcaNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificCmuIoNode;
import ch.bruker.bfb.nodetree.node.SpecificCmuIoNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificRs232TunnelIfc;
import ch.bruker.bfb.nodetree.node.bfbsensor.BfbSensorMessage;
import ch.bruker.bfb.nodetree.node.bfbsensor.BfbSensorMessageEventHandler;
import ch.bruker.bfb.nodetree.node.bfbsensor.BfbSensorMessageEventHandlerIfc;
import ch.bruker.bfb.nodetree.node.bfbsensor.BfbSensorPropertyId;
import ch.bruker.bfb.nodetree.node.bfbsensor.BfbSensorValue;
import ch.bruker.bfb.nodetree.node.cmucca2.CmuCca2EventHandlerIfc;
import ch.bruker.bfb.nodetree.node.cmucca2.CmuCca2MessageEventHandler;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoInputState;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoInputStateEventHandler;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoInputStateEventHandlerIfc;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoInputStatePropertyId;
import ch.bruker.bfb.nodetree.node.cmuio.CmuIoSensorValue;
import ch.bruker.jac.ThreadPriority;
import ch.bruker.cmu.hal.CcaCompressorCommandParameter;
import ch.bruker.cmu.hal.CcaCompressorWaterErrorLedParameter;
import ch.bruker.cmu.hal.CmuIoBuzzerParameter;
import ch.bruker.cmu.hal.CmuIoLedParameter;
import ch.bruker.cmu.hal.CmuIoPwmFloatParameter;
import ch.bruker.cmu.hal.CompressorRs232ComHandler;
import ch.bruker.cmu.hal.HardwareAbstraction;
import ch.bruker.cmu.logic.feature.CmuLogUtil;
import ch.bruker.cmu.logic.feature.FeatureIfc;
import ch.bruker.cmubhnl.logic.feature.CmuBhnlControlFeature;
import ch.bruker.cmubnl.logic.feature.CmuBnlControlFeature;
import ch.bruker.cmucf.logic.feature.CmuCfControlFeature;
import ch.bruker.cmurs.logic.feature.CmuRsControlFeature;
import ch.bruker.cmurz.logic.feature.CmuRzControlFeature;
import ch.bruker.jac.JacUtil;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.FloatParameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleStringParameter;
import ch.bruker.jac.config.SimpleTimeDiscreteBooleanEventParameter;
import ch.bruker.jac.logic.ApplicationSupervision;
import ch.bruker.jac.logic.PeriodicalCheck;
import ch.bruker.jac.main.JFramework;
import ch.bruker.util.BPeriodicalWatchdog;
import ch.bruker.util.BUtil;
import ch.bruker.util.email.EmailSender;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

public final class CmuController extends Thread implements BfbNodeTreeEventHandlerIfc, CmuIoInputStateEventHandlerIfc, BfbFirmwareDowloadListenerIfc, CmuCca2EventHandlerIfc
{
	/**
	 * Published read-only through the CMU_SOFTWARE_VERSION parameter that createParameters
	 * registers.
	 */
	public static final String CMU_SOFTWARE_VERSION = "00.08";

	public static final int  BFB_FIRMWARE_DOWNLOAD_TIMEOUT_SECONDS = 60;
	
	public static final boolean SIMULATE_BSMS = false;
	private volatile boolean running = true;
	private CompressorRs232ComHandler compressorComhandler;

	/**
	 * Kinds of work the run loop handles: an input message from a node, or a node being added
	 * whose handler must then be registered.
	 */
	private enum CmuControllerEvent
	{
		EVENT_CMU_INPUT_STATE_RECEIVED,
		EVENT_CMU_CCA_INPUT_STATE_RECEIVED,
		EVENT_CMU_CCA2_INPUT_STATE_RECEIVED,
		EVENT_CCA2_RS232_ANSWER_RECEIVED,
		EVENT_LN2_LEVEL_INPUT_STATE_RECEIVED,
		EVENT_CMU_IO_BOARD_ADDED,
		EVENT_CMU_CCA_ADDED,
		EVENT_CMU_CCA2_ADDED,
		EVENT_LN2_LEVEL_SENSOR_ADDED;
	}

	/**
	 * Pairs an event kind with its data; run casts the data to the type that matches the kind,
	 * such as a node, a BfbSensorMessage, a CmuIoInputState or an int array.
	 */
	private class CmuEventData
	{
		public final CmuControllerEvent event; 
		public final Object data;

		public CmuEventData(CmuControllerEvent event, Object data)
		{
			this.event = event;
			this.data = data;
		}
	}

	/**
	 * Unbounded queue with one consumer, the run thread, and many producers; every add and poll
	 * happens while holding this list's own monitor, and each add is followed by notify so a
	 * waiting run loop wakes up.
	 */
	private LinkedList<CmuEventData> eventQueue = new LinkedList<CmuEventData>();

	/**
	 * Holds at most one feature, chosen by system type in the constructor; it stays empty when the
	 * type is unknown or the lookup throws.
	 */
	private final Vector<FeatureIfc> features = new Vector<FeatureIfc>();

	/**
	 * The two sensor handlers wrap inner classes of this controller, so their callbacks kick this
	 * object's watchdogs and enqueue into this object's queue.
	 */
	private final CmuIoInputStateEventHandler cmuIoInputStateEventHandler = new CmuIoInputStateEventHandler(this);
	private final BfbSensorMessageEventHandler ln2SensorMessageEventHandler = new BfbSensorMessageEventHandler(new Ln2SensorMessageEventHandler());
	private final BfbSensorMessageEventHandler cmuCcaMessageEventHandler = new BfbSensorMessageEventHandler(new CmuCCaMessageEventHandler());

	/**
	 * Receives both CCA2 measurement telegrams and RS232 answers and forwards them to
	 * cmuCca2MessageTelegramReceived and cmuCca2Rs232MessageReceived.
	 */
	private final CmuCca2MessageEventHandler cmuCca2MessageEventHandler = new CmuCca2MessageEventHandler(this,1);

	private final HardwareAbstraction hal;

	/**
	 * Set only on the run thread while holding this object's lock, and cleared by shutDown under
	 * the same lock.
	 */
	private SpecificCmuIoNodeIfc cmuIoNode;
	private SpecificCmuCcaNodeIfc cmuCcaNode;
	private SpecificBfbSensorNodeIfc ln2SensorNode;
	private EmailSender emailSender;

	//watch dog for very basic problems
	private BPeriodicalWatchdog cmuIoPeriodicalMessageReceiveWatchdog = new BPeriodicalWatchdog(3);//seconds
	/**
	 * Counted up when an IO input state is queued and down when run handles it;
	 * checkCmuIoWatchdogs treats a failed check on it as a message buffer overflow. The three
	 * receive watchdogs are built with 3 and are kicked on each message.
	 */
	private BPeriodicalWatchdog cmuIoPeriodicalMessageHandledWatchdog = new BPeriodicalWatchdog(7);//seconds
	private BPeriodicalWatchdog cmuCcaPeriodicalMessageReceiveWatchdog = new BPeriodicalWatchdog(3);//seconds
	private BPeriodicalWatchdog cmuLN2LevelPeriodicalMessageReceiveWatchdog = new BPeriodicalWatchdog(3);//seconds
	
	/**
	 * Fetched in startUp rather than in the constructor; run dereferences them without null
	 * checks, so the thread must not start before they are assigned.
	 */
	private CmuIoBuzzerParameter buzzer;
	private CcaCompressorCommandParameter compressorOnOff;
	private CcaCompressorWaterErrorLedParameter compressorWaterErrorLed;

	private final CmuLogUtil cmuLogUtil;

	/**
	 * Thread priority is set before start. If the JAC_SYSTEM_TYPE lookup or the feature
	 * construction throws, the exception is printed and construction continues without a feature.
	 * In simulation mode the simulation thread starts here, before startUp, so events it queues
	 * wait in eventQueue until the run thread starts.
	 */
	public CmuController(HardwareAbstraction hal, Configuration config)
	{
		super("CmuController");
		setPriority(ThreadPriority.CMU_CONTROLLER.priority);
		this.hal = hal;
		this.emailSender = new EmailSender(config);

		this.cmuLogUtil = new CmuLogUtil();

		try
		{
			EnumParameter systemType = (EnumParameter)config.getParameter("JAC_SYSTEM_TYPE");
			{
				JacPublicDefinitions.SystemType type = JacUtil.getSystemType(systemType.getValue());

				switch (type)
				{
				case CMURS:
				{
					FeatureIfc cmuControlFeature = new CmuRsControlFeature(config, this.emailSender);
					this.features.add(cmuControlFeature);
					break;
				}

				case CMUBNL:
				{
					FeatureIfc cmuControlFeature = new CmuBnlControlFeature(config, this.emailSender);
					this.features.add(cmuControlFeature);
					break;
				}

				case CMUBHNL:
				{
					FeatureIfc cmuControlFeature = new CmuBhnlControlFeature(config, this.emailSender);
					this.features.add(cmuControlFeature);
					break;
				}

				case CMURZ:
				{
					FeatureIfc cmuControlFeature = new CmuRzControlFeature(config, this.emailSender);
					this.features.add(cmuControlFeature);
					break;
				}
				
				case CMUCF:
				{
					FeatureIfc cmuControlFeature = new CmuCfControlFeature(config, this.emailSender);
					this.features.add(cmuControlFeature);
					break;
				}

				// An unhandled system type only logs, leaving the controller running with no
				// control feature.
				default:
					BUtil.println("CmuController:CmuController(): not implemented type: " + type.name());
					break;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		

		createParameters(config);

		if(JFramework.IS_SIMULATED_BY_READER)
		{
			SimulateBfbDeviceThread simulateBfbDeviceThread = new SimulateBfbDeviceThread(config);
			simulateBfbDeviceThread.start();
		}
	}

	/**
	 * Registers two parameters with the configuration: the software version, as read-only volatile
	 * storage, and a public boolean event flag for failed mail sends that starts as false.
	 */
	private void createParameters(Configuration config)
	{
		SimpleStringParameter cmuSoftwareVersion = new SimpleStringParameter(CMU_SOFTWARE_VERSION, Parameter.ParameterStorageClass.VOLATILE, Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		config.addParameter("CMU_SOFTWARE_VERSION", cmuSoftwareVersion, "Cmu software version", "");

		SimpleTimeDiscreteBooleanEventParameter micsSendMailFailed = new SimpleTimeDiscreteBooleanEventParameter(false, Parameter.ParameterAccessLevel.PAR_PUBLIC);
		config.addParameter("CMU_MICS_SEND_MAIL_FAILED", micsSendMailFailed, "MICS send mail failed", "");
	}
	
	/**
	 * Order matters: logging and mail are initialised and the parameter objects are fetched before
	 * the features are initialised and before start(), because run uses those parameter fields
	 * right away. One feature failing to initialise is printed and does not stop start().
	 */
	public void startUp(Configuration configuration)
	{
		cmuLogUtil.initialize(configuration);
		this.emailSender.initialize(configuration);

		buzzer = (CmuIoBuzzerParameter)configuration.getParameter("CMU_BUZZER_ON");
		compressorOnOff = (CcaCompressorCommandParameter)configuration.getParameter("CMU_COMPRESSOR_COMMAND");
		compressorWaterErrorLed = (CcaCompressorWaterErrorLedParameter)configuration.getParameter("CMU_COMPRESSOR_FLOW_LED");
		compressorComhandler = (CompressorRs232ComHandler)configuration.getParameter("CMU_COMPRESSOR_COM_HANDLER");

		for(FeatureIfc feature : features)
		{
			try
			{
				feature.initialize(configuration);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		start();
	}

	/**
	 * Runs on this thread until stopThread clears running. The queue is checked with if rather
	 * than while, so a wake-up that finds the queue empty yields null and the loop goes round
	 * again. InterruptedException from wait is swallowed so that the running flag decides whether
	 * to exit. Any other exception is printed and the loop continues.
	 */
	@Override
	public void run()
	{
		CmuEventData eventData = null;
		boolean success = true;

		ApplicationSupervision.registerThread(Thread.currentThread());

		while(running)
		{
			try
			{
				synchronized(eventQueue)
				{
					if(eventQueue.isEmpty())
					{
						eventQueue.wait();
					}

					if(!eventQueue.isEmpty())
					{
						eventData = eventQueue.pollFirst();
					}
					else
					{
						eventData = null;
					}
				}

				if(eventData != null)
				{

					switch(eventData.event)
					{
					case EVENT_CMU_INPUT_STATE_RECEIVED:
					{
						// Pairs with countUp in the receive callbacks, so the handled watchdog
						// tracks how many IO messages are still waiting.
						this.cmuIoPeriodicalMessageHandledWatchdog.countDown();
						hal.cmuIoInputStateReceived((CmuIoInputState)eventData.data);

						// Feature logic runs once per IO board input state, so the IO board's
						// message rate paces the control loop; one feature throwing does not skip
						// the hardware updates below.
						for(FeatureIfc feature : features)
						{
							try
							{
								feature.loop();
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
						}

						// Each later hardware write runs only while success is still true, so a
						// failed PWM write also skips the LED and buzzer writes on this pass.
						success = CmuIoPwmFloatParameter.updateHardware(cmuIoNode);
						long t = BUtil.timeSinceLastCall();
						
						// Logs only when the gap since the previous timeSinceLastCall exceeds
						// 1500, to flag slow update passes.
						if(t > 1500)
						{
							BUtil.println("Setting pwm time diff: " + t);
						}

						if(success && CmuIoLedParameter.hasCommandChangedValues())
						{
							// This is an assignment, not a comparison: the LED result becomes
							// success, and the changed flags are cleared only when the write
							// succeeded, so a failed write is retried on the next IO message.
							if(success = CmuIoLedParameter.updateHardware(cmuIoNode))
							{
								CmuIoLedParameter.clearCommandChangedValues();
							}
						}

						if(success && this.buzzer.hasChangedValue())
						{
							success = this.buzzer.updateRelatedObjects() == JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
						}
						break;
					}
					
					case EVENT_CMU_CCA_INPUT_STATE_RECEIVED:
					{
						hal.cmuCcaMessageReceived((BfbSensorMessage)eventData.data);
						success = true;

						// Compressor command and water-error LED changes are pushed on each CCA
						// message; the LED is skipped when the command push fails.
						if(this.compressorOnOff.hasChangedValue())
						{
							success = this.compressorOnOff.updateRelatedObjects() == JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
						}

						if(success && this.compressorWaterErrorLed.hasChangedValue())
						{
							success = this.compressorWaterErrorLed.updateRelatedObjects() == JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
						}
						break;
					}

					case EVENT_CMU_CCA2_INPUT_STATE_RECEIVED:
					{
						hal.cmuCca2MessageReceived((BfbSensorMessage)eventData.data);
						success = true;

						if(this.compressorOnOff.hasChangedValue())
						{
							success = this.compressorOnOff.updateRelatedObjects() == JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
						}

						if(success && this.compressorWaterErrorLed.hasChangedValue())
						{
							success = this.compressorWaterErrorLed.updateRelatedObjects() == JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
						}

						// The RS232 compressor command is sent only when both parameter pushes
						// succeeded or had nothing to push; for example, a failed command push
						// leaves success false and no command is sent.
						if(success)
						{
							compressorComhandler.sendCommand();
						}

						break;
					}

					case EVENT_CCA2_RS232_ANSWER_RECEIVED:
					{
						// RS232 answers carry a raw int array and do not kick any watchdog.
						hal.cmuCca2Rs232MessageReceived((int[])eventData.data);
						break;
					}

					case EVENT_LN2_LEVEL_INPUT_STATE_RECEIVED:
					{
						hal.ln2SensorMessageReceived((BfbSensorMessage)eventData.data);
						break;
					}

					case EVENT_CMU_IO_BOARD_ADDED:
					{
						// Synchronised on this object so shutDown cannot unregister or clear the
						// node fields while a new node is being installed.
						synchronized(this)
						{
							this.cmuIoNode = (SpecificCmuIoNode)eventData.data;
							this.cmuIoNode.registerInputStateEventHandler(cmuIoInputStateEventHandler);
							// Pushes the current LED state to the newly added board right away
							// instead of waiting for a change.
							CmuIoLedParameter.updateHardware(cmuIoNode);
						}
						break;
					}

					case EVENT_CMU_CCA_ADDED:
					{
						synchronized(this)
						{
							this.cmuCcaNode = (SpecificCmuCcaNode)eventData.data;
							this.cmuCcaNode.registerInputStateEventHandler(cmuCcaMessageEventHandler);
						}
						break;
					}
					
					case EVENT_CMU_CCA2_ADDED:
					{
						synchronized(this)
						{
							// A CCA2 node is stored in the same field as a plain CCA node, and the
							// same object is also registered as an RS232 tunnel so that compressor
							// answers reach cmuCca2MessageEventHandler.
							this.cmuCcaNode = (SpecificCmuCca2Node)eventData.data;
							this.cmuCcaNode.registerInputStateEventHandler(this.cmuCca2MessageEventHandler);
							
							SpecificRs232TunnelIfc compressorTunnelNode = (SpecificRs232TunnelIfc)eventData.data;
							compressorTunnelNode.registerRs232MessageReceivedHandler(this.cmuCca2MessageEventHandler);
						}
						break;
					}

					case EVENT_LN2_LEVEL_SENSOR_ADDED:
					{
						synchronized(this)
						{
							this.ln2SensorNode = (SpecificBfbSensorNode)eventData.data;
							this.ln2SensorNode.registerInputStateEventHandler(this.ln2SensorMessageEventHandler);
						}
						break;
					}

					default:
						BUtil.println("CmuController: unknown event: " + eventData.event.name());
						break;
					}
				}
			}
			catch(InterruptedException e)
			{
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		
		ApplicationSupervision.unregisterThread(Thread.currentThread());
	}

	/**
	 * Takes the same lock as the node-added handling in run. It unregisters the handlers of any
	 * nodes present, nulls the fields, and then stops the worker thread.
	 */
	public synchronized void shutDown()
	{
		if(this.cmuIoNode != null)
		{
			this.cmuIoNode.unregisterInputStateEventHandler(this.cmuIoInputStateEventHandler);
			this.cmuIoNode = null;
		}

		if(this.cmuCcaNode != null)
		{
			this.cmuCcaNode.unregisterInputStateEventHandler(this.cmuCcaMessageEventHandler);
			this.cmuCcaNode = null;
		}

		if(this.ln2SensorNode != null)
		{
			this.ln2SensorNode.unregisterInputStateEventHandler(this.ln2SensorMessageEventHandler);
			this.ln2SensorNode = null;
		}

		stopThread();
	}

	/**
	 * Clearing running and then interrupting breaks the run loop out of wait; join waits at most
	 * 1000 ms, and any exception is ignored.
	 */
	public void stopThread()
	{
		try
		{
			running = false;
			interrupt();
			join(1000);
		}
		catch(Exception e)
		{
		}	
	}

	/**
	 * Only the IO board check can change the response; silent CCA or LN2 nodes are disconnected
	 * but never cause SHUTDOWN_PROGRAM.
	 */
	public PeriodicalCheck.PeriodicalCheckResponse periodicalCheckPerSecond()
	{
		PeriodicalCheck.PeriodicalCheckResponse response = checkCmuIoWatchdogs();

		checkCmuCcaWatchdogs();

		checkLn2LevelSensorWatchdogs();

		return response;
	}

	/**
	 * Reads the node from the hardware abstraction, not from the cmuIoNode field. With no node
	 * present the receive watchdog is reset, so counting starts fresh when a board appears. With a
	 * board present, a failed countAndCheck disconnects it, and a failed handled check returns
	 * SHUTDOWN_PROGRAM.
	 */
	private PeriodicalCheck.PeriodicalCheckResponse checkCmuIoWatchdogs()
	{
		PeriodicalCheck.PeriodicalCheckResponse response = PeriodicalCheck.PeriodicalCheckResponse.CHECK_OK;

		try
		{
			SpecificCmuIoNodeIfc cmuIoNode = this.hal.getSpecificCmuIoNode();

			if(cmuIoNode != null)
			{
				if(!cmuIoPeriodicalMessageReceiveWatchdog.countAndCheck())
				{
					// The log reports the elapsed periods, and the node is then disconnected
					// through its generic node interface.
					BUtil.println("CmuController.periodicalCheckPerSecond(): no io bd message received for " + this.cmuIoPeriodicalMessageReceiveWatchdog.getElapsedPeriods() + " seconds, disconnecting IO board");
					((GenericNodeIfc)cmuIoNode).disconnect();
				}
			}
			else
			{
				cmuIoPeriodicalMessageReceiveWatchdog.reset();
			}

			if(cmuIoNode != null && !cmuIoPeriodicalMessageHandledWatchdog.check())
			{
				BUtil.println("CmuController.periodicalCheckPerSecond(): IO board message buffer overflow detected");
				response = PeriodicalCheck.PeriodicalCheckResponse.SHUTDOWN_PROGRAM;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return response;
	}

	/**
	 * Same pattern as the IO board receive check, for the compressor node as returned by the
	 * hardware abstraction; failures here only disconnect the node.
	 */
	private void checkCmuCcaWatchdogs()
	{
		try
		{
			SpecificCmuCcaNodeIfc cmuCcaNode = this.hal.getSpecificCmuCcaNode();

			if(cmuCcaNode != null)
			{
				if(!cmuCcaPeriodicalMessageReceiveWatchdog.countAndCheck())
				{
					BUtil.println("CmuController.periodicalCheckPerSecond(): no cca message received for " + this.cmuCcaPeriodicalMessageReceiveWatchdog.getElapsedPeriods() + " seconds, disconnecting cmu cca");
					((GenericNodeIfc)cmuCcaNode).disconnect();
				}
			}
			else
			{
				cmuCcaPeriodicalMessageReceiveWatchdog.reset();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Same pattern, for the LN2 sensor node as returned by the hardware abstraction.
	 */
	private void checkLn2LevelSensorWatchdogs()
	{
		try
		{
			SpecificBfbSensorNodeIfc ln2SensorNode = this.hal.getSpecificLn2SensorNode();

			if(ln2SensorNode != null)
			{
				if(!cmuLN2LevelPeriodicalMessageReceiveWatchdog.countAndCheck())
				{
					BUtil.println("CmuController.periodicalCheckPerSecond(): no ln2 sensor message received for " + this.cmuLN2LevelPeriodicalMessageReceiveWatchdog.getElapsedPeriods() + " seconds, disconnecting ln2 sensor");
					((GenericNodeIfc)ln2SensorNode).disconnect();
				}
			}
			else
			{
				cmuLN2LevelPeriodicalMessageReceiveWatchdog.reset();
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the node tree's thread. The hardware abstraction is told about the node directly,
	 * while registering the message handler is left to the run thread through a queued event. On
	 * removal, queued input events of that node kind are purged so that stale messages are not
	 * handled after the hardware abstraction has dropped the node.
	 */
	@Override
	public void handleNodeTreeEvent(NodeTreeEvent event, GenericNodeIfc node)
	{
		switch(event)
		{
		case EVENT_NODE_ADDED:
		{
			if(node instanceof SpecificCmuIoNodeIfc)
			{
				// Resetting the handled watchdog when a board appears clears counts left over from
				// a previous board.
				this.cmuIoPeriodicalMessageHandledWatchdog.reset();
				this.hal.cmuIoBoardAdded((SpecificCmuIoNode)node);

				synchronized(eventQueue)
				{
					eventQueue.add(new CmuEventData(CmuControllerEvent.EVENT_CMU_IO_BOARD_ADDED, node));
					eventQueue.notify();
				}
			}
			else if(node instanceof SpecificCmuCca2NodeIfc)
			{
				this.cmuCcaPeriodicalMessageReceiveWatchdog.reset();
				this.hal.cmuCcaAdded((SpecificCmuCca2Node)node);

				synchronized(eventQueue)
				{
					eventQueue.add(new CmuEventData(CmuControllerEvent.EVENT_CMU_CCA2_ADDED, node));
					eventQueue.notify();
				}
			}
			else if(node instanceof SpecificCmuCcaNodeIfc)
			{
				this.cmuCcaPeriodicalMessageReceiveWatchdog.reset();
				this.hal.cmuCcaAdded((SpecificCmuCcaNode)node);

				synchronized(eventQueue)
				{
					eventQueue.add(new CmuEventData(CmuControllerEvent.EVENT_CMU_CCA_ADDED, node));
					eventQueue.notify();
				}
			}
			else if(node instanceof SpecificBfbSensorNodeIfc)
			{
				// Only sensor nodes reporting device type 16 are treated as the LN2 level sensor;
				// other sensor nodes are ignored here.
				if(node.getDeviceTypeInt() == 16)
				{
					this.cmuLN2LevelPeriodicalMessageReceiveWatchdog.reset();
					this.hal.ln2SensorAdded((SpecificBfbSensorNode)node);

					synchronized(eventQueue)
					{
						eventQueue.add(new CmuEventData(CmuControllerEvent.EVENT_LN2_LEVEL_SENSOR_ADDED, node));
						eventQueue.notify();
					}
				}
			}
			break;
		}

		case EVENT_NODE_REMOVED:
		{
			if(node instanceof SpecificCmuIoNodeIfc)
			{
				this.cmuIoPeriodicalMessageHandledWatchdog.reset();
				this.hal.cmuIoBoardRemoved((SpecificCmuIoNode)node);

				synchronized(eventQueue)
				{
					// Removes every queued IO input state, including ones received before the
					// removal, while holding the queue lock so no producer adds during the
					// iteration.
					for(Iterator<CmuEventData> it = eventQueue.iterator(); it.hasNext();)
					{
						CmuControllerEvent e = it.next().event;

						if(e == CmuControllerEvent.EVENT_CMU_INPUT_STATE_RECEIVED)
						{
							it.remove();
						}
					}
				}
			}

			else if(node instanceof SpecificCmuCca2NodeIfc)
			{
				this.cmuCcaPeriodicalMessageReceiveWatchdog.reset();
				this.hal.cmuCcaRemoved((SpecificCmuCca2Node)node);

				synchronized(eventQueue)
				{
					for(Iterator<CmuEventData> it = eventQueue.iterator(); it.hasNext();)
					{
						CmuControllerEvent e = it.next().event;

						if(e == CmuControllerEvent.EVENT_CMU_CCA2_INPUT_STATE_RECEIVED)
						{
							it.remove();
						}
					}
				}
			}
			else if(node instanceof SpecificCmuCcaNodeIfc)
			{
				this.cmuCcaPeriodicalMessageReceiveWatchdog.reset();
				this.hal.cmuCcaRemoved((SpecificCmuCcaNode)node);

				synchronized(eventQueue)
				{
					for(Iterator<CmuEventData> it = eventQueue.iterator(); it.hasNext();)
					{
						CmuControllerEvent e = it.next().event;

						if(e == CmuControllerEvent.EVENT_CMU_CCA_INPUT_STATE_RECEIVED)
						{
							it.remove();
						}
					}
				}
			}
			else if(node instanceof SpecificBfbSensorNodeIfc)
			{
				if(node.getDeviceTypeInt() == 16)
				{
					this.cmuLN2LevelPeriodicalMessageReceiveWatchdog.reset();
					this.hal.ln2SensorRemoved((SpecificBfbSensorNode)node);

					synchronized(eventQueue)
					{
						for(Iterator<CmuEventData> it = eventQueue.iterator(); it.hasNext();)
						{
							CmuControllerEvent e = it.next().event;

							if(e == CmuControllerEvent.EVENT_LN2_LEVEL_INPUT_STATE_RECEIVED)
							{
								it.remove();
							}
						}
					}
				}
			}

			break;
		}

		default:
			BUtil.println("CmuController.handleEvent(): unknown event: " + event.name());
			break;
		}
	}

	/**
	 * Kicks the receive watchdog even in simulation mode, but queues the state only when not
	 * simulated, so real hardware states cannot mix with the simulated ones.
	 */
	@Override
	public void cmuIoInputStateReceived(CmuIoInputState state)
	{
		this.cmuIoPeriodicalMessageReceiveWatchdog.kick();
		this.cmuIoPeriodicalMessageHandledWatchdog.countUp();

		if(!JFramework.IS_SIMULATED_BY_READER)
		{
			synchronized(eventQueue)
			{
				eventQueue.add(new CmuEventData(CmuControllerEvent.EVENT_CMU_INPUT_STATE_RECEIVED, state));
				eventQueue.notify();
			}
		}
	}
	
	/**
	 * Entry used by the simulation thread; it always queues, with the same watchdog bookkeeping as
	 * real input.
	 */
	public void cmuIoSimulatedInputStateReceived(CmuIoInputState state)
	{
		this.cmuIoPeriodicalMessageReceiveWatchdog.kick();
		this.cmuIoPeriodicalMessageHandledWatchdog.countUp();

		synchronized(eventQueue)
		{
			eventQueue.add(new CmuEventData(CmuControllerEvent.EVENT_CMU_INPUT_STATE_RECEIVED, state));
			eventQueue.notify();
		}
	}


	/**
	 * Adapter for LN2 sensor telegrams: it kicks the LN2 receive watchdog and queues the telegram
	 * for the run loop.
	 */
	private class Ln2SensorMessageEventHandler implements BfbSensorMessageEventHandlerIfc
	{
		@Override
		public void measurementTelegramReceived(BfbSensorMessage telegram)
		{
			CmuController.this.cmuLN2LevelPeriodicalMessageReceiveWatchdog.kick();
			synchronized(eventQueue)
			{
				eventQueue.add(new CmuEventData(CmuControllerEvent.EVENT_LN2_LEVEL_INPUT_STATE_RECEIVED, telegram));
				eventQueue.notify();
			}
		}
	}

	/**
	 * Adapter for plain CCA telegrams, using the CCA receive watchdog; the simulation thread also
	 * calls it directly.
	 */
	private class CmuCCaMessageEventHandler implements BfbSensorMessageEventHandlerIfc
	{
		@Override
		public void measurementTelegramReceived(BfbSensorMessage telegram)
		{
			CmuController.this.cmuCcaPeriodicalMessageReceiveWatchdog.kick();
			synchronized(eventQueue)
			{
				eventQueue.add(new CmuEventData(CmuControllerEvent.EVENT_CMU_CCA_INPUT_STATE_RECEIVED, telegram));
				eventQueue.notify();
			}
		}
	}

	/**
	 * Shares the CCA receive watchdog with plain CCA nodes, since both kinds are tracked through
	 * one watchdog.
	 */
	@Override
	public void cmuCca2MessageTelegramReceived(BfbSensorMessage messageData, int compressorNumber)
	{
		this.cmuCcaPeriodicalMessageReceiveWatchdog.kick();

		synchronized(eventQueue)
		{
			eventQueue.add(new CmuEventData(CmuControllerEvent.EVENT_CMU_CCA2_INPUT_STATE_RECEIVED, messageData));
			eventQueue.notify();
		}
	}

	@Override
	public void cmuCca2Rs232MessageReceived(int[] message, int compressorNumber)
	{
		synchronized(eventQueue)
		{
			eventQueue.add(new CmuEventData(CmuControllerEvent.EVENT_CCA2_RS232_ANSWER_RECEIVED, message));
			eventQueue.notify();
		}
	}

	/**
	 * Forwards the firmware download notice to each feature; one feature failing does not stop the
	 * others.
	 */
	@Override
	public void onBfbFirmwareDownload()
	{
		for(FeatureIfc feature : features)
		{
			try
			{
				feature.onBfbFirmwareDownload();
			}
			catch(Exception e)
			{
				e.printStackTrace();		
			}
		}
	}
	
	//simulates the bfb devices by reading their values from debug files
	public class SimulateBfbDeviceThread extends Thread
	{
		/**
		 * Runs as a daemon thread, so it does not keep the JVM alive.
		 */
		private volatile boolean running = true;
		
		/**
		 * Accumulates milliseconds for getNextpressureValueAsCurrent across calls.
		 */
		private float sampleTime;
		
		/**
		 * One file, one message object and one connection flag per simulated device; the message
		 * object is reused for every cycle.
		 */
		File ccaFile = new File(JacUtil.JAC_RAM_TEMP_PATH + "debug_cca.txt");
		CmuCCaMessageEventHandler ccaHandler = new CmuCCaMessageEventHandler();
		BfbSensorMessage ccaMessage = new BfbSensorMessage();
		BufferedReader ccaIn = null;
		boolean ccaConnected = false;
		
		File cmuFile = new File(JacUtil.JAC_RAM_TEMP_PATH + "debug_cmuio.txt");
		CmuIoInputState cmuState = new CmuIoInputState();
		BufferedReader cmuIn = null;
		boolean cmuConnected = false;
		
		File ln2File = new File(JacUtil.JAC_RAM_TEMP_PATH + "debug_ln2.txt");
		Ln2SensorMessageEventHandler ln2Handler = new Ln2SensorMessageEventHandler();
		BfbSensorMessage ln2Message = new BfbSensorMessage();
		BufferedReader ln2In = null;
		boolean ln2Connected = false;
		private FloatParameter ccaRTOffset;
		 
		/**
		 * Disables all four watchdogs, because simulated devices have no real node to disconnect
		 * and do not report on the watchdog schedule.
		 */
		public SimulateBfbDeviceThread(Configuration config) 
		{
			sampleTime = 0;
			setDaemon(true);
			setName("Bfb simulation");
			cmuIoPeriodicalMessageReceiveWatchdog.disable();
			cmuIoPeriodicalMessageHandledWatchdog.disable();
			cmuCcaPeriodicalMessageReceiveWatchdog.disable();
			cmuLN2LevelPeriodicalMessageReceiveWatchdog.disable();
			this.ccaRTOffset = (FloatParameter)config.getParameter("CMU_COMPRESSOR_ROOM_TEMP_OFFSET");
		}
		
		/**
		 * Once per second, reopens each existing debug file and reads it from the top, so an
		 * external writer can rewrite the files at any time. A first line containing "c" in any
		 * case means connected, and a change in that state calls the hardware abstraction's add or
		 * remove with a null node. An empty file makes the first readLine return null; the
		 * resulting exception lands in the catch below, which closes all readers.
		 */
		@Override
		public void run() 
		{
			String s;
			BUtil.println("Simulating BFB devices");
			
			while(running)
			{
				try
				{
					//read cca
					if(ccaFile.exists())
					{	
						//try to open reader
						ccaIn = new BufferedReader( new FileReader(ccaFile));
						//read status
						s = ccaIn.readLine();
						//handle node changes
						if(!ccaConnected && s.toLowerCase().contains("c"))
						{
							// Connection changes go only to the hardware abstraction; no
							// node-added event is queued, so no handler is registered on the run
							// thread.
							ccaConnected = true;
							hal.cmuCcaAdded(null);
						}
						else if(ccaConnected && !s.toLowerCase().contains("c"))
						{
							ccaConnected = false;
							hal.cmuCcaRemoved(null);
						}
						
						// Line order after the status line: values 0 to 2, the room temperature, a
						// flags byte, then a final marker line.
						if(ccaConnected)
						{
							//read new values
							s = ccaIn.readLine();
							ccaMessage.put(BfbSensorPropertyId.FLOAT_VALUE_0, parseSensorVal(s));
							s = ccaIn.readLine();
							ccaMessage.put(BfbSensorPropertyId.FLOAT_VALUE_1, parseSensorVal(s));
							s = ccaIn.readLine();
							ccaMessage.put(BfbSensorPropertyId.FLOAT_VALUE_2, parseSensorVal(s));
							
							// Held back until the marker line shows which path applies, because
							// the room temperature is stored differently for CCA and CCA2.
							String rtString = ccaIn.readLine();
							
							
							s = ccaIn.readLine();
							// A missing flags line becomes 0; a non-numeric one throws, and the
							// catch below handles it.
							ccaMessage.put(BfbSensorPropertyId.FLAGS, s!=null?Byte.parseByte(s): (byte)0);
							
							//if the last line is there, the file has been completely written
							s = ccaIn.readLine();
							
							// A missing marker line means the file is still being written, so no
							// telegram is sent this cycle.
							if(s != null) 
							{
								// A marker containing "1" sends the telegram as a plain CCA
								// message with the room temperature unchanged. Any other marker
								// adds the configured room temperature offset and takes the CCA2
								// path with compressor number 1.
								if(s.contains("1")) 
								{
									ccaMessage.put(BfbSensorPropertyId.FLOAT_VALUE_3, parseSensorVal(rtString));
									ccaHandler.measurementTelegramReceived(ccaMessage);
								}
								else 
								{
									ccaMessage.put(BfbSensorPropertyId.FLOAT_VALUE_3, parseSensorVal(rtString, ccaRTOffset.getValue()));
									cmuCca2MessageTelegramReceived(ccaMessage, 1);
								}
							}
						}
						// Closed on each cycle; the catch also closes all readers if reading
						// throws.
						BUtil.closeIgnoringExceptions(ccaIn);
					}
					
					//read cmu io
					if(cmuFile.exists())
					{						
						//try to open reader
						cmuIn = new BufferedReader( new FileReader(cmuFile));
						//read status
						s = cmuIn.readLine();
						//handle node changes
						if(!cmuConnected && s.toLowerCase().contains("c"))
						{
							cmuConnected = true;
							hal.cmuIoBoardAdded(null);
						}
						else if(cmuConnected && !s.toLowerCase().contains("c"))
						{
							cmuConnected = false;
							hal.cmuIoBoardRemoved(null);
						}
						
						if(cmuConnected)
						{			
							//read new values
							s = cmuIn.readLine();
							// Lines after the status line: two PT100 temperatures, N2 pressure,
							// the He pressure source, and the button state.
							cmuState.put(CmuIoInputStatePropertyId.CMU_PT100_TEMPERATURE0, parseCmuIoVal(s));
							s = cmuIn.readLine();
							cmuState.put(CmuIoInputStatePropertyId.CMU_PT100_TEMPERATURE1, parseCmuIoVal(s));
							s = cmuIn.readLine();
							cmuState.put(CmuIoInputStatePropertyId.N2_PRESSURE, parseCmuIoVal(s));
							s = cmuIn.readLine();
							
							
							boolean testRawValue = true;
							boolean testHePressureSin = true;
							
							if(testHePressureSin & !testRawValue)
							{
								float val = getNextpressureValueAsCurrent(parseCmuIoVal(s).getValue());
								cmuState.put(CmuIoInputStatePropertyId.HE_PRESSURE4, new CmuIoSensorValue(Float.floatToRawIntBits(val)));
								val = getNextpressureValueAsCurrent(parseCmuIoVal(s).getValue());
								cmuState.put(CmuIoInputStatePropertyId.HE_PRESSURE3, new CmuIoSensorValue(Float.floatToRawIntBits(val)));
								val = getNextpressureValueAsCurrent(parseCmuIoVal(s).getValue());
								cmuState.put(CmuIoInputStatePropertyId.HE_PRESSURE2, new CmuIoSensorValue(Float.floatToRawIntBits(val)));
								val = getNextpressureValueAsCurrent(parseCmuIoVal(s).getValue());
								cmuState.put(CmuIoInputStatePropertyId.HE_PRESSURE, new CmuIoSensorValue(Float.floatToRawIntBits(val)));
							}
							else
							{
								// The parsed float's raw bits are passed on unconverted, as the
								// raw reading.
								float val = parseCmuIoVal(s).getValue();
								
								//raw adc to current
								int rawVal = Float.floatToRawIntBits(val);//emulates raw value (adc bits to float bits conversion)
								
								if(!testRawValue)
								{
									rawVal = Float.floatToRawIntBits((float)(((double)rawVal-700d)/500d*0.016d+0.004d));
								}
								// All four He pressure inputs get the same value from the single
								// file line.
								cmuState.put(CmuIoInputStatePropertyId.HE_PRESSURE4, new CmuIoSensorValue(rawVal));
								cmuState.put(CmuIoInputStatePropertyId.HE_PRESSURE3, new CmuIoSensorValue(rawVal));
								cmuState.put(CmuIoInputStatePropertyId.HE_PRESSURE2, new CmuIoSensorValue(rawVal));
								cmuState.put(CmuIoInputStatePropertyId.HE_PRESSURE, new CmuIoSensorValue(rawVal));
								
							}
							
							
							s = cmuIn.readLine();
							// Boolean.parseBoolean yields true only for "true" in any case; a
							// missing line gives false.
							cmuState.put(CmuIoInputStatePropertyId.CMU_IO_BUTTON_PRESSED, Boolean.parseBoolean(s));
							
							//handle message
							cmuIoSimulatedInputStateReceived(cmuState);
						}
						
						BUtil.closeIgnoringExceptions(cmuIn);
					}
					
					//read ln2
					if(ln2File.exists())
					{	
						//try to open reader
						ln2In = new BufferedReader( new FileReader(ln2File));
						//read status
						s = ln2In.readLine();
						//handle node changes
						if(!ln2Connected && s.toLowerCase().contains("c"))
						{
							ln2Connected = true;
							hal.ln2SensorAdded(null);
						}
						else if(ln2Connected && !s.toLowerCase().contains("c"))
						{
							ln2Connected = false;
							hal.ln2SensorRemoved(null);
						}
						
						// After the status line, the LN2 file holds two float values, stored as
						// values 0 and 1.
						if(ln2Connected)
						{
							//read new values
							s = ln2In.readLine();
							ln2Message.put(BfbSensorPropertyId.FLOAT_VALUE_0, parseSensorVal(s));
							s = ln2In.readLine();
							ln2Message.put(BfbSensorPropertyId.FLOAT_VALUE_1, parseSensorVal(s));

							//handle message
							ln2Handler.measurementTelegramReceived(ln2Message);
						}
						
						BUtil.closeIgnoringExceptions(ln2In);
					}
				}
				
				catch (Exception e1) 
				{
					// After a failed read, all three readers are closed and nulled, and each file
					// is reopened on the next cycle.
					e1.printStackTrace();

					BUtil.closeIgnoringExceptions(ccaIn);
					BUtil.closeIgnoringExceptions(cmuIn);
					BUtil.closeIgnoringExceptions(ln2In);
					
					ccaIn = null;
					cmuIn = null;
					ln2In = null;
				}
				
				try
				{
					// An interrupt during the sleep ends the loop after the current cycle.
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					running = false;
				}
			}
				
			BUtil.closeIgnoringExceptions(ccaIn);
			BUtil.closeIgnoringExceptions(cmuIn);			
		}
		
		private float  getNextpressureValueAsCurrent(float avg)
		{
			//virtual signal generation: sine around avg, mapped to a current
			
			final float frequency = 1.1f;//Hz
			//for simplicity period of scaled current in points
			final float periodPoints = 1000f;//digits
		    
			float sampleEvery = 1000f/frequency/4;//ms
			sampleTime += sampleEvery;
			float val;
			float dAmpl;
			
	    	val = (float)Math.sin(2*Math.PI*sampleTime/periodPoints)+avg;
			dAmpl=500;
			
	    	float current = (float)(((double)val-700d)/dAmpl*0.016d+0.004d);
			
			return current;
		}
		
		/**
		 * Returns the raw bits of the parsed float: "1.5" gives Float.floatToRawIntBits(1.5f),
		 * which is 0x3FC00000. A missing line, or one containing "unused", gives the fixed raw
		 * pattern instead; other text throws NumberFormatException.
		 */
		private BfbSensorValue parseSensorVal(String s)
		{
			if(s == null || s.contains("unused")) 
			{
				return new BfbSensorValue(0x7F8DEAD0);
			}
			else 
			{
				return new BfbSensorValue(Float.floatToRawIntBits(Float.parseFloat(s)));
			}
		}	
		
		/**
		 * Adds the offset before taking the raw bits: "20.0" with offset 1.5 stores the bits of
		 * 21.5f. Missing or "unused" lines give the same fixed pattern without any offset.
		 */
		private BfbSensorValue parseSensorVal(String s, float offset)
		{
			if(s == null || s.contains("unused")) 
			{
				return new BfbSensorValue(0x7F8DEAD0);
			}
			else 
			{
				return new BfbSensorValue(Float.floatToRawIntBits(Float.parseFloat(s)+offset));
			}
		}	
		
		/**
		 * Only a missing line gives this fixed pattern; "unused" is not accepted here and would
		 * throw NumberFormatException.
		 */
		private CmuIoSensorValue parseCmuIoVal(String s)
		{
			if(s == null) 
			{
				return new CmuIoSensorValue(0x7F8DEAD2);
			}
			else 
			{
				return new CmuIoSensorValue(Float.floatToRawIntBits(Float.parseFloat(s)));
			}
		}

	}
}
