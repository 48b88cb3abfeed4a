/*
 * Wires the node tree, the hardware abstraction and an optional application controller together.
 * The constructor registers this object as a node-tree listener, creates the hardware abstraction,
 * registers the system's configuration parameters, derives the system type and then loads the
 * application controller by reflection from a class name. Node add and remove events are routed to
 * the hardware abstraction or the HMI debug handler according to the node's interface. startUp
 * compares the firmware name space with the application BIS and fills the system info text, and
 * the periodic check merges its own super-capacitor check with the application controller's
 * answer. Every call into the application controller goes through cached Method objects and is
 * skipped when the controller or the method is null.
 */
package ch.bruker.jac.logic;

import ch.bruker.bfb.nodetree.BfbNodeTreeEventHandlerIfc;
import ch.bruker.bfb.nodetree.BfbNodeTreeManagerIfc;
import ch.bruker.bfb.nodetree.node.GenericNodeIfc;
import ch.bruker.bfb.nodetree.node.NotImplementedSpecificNode;
import ch.bruker.bfb.nodetree.node.SpecificBfbHmiNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificBfbSensorNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificHubNodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificJac0NodeIfc;
import ch.bruker.bfb.nodetree.node.SpecificJac1NodeIfc;
import ch.bruker.bfb.nodetree.node.hubjac1.HubJac1MeasurementTelegram;
import ch.bruker.bfb.nodetree.node.hubjac1.HubJac1MeasurementTelegramEventHandler;
import ch.bruker.bfb.nodetree.node.hubjac1.HubJac1MeasurementTelegramEventHandlerIfc;
import ch.bruker.jac.JacUtil;
import ch.bruker.jac.config.BisParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.JacBisParameter;
import ch.bruker.jac.config.JacFirmwareUploadParameter;
import ch.bruker.jac.config.JacGuiGroupDefinitions;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.JacWriteMagicParameter;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.PicsParameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.jac.config.SimpleStringParameter;
import ch.bruker.jac.config.SystemInfoParameter;
import ch.bruker.jac.hal.JacHardwareAbstraction;
import ch.bruker.util.BUtil;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;

public final class JacController extends AbstractMainController implements BfbNodeTreeEventHandlerIfc,
	HubJac1MeasurementTelegramEventHandlerIfc {
	/**
	 * Result of comparing the firmware name space with the application BIS; it stays
	 * UNKNOWN_INITIALIZING until startUp has run.
	 */
	public static enum FirmwareMatchesBis {
		OK, MISSMATCH, UNKNOWN_INITIALIZING
	};

	/**
	 * Written only by startUp and read through doFirmwareAndBisMatch, both synchronized on this
	 * controller.
	 */
	private FirmwareMatchesBis firmwareMatchesBis = FirmwareMatchesBis.UNKNOWN_INITIALIZING;
	/**
	 * Counts calls to periodicalCheckPerSecond; with the post-increment, calls 1, 11, 21 and so on
	 * see 0, 10, 20 and refresh the second IP address and CPU temperature.
	 */
	private int periodicalCheckCounter = 0;

	// application controller variables
	private Object mainController;
	/**
	 * Found with getDeclaredMethod, so they must be declared on the named class itself, not
	 * inherited. They stay null without a class name, and a lookup that fails part way leaves the
	 * later ones null while mainController is already set, which is why each call site checks
	 * both.
	 */
	private Method mainControllerStartUp;
	private Method mainControllerShutDown;
	private Method mainControllerPeriodicalCheck;
	private Method mainControllerGetFirmwareNameSpace;
	private Method mainControllerNeedsSecundaryEthernetAdapter;

	private final SimpleStringParameter systemName;
	private final SimpleEnumParameter systemType;
	private final SimpleStringParameter serialNumber;
	private final SimpleStringParameter partNumber;
	private final SimpleStringParameter installedFirmware;
	/**
	 * Static, so the firmware name is shared by all instances and read from the flash path at most
	 * once per JVM.
	 */
	private static String currentFirmwareString = null;
	private final SimpleInt32Parameter installedFirmwareDate;
	private final SimpleStringParameter jacSecondIpAddress;
	private final PicsParameter picsParameter;

	private final BfbHmiDebugHandler bfbHmiDebugHandler;
	private final JacHardwareAbstraction hal;
	/**
	 * Built with this controller, so received measurement telegrams come back through
	 * hubJac1MeasurementTelegramReceived.
	 */
	private final HubJac1MeasurementTelegramEventHandler hubJac1MeasurementTelegramEventHandler = new HubJac1MeasurementTelegramEventHandler(
		this);

	public JacController(Configuration configuration, BfbNodeTreeManagerIfc nodeTreeManager,
		String mainControllerClass) {

		// own initialization
		super(configuration, nodeTreeManager);

		nodeTreeManager.registerListener(this);

		hal = new JacHardwareAbstraction(configuration);

		final JacBisParameter jacBis = new JacBisParameter();
		configuration.addParameter("JAC_BIS", jacBis, "Jac BIS", "");
		final BisParameter appBis = new BisParameter();
		configuration.addParameter("APPLICATION_BIS", appBis, "Application BIS", "");

		partNumber = new SimpleStringParameter("", Parameter.ParameterStorageClass.VOLATILE,
			Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		configuration.addParameter("APPLICATION_PART_NUMBER", partNumber, "Part number ", "");
		serialNumber = new SimpleStringParameter("", Parameter.ParameterStorageClass.VOLATILE,
			Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		configuration.addParameter("APPLICATION_SERIAL_NUMBER", serialNumber, "Serial Number", "");

		// Needs both BIS parameters, so it must be created after them.
		final SimpleInt32Parameter writeMagic = new JacWriteMagicParameter(jacBis, appBis);
		configuration.addParameter("JAC_WRITE_MAGIC", writeMagic, "Magic number", "");

		final ConnectedUsbDevicesParameter connectedDevices = new ConnectedUsbDevicesParameter();
		configuration.addParameter("JAC_NO_USB_DEVICES", connectedDevices);

		systemName = new SimpleStringParameter("Undefined system", Parameter.ParameterStorageClass.NON_VOLATILE,
			Parameter.ParameterAccessLevel.PAR_PUBLIC);
		configuration.addParameter("JAC_SYSTEM_NAME", systemName, "System name", "");

		systemType = new SimpleEnumParameter(-1, -1, 8, new String[] { "undefined", "jac", "pcu", "rs", "bnl",
			"bhnl", "rz", "cf", "levelsensor", "alpha" }, Parameter.ParameterStorageClass.VOLATILE, "",
			Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		configuration.addParameter("JAC_SYSTEM_TYPE", systemType, "System type", "");

		installedFirmware = new SimpleStringParameter("unknown", Parameter.ParameterStorageClass.VOLATILE,
			Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		configuration.addParameter("JAC_FIRMWARE", installedFirmware, "Installed firmware", "");
		// The firmware name is the single file in the current-firmware flash path, or "unknown".
		installedFirmware.setValueAndUpdate(getCurrentFirmwareString());

		installedFirmwareDate = new SimpleInt32Parameter(0, 0, Integer.MAX_VALUE, 1,
			Parameter.ParameterStorageClass.VOLATILE, "", Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		configuration.addParameter("JAC_FIRMWARE_DATE", installedFirmwareDate, "Firmware date", "");
		// Derived from the firmware name: "fw_123.deb" gives 123, while "unknown" gives 0.
		installedFirmwareDate.setValueAndUpdate(getCurrentFirmwareDate(installedFirmware.getValue()));
		installedFirmwareDate.setLogHeaderInfo(JacGuiGroupDefinitions.Sensors.getGroupName(),
			JacGuiGroupDefinitions.Sensors.JAC_FIRMWARE_DATE.ordinal(), Parameter.ParameterLogType.EVENT_LOGGED);

		final JacFirmwareUploadParameter jacFirmwareUploadParameter = new JacFirmwareUploadParameter(appBis);
		configuration.addParameter("JAC_FIRMWARE_UPLOAD", jacFirmwareUploadParameter);

		jacSecondIpAddress = new SimpleStringParameter("", Parameter.ParameterStorageClass.VOLATILE,
			Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		configuration.addParameter("JAC_SECOND_IP_ADDRESS", jacSecondIpAddress, "Second ip address", "");

		picsParameter = new PicsParameter(Parameter.ParameterStorageClass.VOLATILE);
		configuration.addParameter("JAC_CURRENT_PICS", picsParameter, "Pics", "");

		final JacDebugModeParameter debugMode = new JacDebugModeParameter();
		configuration.addParameter("JAC_DEBUG_MODE", debugMode, "Jac debug mode", "");
		// setSystemType runs before createMainController, so if its BIS read fails,
		// getFirmwareNameSpace still sees no application controller and returns JAC, and the type
		// falls back to JAC.
		setSystemType(appBis);
		createMainController(mainControllerClass, configuration, nodeTreeManager);

		bfbHmiDebugHandler = new BfbHmiDebugHandler();
	}

	/**
	 * Takes the type from the application BIS; any exception while reading it falls back to the
	 * JAC type when the firmware name space is JAC, otherwise UNDEFINED. Logging the type name is
	 * guarded separately so a failure there is only printed and does not abort construction.
	 */
	private void setSystemType(BisParameter appBis) {
		try {
			int type = appBis.getBis().typeGroup.getSystemType();
			systemType.setValueAndUpdate(type);
		} catch (Exception e) {
			if (getFirmwareNameSpace().equals(JacUtil.FirmwareNameSpace.JAC)) {
				systemType.setValueAndUpdate(JacPublicDefinitions.SystemType.JAC.value);
			} else {
				systemType.setValueAndUpdate(JacPublicDefinitions.SystemType.UNDEFINED.value);
			}
		}
		try {
			BUtil.printTime("System type: " + (systemType.getValue()) + "; ");
			BUtil.print(JacUtil.getSystemType(systemType.getValue()).name() + "\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The named class needs a public (Configuration, BfbNodeTreeManagerIfc) constructor and exact
	 * parameter types for startUp (Configuration) and periodicalCheckPerSecond
	 * (PeriodicalCheckState). Any Throwable, including a missing method, is printed and yields
	 * false; a null name means operation without an application controller and returns true.
	 */
	private boolean createMainController(String mainControllerClass, Configuration configuration,
		BfbNodeTreeManagerIfc nodeTreeManager) {

		boolean success = true;
		if (mainControllerClass == null) {
			BUtil.println("Operation without main controller");
		} else {
			BUtil.println("Operation with main controller: " + mainControllerClass);
			// create main application controller obj and find methods
			try {
				Class<?> clazz = Class.forName(mainControllerClass);
				Constructor<?> constructor = clazz
					.getConstructor(new Class[] { Configuration.class, BfbNodeTreeManagerIfc.class });
				mainController = constructor.newInstance(configuration, nodeTreeManager);

				mainControllerStartUp = clazz.getDeclaredMethod("startUp", new Class[] { Configuration.class });
				mainControllerNeedsSecundaryEthernetAdapter = clazz.getDeclaredMethod(
					"needsSecundaryEthernetAdapter", new Class[] {});
				mainControllerShutDown = clazz.getDeclaredMethod("shutDown", new Class[] {});
				mainControllerPeriodicalCheck = clazz.getDeclaredMethod("periodicalCheckPerSecond",
					new Class[] { PeriodicalCheck.PeriodicalCheckState.class });
				mainControllerGetFirmwareNameSpace = clazz
					.getDeclaredMethod("getFirmwareNameSpace", new Class[] {});

				success = true;
			} catch (Throwable e) {
				success = false;
				e.printStackTrace();
			}
		}
		return success;
	}

	/**
	 * Synchronized with startUp, shutDown and the periodic check, so node events never interleave
	 * with them. Branches are tested in a fixed order and only the first matching interface is
	 * handled. A JAC1 node gets the measurement telegram handler registered before its automatic
	 * messages start.
	 */
	@Override
	public synchronized void handleNodeTreeEvent(NodeTreeEvent event, GenericNodeIfc node) {
		switch (event) {
			case EVENT_NODE_ADDED:
				if (node instanceof SpecificJac0NodeIfc) {
					hal.jac0Added((SpecificJac0NodeIfc) node);
				} else if (node instanceof SpecificJac1NodeIfc) {
					((SpecificBfbSensorNodeIfc) node)
						.registerInputStateEventHandler(hubJac1MeasurementTelegramEventHandler);
					((SpecificJac1NodeIfc) node).startAutomaticMessages();
				} else if (node instanceof SpecificBfbHmiNodeIfc) {
					bfbHmiDebugHandler.registerNodeIfc((SpecificBfbHmiNodeIfc) node);

				} else if (node instanceof SpecificHubNodeIfc) {
					// Hub nodes are split by device type: 22 goes to the hub0 handling, 23 to the
					// hub1 handling; any other hub type is ignored, on add and on remove alike.
					int type = node.getDeviceTypeInt();
					if (type == 22) {
						hal.jacHub0Added((SpecificHubNodeIfc) node);

					} else if (type == 23) {
						hal.jacHub1Added((SpecificHubNodeIfc) node);
					}

				} else if (node instanceof NotImplementedSpecificNode) {
					hal.jacUnknownNodeAdded(node);

				}
				break;
			case EVENT_NODE_REMOVED:
				if (node instanceof SpecificJac0NodeIfc) {
					hal.jac0Removed((SpecificJac0NodeIfc) node);
				} else if (node instanceof SpecificJac1NodeIfc) {
				} else if (node instanceof SpecificBfbHmiNodeIfc) {
					// Registers null in place of the removed HMI node.
					bfbHmiDebugHandler.registerNodeIfc(null);
				} else if (node instanceof SpecificHubNodeIfc) {
					int type = node.getDeviceTypeInt();
					if (type == 22) {
						hal.jacHub0Removed((SpecificHubNodeIfc) node);

					} else if (type == 23) {
						hal.jacHub1Removed((SpecificHubNodeIfc) node);
					}
				} else if (node instanceof NotImplementedSpecificNode) {
					hal.jacUnknownNodeRemoved(node);
				}
				break;
			default:
				// Only add and remove events are handled; any other event is just logged.
				BUtil.println("JacController.handleEvent(): unknown event: " + event.name());
		}
	}

	/**
	 * Records OK or MISSMATCH by comparing the firmware name space (the application controller's,
	 * if present) with the one in the application BIS, then copies system type, serial number and
	 * part number from the BIS and builds the system info default text. If reading the BIS throws,
	 * JAC firmware counts as matching; otherwise the status is not set here and the text reports a
	 * configuration error. The application controller's startUp runs last in every case.
	 */
	@Override
	public synchronized void startUp(Configuration configuration) {
		final SystemInfoParameter sysInfo = (SystemInfoParameter) configuration.getParameter("JAC_SYSTEM_INFO");
		try {
			final BisParameter appBisParameter = (BisParameter) configuration.getParameter("APPLICATION_BIS");
			String bisNameSpace = appBisParameter.getBis().typeGroup.getNameSpcae();
			JacUtil.FirmwareNameSpace nameSpace = getFirmwareNameSpace();

			if (nameSpace.value.equals(bisNameSpace)) {
				firmwareMatchesBis = FirmwareMatchesBis.OK;
				BUtil.println("Firmware matches application bis: " + bisNameSpace);
			} else {
				BUtil.println("Missmatch: Firmware: " + nameSpace.value + ", application bis: " + bisNameSpace);
				firmwareMatchesBis = FirmwareMatchesBis.MISSMATCH;
			}

			int type = appBisParameter.getBis().typeGroup.getSystemType();
			systemType.setValueAndUpdate(type);
			String ecl = appBisParameter.getBis().productionGroup.getECL();
			String sNumber = appBisParameter.getBis().productionGroup.getSerialNumber();
			serialNumber.setValueAndUpdate(sNumber);
			String prodId = appBisParameter.getBis().productionGroup.getProductID();
			partNumber.setValueAndUpdate(prodId);

			// With a match the text has four lines; on a mismatch a fifth line names the loaded
			// firmware name space.
			final String systemInfoString = "System: " + prodId + " "
				+ appBisParameter.getBis().nameGroup.getName() + "\nECL: " + ecl + "\nSerial number: " + sNumber
				+ "\nFirmware: " + installedFirmware.getValue()
				+ (firmwareMatchesBis == FirmwareMatchesBis.OK ? "" : "\nWrong jac firmware loaded: "
					+ nameSpace.value);
			sysInfo.setDefaultValue(systemInfoString);
		} catch (Exception e) {
			if (getFirmwareNameSpace().equals(JacUtil.FirmwareNameSpace.JAC)) {
				firmwareMatchesBis = FirmwareMatchesBis.OK;
				BUtil.println("Firmware matches jac bis: jac");

				final String systemInfoString = "System: JAC" + "\nFirmware: " + installedFirmware.getValue();
				sysInfo.setDefaultValue(systemInfoString);
			} else {
				final String systemInfoString = "System: Configuration error, no valid application BIS found."
					+ "\nFirmware: " + installedFirmware.getValue();
				sysInfo.setDefaultValue(systemInfoString);
			}
		}
		// Exceptions from the application controller are printed and swallowed so startup
		// continues.
		if (mainController != null && mainControllerStartUp != null) {
			try {
				Object[] arr = new Object[] { configuration };
				mainControllerStartUp.invoke(mainController, arr);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	public synchronized FirmwareMatchesBis doFirmwareAndBisMatch() {
		return firmwareMatchesBis;
	}

	@Override
	public synchronized void shutDown() {
		if (mainController != null && mainControllerShutDown != null) {
			BUtil.println("shutting down main controller");
			try {
				// A null argument array is accepted by Method.invoke for a method without
				// parameters.
				mainControllerShutDown.invoke(mainController, null);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		} else {
			BUtil.println("No application controller to shut down");
		}
	}

	/**
	 * Not synchronized; each telegram is forwarded to the hardware abstraction on the caller's
	 * thread.
	 */
	@Override
	public void hubJac1MeasurementTelegramReceived(HubJac1MeasurementTelegram telegram) {
		hal.hubJac1MeasurementTelegramReceived(telegram);
	}

	/**
	 * Below 16.5 V on the super capacitor (not checked on Windows) the local answer is
	 * SAVE_TO_NONVOLATILE_MEMORY, and the message is printed only while the state is still OK. At
	 * 16.5 V or more the local answer is CHECK_OK; above 17.5 V a message is printed only when the
	 * state is SAVED_PARAMS. Any non-OK answer from the application controller replaces the local
	 * one, so low voltage plus an application answer other than CHECK_OK returns the application's
	 * answer.
	 */
	@Override
	public synchronized PeriodicalCheck.PeriodicalCheckResponse periodicalCheckPerSecond(
		PeriodicalCheck.PeriodicalCheckState currentState) {
		PeriodicalCheck.PeriodicalCheckResponse response = PeriodicalCheck.PeriodicalCheckResponse.CHECK_OK;
		if (periodicalCheckCounter++ % 10 == 0) {
			updateSecondIpAddress();
			hal.updateCpuTemperature();
		}

		// check super capacitor voltage
		if (!BUtil.isWindows) {

			if (hal.getSuperCapVoltage() < 16.5) {
				if (currentState == PeriodicalCheck.PeriodicalCheckState.OK) {
					BUtil.println("JacController.periodicalCheckPerSecond(): super cap voltage < 17V");
				}
				response = PeriodicalCheck.PeriodicalCheckResponse.SAVE_TO_NONVOLATILE_MEMORY;
			} else if (hal.getSuperCapVoltage() > 17.5) {
				if (currentState == PeriodicalCheck.PeriodicalCheckState.SAVED_PARAMS) {
					BUtil.println("JacController.periodicalCheckPerSecond(): super cap voltage > 17V");
				}
			}
		}

		PeriodicalCheck.PeriodicalCheckResponse response2 = PeriodicalCheck.PeriodicalCheckResponse.CHECK_OK;
		if (mainController != null && mainControllerPeriodicalCheck != null) {
			try {
				Object[] args = new Object[] { currentState };
				response2 = (PeriodicalCheck.PeriodicalCheckResponse) mainControllerPeriodicalCheck.invoke(
					mainController, args);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		if (response2 != PeriodicalCheck.PeriodicalCheckResponse.CHECK_OK) {
			response = response2;
		}

		return response;
	}

	/**
	 * Reports the host address of eth1 only when the application controller asks for a secondary
	 * adapter. A missing or down interface, no address, or any exception leaves "no ethernet
	 * connection".
	 */
	private void updateSecondIpAddress() {
		String s;
		if (needsSecundaryEthernetAdapter()) {
			s = "no ethernet connection";
			try {
				NetworkInterface ifc = NetworkInterface.getByName("eth1");
				if (ifc != null && ifc.isUp()) {
					InetAddress eth1Address = BUtil.getAddressToInterface("eth1");
					if (eth1Address != null) {
						s = eth1Address.getHostAddress();
					}
				}
			} catch (Exception e) {
			}
		} else {
			s = "not available";
		}
		// The initial value is "", so the first call always writes; after that the parameter is
		// written only when the text changes.
		if (!jacSecondIpAddress.getValue().equals(s)) {
			jacSecondIpAddress.setValue(s);
		}
	}

	/**
	 * JAC is the default without an application controller, when its method is missing, or when
	 * the call throws.
	 */
	@Override
	public JacUtil.FirmwareNameSpace getFirmwareNameSpace() {
		JacUtil.FirmwareNameSpace nameSpace = JacUtil.FirmwareNameSpace.JAC;
		if (mainController != null && mainControllerGetFirmwareNameSpace != null) {
			try {
				nameSpace = (JacUtil.FirmwareNameSpace) mainControllerGetFirmwareNameSpace.invoke(mainController,
					null);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		return nameSpace;
	}

	/**
	 * The cache is set to "unknown" before the directory is read, so a failure is cached too. With
	 * several files the first entry returned by File.list is used, and File.list does not
	 * guarantee any order.
	 */
	private String getCurrentFirmwareString() {

		if (currentFirmwareString == null) {
			// get current firmware name
			currentFirmwareString = "unknown";
			try {
				File dir = new File(JacUtil.JAC_CURRENT_FIRMWARE_FLASH_PATH);
				String[] files = dir.list();
				if (files != null && files.length > 0) {
					if (files.length > 1) {
						BUtil.println("JacController.getCurrentFirmwareString(): Error: more than one file " + "in "
							+ "current firmware path.");
					}
					currentFirmwareString = files[0];
				} else {
					BUtil.println("JacController.getCurrentFirmwareString(): Error: no file in "
						+ "current firmware path.");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return currentFirmwareString;
	}

	/**
	 * Takes the part after the first underscore up to the next one, then the part before its first
	 * dot: "fw_123.deb" becomes "123.deb" and then 123. A name without an underscore, or a
	 * non-numeric part, prints the exception and yields 0.
	 */
	private int getCurrentFirmwareDate(String currentfirmwareString) {
		int currentFirmwareDate = 0;
		try {
			String datePossiblyPointDeb = currentfirmwareString.split("_")[1];
			currentFirmwareDate = Integer.parseInt(datePossiblyPointDeb.split("\\.")[0]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return currentFirmwareDate;
	}

	/**
	 * False unless the application controller returns true; a failed call, or a null result that
	 * fails to unbox, also yields false.
	 */
	@Override
	public boolean needsSecundaryEthernetAdapter() {
		boolean needed = false;
		if (mainController != null && mainControllerNeedsSecundaryEthernetAdapter != null) {
			try {
				needed = (Boolean) mainControllerNeedsSecundaryEthernetAdapter.invoke(mainController,
					null);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
		return needed;
	}
}
