package ch.bruker.jac;

/** Definitions for network access through the HTTP proxies.
 */
public class NetworkUtil {

	/**
	 * Defines all relevant Firmware the IP and the name space.
	 * The namespace is used for the HTTP proxies and is part of the HTTP Header.
	 * The proxy forwards the HTTP header to the selected device.
	 */
	public static enum HttpProxyDevice {
		/**
		 * proxyIdentifier is taken from FirmwareNameSpace.value so both enums stay in sync.
		 * Several devices share one HttpProxyIp, e.g. PCU, CU5 and RETROFIT_CU all use
		 * COOLING_DEVICE, so only the proxyIdentifier selects the device behind a shared address.
		 */
		JAC("JAC Jaca Controller", JacUtil.FirmwareNameSpace.JAC.value, HttpProxyIp.JAC),
		PCU("Prodigy Pump Module", JacUtil.FirmwareNameSpace.PCU.value, HttpProxyIp.COOLING_DEVICE),
		CMU_RS("CMU RS", JacUtil.FirmwareNameSpace.CMU_RS.value, HttpProxyIp.CMU),
		CMU_BNL("CMU BNL", JacUtil.FirmwareNameSpace.CMU_BNL.value, HttpProxyIp.CMU),
		CMU_BHNL("CMU BHNL", JacUtil.FirmwareNameSpace.CMU_BHNL.value, HttpProxyIp.CMU),
		CMU_RZ("CMU RR", JacUtil.FirmwareNameSpace.CMU_RZ.value, HttpProxyIp.CMU),		
		CMU_CF("CMU CF", JacUtil.FirmwareNameSpace.CMU_CF.value, HttpProxyIp.CMU_SECONDARY_MAGNET),			
		LEVEL_SENSOR("He Level Sensor", JacUtil.FirmwareNameSpace.LEVEL_SENSOR.value, HttpProxyIp.HE_LEVELSENS),
		ALPHA_POLARIZER("Alpha Polarizer", JacUtil.FirmwareNameSpace.ALPHA_POLARIZER.value, HttpProxyIp.ALPHA),
		CU5("Cooling Unit 5", JacUtil.FirmwareNameSpace.CU5.value, HttpProxyIp.COOLING_DEVICE),		
		RETROFIT_CU("Retrofit CU", JacUtil.FirmwareNameSpace.RETROFIT_CU.value, HttpProxyIp.COOLING_DEVICE),
		RETROFIT_BMPC("Retrofit BMPC", JacUtil.FirmwareNameSpace.RETROFIT_BMPC.value, HttpProxyIp.MMS),
		MMS_BMU_50_USR("BMU 5.0 US-R", JacUtil.FirmwareNameSpace.MMS_BMU_50_USR.value, HttpProxyIp.MMS),
		MMS_BMU_51_US_R("BMU 5.1 US/R", JacUtil.FirmwareNameSpace.MMS_BMU_51_US_R.value, HttpProxyIp.MMS),
		MMS_BMU_52_US("BMU 5.2 US", JacUtil.FirmwareNameSpace.MMS_BMU_52_US.value, HttpProxyIp.MMS),
		MMS_BMU_53_CF("BMU 5.3 CF", JacUtil.FirmwareNameSpace.MMS_BMU_53_CF.value, HttpProxyIp.MMS),
		MMS_BMPC_3_21T_FTMS("BMPC III 21T FTMS", JacUtil.FirmwareNameSpace.MMS_BMPC_3_21T_FTMS.value, HttpProxyIp.MMS),
		MMS_BMPC_3("BMPC III", JacUtil.FirmwareNameSpace.MMS_BMPC_3.value, HttpProxyIp.MMS),
		MMS_BMPC_3_AEON("BMPC III AEON", JacUtil.FirmwareNameSpace.MMS_BMPC_3_AEON.value, HttpProxyIp.MMS),
		CRP_MAS_LIFT("CRP MAS LIFT", JacUtil.FirmwareNameSpace.CRP_MAS_LIFT.value, HttpProxyIp.CRP_MAS_LIFT),
		CFPU("CF Pump Unit", JacUtil.FirmwareNameSpace.CFPU.value, HttpProxyIp.CFPU),
		/**
		 * These four devices have no FirmwareNameSpace entry, so their identifiers are literals
		 * here and must be kept in the same lower-case, dash-separated form by hand.
		 */
		MMS_MODEM("MMS Modem", "mms-modem", HttpProxyIp.MMS_MODEM),
		MMS_UPS("MMS UPS", "mms-ups", HttpProxyIp.MMS_UPS),
		MAGNET_PS("Magenet Power Supply", "magnet-ps", HttpProxyIp.MAGNET_PS),
		MMS_DISPLAY_PC("MMS Display PC", "mms-display-pc", HttpProxyIp.MMS_DISPLAY_PC);
		
		/** display Name, such as "CMU RS".
		 */
		public final String name;
		/** namespace is used for the HTTP proxies and is part of the HTTP Header.
		 * The proxy forwards the HTTP header to the selected device.
		 * The namespace is usually similar to the device name but lower case and with '-' instead
		 * of space between words.
		 */
		public final String proxyIdentifier;
		/** IP Address of the targeted device that communicates via HTTP Proxy.
		 */
		public final HttpProxyIp deviceIp;
		
		/**
		 * The field name holds the display text, e.g. "CMU RS". It differs from Enum.name(), which
		 * still returns the constant name "CMU_RS".
		 */
		private HttpProxyDevice(String name, String proxyIdentifier, HttpProxyIp deviceIp) {
			this.name = name;
			this.proxyIdentifier = proxyIdentifier;
			this.deviceIp = deviceIp;
		}
	}
	
	/**
	 * Defines the IP address of all Firmware that are accessed through the HTTP proxy.
	 */
	public static enum HttpProxyIp {
		/**
		 * Each constant has its own address, all in 10.236.99.x. They are plain strings and are
		 * not parsed or checked here.
		 */
		JAC("10.236.99.77"),
		COOLING_DEVICE("10.236.99.56"),
		CMU("10.236.99.57"),
		HE_LEVELSENS("10.236.99.59"),
		ALPHA("10.236.99.60"),
		CMU_SECONDARY_MAGNET("10.236.99.61"),
		MMS("10.236.99.62"),
		CRP_MAS_LIFT("10.236.99.63"),
		CFPU("10.236.99.64"),
		MMS_MODEM("10.236.99.2"),
		MMS_UPS("10.236.99.3"),
		MAGNET_PS("10.236.99.4"),
		MMS_DISPLAY_PC("10.236.99.5");


		/** Proxy IP Address for one of the software that communicates via HTTP Proxy. */
		public final String address;

		private HttpProxyIp(String proxyAddress) {
			this.address = proxyAddress;
		}

	}
	
	
}
