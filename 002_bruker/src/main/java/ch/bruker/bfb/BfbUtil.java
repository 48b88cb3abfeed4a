package ch.bruker.bfb;

import ch.bruker.serial.SerialBaudRate;
import java.io.Serializable;

/**
 * Protocol limits, baudrate table and device type names shared by the BFB code.
 */
public class BfbUtil
{
	/**********************************************************************************************************************************************
	 * dependent constants
	 */

	/**
	 * set to true to enable stopping debug loops
	 */
	public static boolean stopDegugLoops = false;

	/**********************************************************************************************************************************************
	 * Bfb protocol limits
	 */

	/**
	 * for VTR:
	 * maximum number of hub layers in the hub-tree
	 */
	public static final int BFB_TREE_MAXIMUM_HUB_LAYERS = 3;

	/**
	 * for VTR:
	 * hubs can have maximum 4 children
	 */
	public static final int BFB_HUB_MAXIMUM_CHILDREN = 4;

	/**
	 * for VTR:
	 * minimum uplink buffer of a hub is 256 bytes
	 */
	public static final int BFB_HUB_MINIMUM_UPLINK_BUFFER_SIZE = 256;

	/**
	 * the time to wait between a comport-disconnect and a comport-reconnect during a reenable of a port. (in [ms])
	 */
	public static final int BFB_PORT_REENABLE_WAITTIME_MS = 500;

	/**
	 * the time to wait between a comport-disconnect and a comport-reconnect during a reset of a port. (in [ms])
	 */
	public static final int BFB_PORT_RESET_WAITTIME_MS = 1500;

	/**
	 * the time to wait after a new child was added to a port. (in [ms])
	 */
	public static final int BFB_PORT_CHILD_ADDED_WAITTIME_MS = 1000;

	/**
	 * the time to wait after a new baudrate was sent down to the devices and selected on the host-system. (in [ms])
	 */
	public static final int BFB_BAUDRATE_CHANGE_WAITTIME_MS = 100;

	/**********************************************************************************************************************************************
	 * Bfb message limits
	 */

	/**
	 * maximum number of bytes of a message frame, including the first length byte and the last checksum byte
	 */
	public static final int BFB_MAX_MSGLENGTH = 256;

	/**
	 * maximum number of bytes of a message, including the message id
	 */
	public static final int BFB_MAX_DATA_LENGTH = BFB_MAX_MSGLENGTH - 3;

	/**
	 * maximum number of bytes of a BIS data block
	 */
	public static final int BFB_MAX_BIS_BLOCK_LENGTH = BFB_MAX_MSGLENGTH - 5;

	/**
	 * maximum number of bytes of a block of a firmware image, including crc
	 */
	public static final int BFB_MAX_FW_BLOCK_LENGTH = BFB_MAX_MSGLENGTH - 5;

	/**********************************************************************************************************************************************
	 * Bfb comport baudrates
	 */

	/**
	 * the default baudrate used by BFB devices on wake up. (9600)
	 */
	public static final BfbBaudRate BFB_BAUDRATE_WAKEUP = BfbBaudRate.BFB_BAUDRATE_9600;

	/**
	 * the default baudrate used to enable low emi mode. (2400) 
	 */
	public static final BfbBaudRate BFB_BAUDRATE_LOW_EMI = BfbBaudRate.BFB_BAUDRATE_2400;

	/**
	 * the maximum baudrate. (921600) 
	 */
	public static final BfbBaudRate BFB_BAUDRATE_MAXIMUM = BfbBaudRate.BFB_BAUDRATE_921600;

	/**
	 * the default time to wait before the watchdog resets the device. (5800 [ms])
	 */
	public static final int BFB_FIRST_NODE_WATCHDOG_TIME_DEFAULT = 5800;

	/**
	 * the minimum time to wait before the watchdog resets the device. (3000 [ms])
	 */
	public static final int BFB_FIRST_NODE_WATCHDOG_TIME_MINIMUM = 3000;

	/**
	 * the maximum time to wait before the watchdog resets the device. (25500 [ms])
	 */
	public static final int BFB_FIRST_NODE_WATCHDOG_TIME_MAXIMUM = 25500;

	/**
	 * the default time to wait after the first node reported its presence and sending it the reenable command. (1500 [ms])
	 */
	public static final int BFB_FIRST_NODE_RESET_TIME_DEFAULT = 1500;

	/**
	 * the default time to wait after disconnecting the comport and sending down the reenable command and before reconnecting the comport. (1000 [ms])
	 */
	public static final int BFB_FIRST_NODE_REOPEN_COM_TIME_DEFAULT = 1000;

	/**
	 * default queue timeout before a new message overwrites another message on the hub sending queue (in ms)
	 */
	public static final int BFB_HUB_QUEUE_MESSAGE_SEND_TIMEOUT_MS_DEFAULT = 1;

	/**
	 * the maximum time for flushing the receivebuffer after a timeout in miliseconds
	 */
	public static final long BFB_RECEIVER_FLUSH_TIME_MAXIMUM = 5000;

	/**
	 * The cache-size of errors in the hub
	 */
	public static final long BFB_FIX_NODE_ERROR_CACHE_SIZE = 10L;

	/**
	 * The time window for an error to be counted to start the fix-node reset procedure
	 */
	public static final long BFB_FIX_NODE_ERROR_TIME = 60000;

	/**
	 * The number of errors to trigger the fix-node reset procedure
	 */
	public static final long BFB_FIX_NODE_ERROR_COUNT = 5;

	/**********************************************************************************************************************************************
	 * implementation helpers
	 */

	/**
	 * All possible bfb baudrates, ordered by their protocol value
	 */
	public static enum BfbBaudRate implements Serializable, SerialBaudRate
	{
		/**
		 * The ordinal of each constant is the value sent in the protocol, and the constants ascend
		 * by baud. Inserting or reordering them changes the wire values and breaks the ordinal
		 * comparisons below.
		 */
		BFB_BAUDRATE_300    ( 300),
		BFB_BAUDRATE_450    ( 450),
		BFB_BAUDRATE_600    ( 600),
		BFB_BAUDRATE_900    ( 900),
		BFB_BAUDRATE_1200   (1200),
		BFB_BAUDRATE_1800   (1800),
		BFB_BAUDRATE_2400   (2400),
		BFB_BAUDRATE_3600   (3600),
		BFB_BAUDRATE_4800   (4800),
		BFB_BAUDRATE_7200   (7200),
		BFB_BAUDRATE_9600   (9600),
		BFB_BAUDRATE_14400 (14400),
		BFB_BAUDRATE_19200 (19200),
		BFB_BAUDRATE_28800 (28800),
		BFB_BAUDRATE_38400 (38400),
		BFB_BAUDRATE_57600 (57600),
		BFB_BAUDRATE_76800 (76800),
		BFB_BAUDRATE_115200(115200),
		BFB_BAUDRATE_153600(153600),
		BFB_BAUDRATE_230400(230400),
		BFB_BAUDRATE_307200(307200),
		BFB_BAUDRATE_460800(460800),
		BFB_BAUDRATE_614400(614400),
		BFB_BAUDRATE_921600(921600);

		// instance inner variables
		private int baud;

		/**
		 * Create a new baudrate from its actual baudrate value 
		 * @param baud the actual baudrate value 
		 */
		BfbBaudRate(int baud)
		{
			this.baud = baud;
		}

		/**
		 * @return The baudrate transformed to its baud value
		 */
		public final int getBaudValue()
		{
			return this.baud;
		}

		/**
		 * @return The ordinal value of the baudrate. (this is what is defined in the bfb protocol)
		 */
		public final int getBfbValue()
		{
			// The value is the position in the enum, for example 300 gives 0, 9600 gives 10 and
			// 921600 gives 23.
			return this.ordinal();
		}
	};

	/**
	 * global array of all values of BfbBaudRate
	 */
	public final static BfbBaudRate[] bfbBaudRates = BfbBaudRate.values();

	/**
	 * Get baudrate by its bfb protocol byte value
	 * @param ordinal the ordinal of the looked-up baudrate
	 * @return the baudrate 
	 */
	public static BfbBaudRate getBfbBaudrate(int ordinal)
	{
		// There is no range check, so a byte outside 0..23 throws ArrayIndexOutOfBoundsException.
		return BfbUtil.bfbBaudRates[ordinal];
	}

	/**
	 * @param baud1
	 * @param baud2
	 * @return the minimum baudrate
	 */
	public static BfbBaudRate getMinimumBaudRate(BfbBaudRate baud1, BfbBaudRate baud2)
	{
		// Comparing ordinals works only because the constants ascend by baud. Equal rates return
		// baud2, and a null argument throws NullPointerException.
		return (baud1.ordinal() < baud2.ordinal()? baud1 : baud2);
	}

	/**
	 * An easy way to calculate the maximum possible downlink baudrate for >1 children-hubs.
	 * The maximum possible baudrate is the highest baudrate not above
	 * (uplinkBaudRate / numberOfChildPorts)
	 * 
	 * @param uplinkBaudRate the baudrate on the uplink of the hub
	 * @param numberOfChildPorts the number of ports of the hub where a downlink baudrate has to be determined
	 * @return the maximum possible downlink baudrate for the given specifications
	 */
	public static BfbBaudRate getMaxDownLinkBaudRate(BfbBaudRate uplinkBaudRate, int numberOfChildPorts)
	{
		// Integer division truncates the share per port. For example 921600 / 4 gives 230400,
		// which matches exactly, and 115200 / 3 gives 38400. A port count of 0 throws
		// ArithmeticException.
		int bestMatchBaud, currentBaudRate;

		// calculate baudrate
		bestMatchBaud = uplinkBaudRate.getBaudValue() / numberOfChildPorts;

		// check which baudrate suits best to this
		for(int i=BfbUtil.bfbBaudRates.length-1; i>=0; i--)
		{
			currentBaudRate = BfbUtil.bfbBaudRates[i].getBaudValue();

			// The scan runs from the fastest rate down, so the first rate at or below the share is
			// the highest one that fits.
			if(currentBaudRate <= bestMatchBaud)
			{
				return BfbUtil.bfbBaudRates[i];
			}
		}

		// This is reached only when the share is below 300, for example 300 / 4 = 75. The slowest
		// rate is then returned even though it exceeds the share.
		return BfbUtil.bfbBaudRates[0];
	}

	/**********************************************************************************************************************************************
	 * Class definitions
	 **********************************************************************************************************************************************/

	/**
	 * The device Type
	 */
	public static class BfbDeviceType implements Serializable
	{
		/** long serial version  */
		private static final long serialVersionUID = -33467690513828341L;

		/**
		 * These are the protocol device type codes. Any code not listed here is still accepted by
		 * the constructor.
		 */
		public final static int 
		BFB_DEVICE_TYPE_UNKNOWN			=  0,
		BFB_DEVICE_TYPE_VTA_TC_T		=  1,
		BFB_DEVICE_TYPE_VTA_TC_2T		=  2,
		BFB_DEVICE_TYPE_VTA_TC_E		=  3,
		BFB_DEVICE_TYPE_VTA_CRP			=  4,
		BFB_DEVICE_TYPE_VTA_BTO			=  5,
		BFB_DEVICE_TYPE_VTA_BCU			=  6,
		BFB_DEVICE_TYPE_VTA_LN2			=  7,
		BFB_DEVICE_TYPE_VTA_BVTB		=  8,
		BFB_DEVICE_TYPE_VTA_AUX_2T		=  9,
		BFB_DEVICE_TYPE_VTA_AUX_2P		= 10,
		BFB_DEVICE_TYPE_VTA_AUX_2K		= 11,
		BFB_DEVICE_TYPE_BSCU			= 12,
		BFB_DEVICE_TYPE_BSCU_X			= 13,
		BFB_DEVICE_TYPE_VTA_TC_2E		= 14,
		BFB_DEVICE_TYPE_VTA_FLOW_NMR	= 15,
		BFB_DEVICE_TYPE_SENS_N2_LEVEL	= 16,
		BFB_DEVICE_TYPE_MAG_RS			= 17,
		BFB_DEVICE_TYPE_BTO_D			= 18,
		BFB_DEVICE_TYPE_OPTX			= 19,
		BFB_DEVICE_TYPE_PCUIO			= 20,
		BFB_DEVICE_TYPE_BFB_HMI			= 21,
		BFB_DEVICE_TYPE_JAC0			= 22,
		BFB_DEVICE_TYPE_JAC1			= 23,
		BFB_DEVICE_TYPE_CMU_IO			= 24,
		BFB_DEVICE_TYPE_CMU_CCA			= 25,
		BFB_DEVICE_TYPE_CMU_CCA2		= 26;

		/**
		 * The code is stored unchecked, so any int is possible.
		 */
		public final int type;

		public BfbDeviceType(int type)
		{
			this.type = type;
		}

		@Override
		public String toString()
		{
			switch(this.type)
			{
			// The default falls through to the unknown case, so unlisted codes print as "unknown"
			// instead of failing.
			default:
			case BfbDeviceType.BFB_DEVICE_TYPE_UNKNOWN        :	return "unknown";

			case BfbDeviceType.BFB_DEVICE_TYPE_VTA_TC_T       : return "vta tc-t";
			case BfbDeviceType.BFB_DEVICE_TYPE_VTA_TC_2T      : return "vta tc-2t";
			case BfbDeviceType.BFB_DEVICE_TYPE_VTA_TC_E       : return "vta tc-e";
			case BfbDeviceType.BFB_DEVICE_TYPE_VTA_CRP        : return "vta crp";
			case BfbDeviceType.BFB_DEVICE_TYPE_VTA_BTO        : return "vta bto";
			case BfbDeviceType.BFB_DEVICE_TYPE_VTA_BCU        : return "vta bcu";
			case BfbDeviceType.BFB_DEVICE_TYPE_VTA_LN2        : return "vta ln2";
			case BfbDeviceType.BFB_DEVICE_TYPE_VTA_BVTB       : return "vta bvtb";
			case BfbDeviceType.BFB_DEVICE_TYPE_VTA_AUX_2T     : return "vta aux-2t";
			case BfbDeviceType.BFB_DEVICE_TYPE_VTA_AUX_2P     : return "vta aux-2p";
			case BfbDeviceType.BFB_DEVICE_TYPE_VTA_AUX_2K     : return "vta aux-2k";
			case BfbDeviceType.BFB_DEVICE_TYPE_BSCU           : return "vta bscu";
			case BfbDeviceType.BFB_DEVICE_TYPE_BSCU_X         : return "vta bscu-x";
			case BfbDeviceType.BFB_DEVICE_TYPE_VTA_TC_2E      : return "vta tc-2e";
			case BfbDeviceType.BFB_DEVICE_TYPE_VTA_FLOW_NMR   : return "vta flow nmr";
			case BfbDeviceType.BFB_DEVICE_TYPE_SENS_N2_LEVEL  : return "sens n2 level";
			case BfbDeviceType.BFB_DEVICE_TYPE_MAG_RS         : return "vta mag rs";
			case BfbDeviceType.BFB_DEVICE_TYPE_BTO_D          : return "vta bto-d";
			case BfbDeviceType.BFB_DEVICE_TYPE_OPTX           : return "vta optx";
			case BfbDeviceType.BFB_DEVICE_TYPE_PCUIO          : return "pcu io";
			case BfbDeviceType.BFB_DEVICE_TYPE_BFB_HMI        : return "bfb hmi";
			case BfbDeviceType.BFB_DEVICE_TYPE_JAC0           : return "jacusb";
			case BfbDeviceType.BFB_DEVICE_TYPE_JAC1           : return "jachub";
			case BfbDeviceType.BFB_DEVICE_TYPE_CMU_IO         : return "cmu io";
			case BfbDeviceType.BFB_DEVICE_TYPE_CMU_CCA        : return "cmu cca";
			case BfbDeviceType.BFB_DEVICE_TYPE_CMU_CCA2       : return "cmu cca2";
			}
		}
	};

}
