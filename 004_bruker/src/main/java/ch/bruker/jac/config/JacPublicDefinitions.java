/*
 * Defines the shared vocabulary for configuration data: string keys for named settings and status
 * values, plus enums for result codes, user levels, e-mail test commands and results, e-mail
 * encryption, system types, multi-part tags and log levels. Most enums pair each constant with an
 * explicit int code, and UserLevel alone offers a lookup from a code back to a constant.
 * ConfigurationError pairs each result code with a readable message instead of a number.
 * Everything here is static and immutable apart from the non-final value fields of SystemType and
 * LogLevel, so the types carry no shared runtime state and need no call order.
 */
package ch.bruker.jac.config;

public interface JacPublicDefinitions {
	// Interface version:
	public static final String JAC_DEF_INTERFACE_VERSION = "0.0.0";

	/**
	 * Except for ERROR_MESSAGE_BOX_1_DELIMITER, each string constant here holds exactly its own
	 * name as its value, so a key reads the same in code and as text.
	 */
	public static final String ERROR = "ERROR";
	public static final String ERROR_MESSAGE_BOX_1 = "ERROR_MESSAGE_BOX_1";
	/**
	 * The only constant whose value is not its own name; if passed to String.split it still
	 * matches literally, because none of '#', ';' or '!' is a regular-expression metacharacter.
	 */
	public static final String ERROR_MESSAGE_BOX_1_DELIMITER = "#;!";
	public static final String ERROR_MESSAGE_BOX_2 = "ERROR_MESSAGE_BOX_2";
	public static final String ERROR_MESSAGE_BOX_3 = "ERROR_MESSAGE_BOX_3";
	public static final String ERROR_MESSAGE_BOX_4 = "ERROR_MESSAGE_BOX_4";
	public static final String HARDWARE_TIME = "HARDWARE_TIME";
	public static final String REAL_TIME_GMT = "REAL_TIME_GMT";
	public static final String TIME_ZONE = "TIME_ZONE";
	public static final String MANUAL_TIME_ZONE = "MANUAL_TIME_ZONE";
	public static final String JAC_EMAIL_SENDER_ADDRESS = "JAC_EMAIL_SENDER_ADDRESS";
	public static final String JAC_EMAIL_OUTGOING_SERVER = "JAC_EMAIL_OUTGOING_SERVER";
	public static final String JAC_EMAIL_PORT_NUMBER = "JAC_EMAIL_PORT_NUMBER";
	public static final String JAC_EMAIL_ACCOUNT_USER_NAME = "JAC_EMAIL_ACCOUNT_USER_NAME";
	public static final String JAC_EMAIL_ACCOUNT_USER_PASSWORD = "JAC_EMAIL_ACCOUNT_USER_PASSWORD";
	public static final String JAC_EMAIL_AUTHENTICATION = "JAC_EMAIL_AUTHENTICATION";
	/**
	 * Marked deprecated next to separate command and result keys, so the compiler warns at every
	 * use of this one.
	 */
	@Deprecated
	public static final String JAC_EMAIL_TEST= "JAC_EMAIL_TEST";
	public static final String JAC_EMAIL_TEST_CMD= "JAC_EMAIL_TEST_CMD";
	public static final String JAC_EMAIL_TEST_RESULT= "JAC_EMAIL_TEST_RESULT";

	public static final String JAC_SYSTEM_NAME = "JAC_SYSTEM_NAME";
	public static final String JAC_EMAIL_ADDRESSES = "JAC_EMAIL_ADDRESSES";
	public static final String JAC_MICS_GMT_TIME = "JAC_MICS_GMT_TIME";
	public static final String JAC_SYSTEM_TYPE = "JAC_SYSTEM_TYPE";
	public static final String JAC_FIRMWARE = "JAC_FIRMWARE";
	public static final String JAC_FIRMWARE_DATE = "JAC_FIRMWARE_DATE";
	public static final String JAC_FIRMWARE_UPLOAD = "JAC_FIRMWARE_UPLOAD";
	public static final String JAC_PRIMARY_IP_ADDRESS = "JAC_PRIMARY_IP_ADDRESS";
	public static final String JAC_SECOND_IP_ADDRESS = "JAC_SECOND_IP_ADDRESS";
	public static final String JAC_SECOND_IP_MAC = "JAC_SECOND_IP_MAC";
	public static final String JAC_SECOND_IP_ADDRESS_USE_DHCP = "JAC_SECOND_IP_ADDRESS_USE_DHCP";
	public static final String JAC_SECOND_IP_ADDRESS_STATIC = "JAC_SECOND_IP_ADDRESS_STATIC";
	public static final String JAC_SECOND_IP_ADDRESS_SUBNET_MASK_STATIC = "JAC_SECOND_IP_ADDRESS_SUBNET_MASK_STATIC";
	public static final String JAC_SECOND_IP_ADDRESS_GATEWAY_STATIC = "JAC_SECOND_IP_ADDRESS_GATEWAY_STATIC";
	public static final String JAC_SECOND_IP_ADDRESS_USE_STATIC_DNS = "JAC_SECOND_IP_ADDRESS_USE_STATIC_DNS";
	public static final String JAC_SECOND_IP_ADDRESS_STATIC_DNS = "JAC_SECOND_IP_ADDRESS_STATIC_DNS";
	public static final String JAC_SECOND_IP_ADDRESS_STATIC_ALTERNATE_DNS = "JAC_SECOND_IP_ADDRESS_STATIC_ALTERNATE_DNS";
	public static final String JAC_SYSTEM_INFO = "JAC_SYSTEM_INFO";
	public static final String JAC_HISTORY_SIZE = "JAC_HISTORY_SIZE";
	public static final String JAC_CURRENT_PICS = "JAC_CURRENT_PICS";
	public static final String APPLICATION_PART_NUMBER = "APPLICATION_PART_NUMBER";
	public static final String APPLICATION_SERIAL_NUMBER = "APPLICATION_SERIAL_NUMBER";
	public static final String JAC_LOG_FILE_ENDING = "JAC_LOG_FILE_ENDING";
	public static final String JAC_JACCONTROLLER_CORBA_CONTROL_PATH_LOGGING = "JAC_JACCONTROLLER_CORBA_CONTROL_PATH_LOGGING";
	public static final String JAC_JACCONTROLLER_CORBA_STATUS_PATH_LOGGING = "JAC_JACCONTROLLER_CORBA_STATUS_PATH_LOGGING";
	/**
	 * Five numbered timer keys, each with a matching JAC_TIMER_READ_n key below.
	 */
	public static final String JAC_TIMER_1 = "JAC_TIMER_1";
	public static final String JAC_TIMER_2 = "JAC_TIMER_2";
	public static final String JAC_TIMER_3 = "JAC_TIMER_3";
	public static final String JAC_TIMER_4 = "JAC_TIMER_4";
	public static final String JAC_TIMER_5 = "JAC_TIMER_5";

	public static final String JAC_TIMER_READ_1 = "JAC_TIMER_READ_1";
	public static final String JAC_TIMER_READ_2 = "JAC_TIMER_READ_2";
	public static final String JAC_TIMER_READ_3 = "JAC_TIMER_READ_3";
	public static final String JAC_TIMER_READ_4 = "JAC_TIMER_READ_4";
	public static final String JAC_TIMER_READ_5 = "JAC_TIMER_READ_5";

	public static final String SERVICE_EXPIRATION_TIME = "SERVICE_EXPIRATION_TIME";
	public static final String DEVELOPER_EXPIRATION_TIME = "DEVELOPER_EXPIRATION_TIME";
	public static final String CHALLENGE_ACTIVE_AFTER_FIRST_USE_TIME = "CHALLENGE_ACTIVE_AFTER_FIRST_USE_TIME";

	public static final String MONITORING_PARAMETERS_XML = "MONITORING_PARAMETERS_XML";

	/**
	 * General-purpose result codes.
	 */
	public enum ConfigurationError {
		/**
		 * JAC_DEF_OK is the only success value; every other constant names a reason a parameter
		 * access or command was refused or failed. ordinal() follows declaration order, so
		 * inserting a constant shifts the ordinal of every later one.
		 */
		JAC_DEF_OK("ok"),
		JAC_DEF_PARAMETER_DOES_NOT_EXIST("Parameter does not exist"),
		JAC_DEF_PARAMETER_IS_LOCKED("Parameter is locked"),
		JAC_DEF_PARAMETER_IS_PROTECTED("Parameter is protected"),
		JAC_DEF_PARAMETER_IS_PRIVATE("Parameter is private"),
		JAC_DEF_PARAMETER_IS_READ_ONLY("Parameter is read only"),
		JAC_DEF_PARAMETER_TYPE_MISMATCH("Types of passed value and aimed parameter do not match"),
		JAC_DEF_PARAMETER_OUT_OF_STATIC_RANGE("Parameter is out of static range"),
		JAC_DEF_PARAMETER_DISABLED("Parameter disabled in current configuration"),
		JAC_DEF_PARAMETER_INDEX_OUT_OF_RANGE("Parameter related index is out of range"),
		JAC_DEF_PARAMETER_RELATED_PARAMETER_OUT_OF_RANGE("A related parameter is out of range"),
		JAC_DEF_PARAMETER_OUT_OF_DYNAMIC_RANGE("Parameter value is out of dynamic range"),
		JAC_DEF_PARAMETER_CURRENTLY_NOT_WRITEABLE("Parameter not writeable in current state"),
		JAC_DEF_PARAMETER_UNDER_CONTROL_OF_AUTO_PROCESS("Parameter is under control of automated process"),
		JAC_DEF_PARAMETER_WRITE_ERROR("Error writing parameter"),
		JAC_DEF_PARAMETER_WRONG_CMD("Wrong command"),
		JAC_DEF_PARAMETER_CMD_CURRENTLY_NOT_AVAILABLE("Command not available in current state"),
		JAC_DEF_PARAMETER_UPDATE_ERROR("Parameter update failed"),
		JAC_DEF_PARAMETER_PARSE_ERROR("Parameter parsing failed");

		/**
		 * Assigned only in the constructor; it carries the readable text for each code.
		 */
		private String errorMessage;

		ConfigurationError(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		/**
		 * Returns the fixed text given in the constant's declaration, for example "Parameter is
		 * locked" for JAC_DEF_PARAMETER_IS_LOCKED.
		 */
		public String getMessage() {
			return errorMessage;
		}
	};


	/**
	 * Levels carry ascending codes from USER at 0 to DEVELOPER at 2.
	 */
	static public enum UserLevel {
		USER(0),
		SERVICE(1),
		DEVELOPER(2);

		public final int value;

		UserLevel(final int level) {
			this.value = level;
		}

		/**
		 * Reverse lookup from a stored code: only 1 and 2 map to SERVICE and DEVELOPER, and every
		 * other int, including 0, negatives and values above 2, yields USER. Example: getLevel(5)
		 * returns USER, getLevel(2) returns DEVELOPER.
		 */
		public static UserLevel getLevel(int value) {
			switch(value) {
				case 1: return SERVICE;
				case 2: return DEVELOPER;
				default: return USER;
			}
		}
	}

	/**
	 * Offers no lookup from code back to constant, unlike UserLevel.
	 */
	public enum EmailTestCommand {
		NO_COMMAND(0),
		SEND_TEST_EMAIL(1);

		public final int value;

		EmailTestCommand(final int command) {
			this.value = command;
		}
	}

	/**
	 * Codes run from 0 for IDLE to 3 for FAILED in declaration order.
	 */
	public enum EmailTestResult {
		IDLE(0),
		SENDING(1),
		SUCCESS(2),
		FAILED(3);

		public final int value;

		EmailTestResult(final int command) {
			this.value = command;
		}
	}

	/**
	 * Codes 0 to 2 in declaration order; there is no lookup from code back to constant.
	 */
	public enum EmailEncryption {
		NONE(0),
		SSL(1),
		TLS(2);

		public final int value;

		EmailEncryption(int value) {
			this.value = value;
		}
	}

	/**
	 * Codes run consecutively from 0x0 to 0x18 (0 to 24), so for every constant but UNDEFINED the
	 * code equals its ordinal; UNDEFINED has ordinal 25 but code -1.
	 */
	public enum SystemType {
		JAC(0x0),
		PCU(0x1),
		CMURS(0x2),
		CMUBNL(0x3),
		CMUBHNL(0x4),
		CMURZ(0x5),
		CMUCF(0x6),
		LEVELSENSOR(0x7),
		ALPHA_POLARIZER(0x8),
		CU5(0x9),
		CU5_MRI(0xA),
		RETROFIT_CU(0xB),
		RETROFIT_BMPC(0xC),
		MMS_BMU_50_USR(0xD),
		MMS_BMU_51_US_R(0xE),
		MMS_BMU_52_US(0xF),
		MMS_BMU_53_CF(0x10),
		MMS_BMPC_3_21T_FTMS(0x11),
		MMS_BMPC_3(0x12),
		MMS_BMPC_3_AEON(0x13),
		MASCRP_LIFT(0x14),
		MMS_CFPU(0x15),
		DDNP(0x16),
		MASCRP_PUMPSTATION(0x17),
		AV4I_BSMS(0x18),
		UNDEFINED(-0x1); // undefined

		public int value;

		SystemType(int value) {
			this.value = value;
		}
	}

	/**
	 * Carries no numeric code, so only a tag's name and ordinal identify it; the trailing comma
	 * after FULL is legal Java.
	 */
	public enum MultiPartTag {
		START,
		PART,
		END,
		FULL,
	}

	/**
	 * Codes ascend from OFF at 0 to DETAILED at 2.
	 */
	public enum LogLevel {
		OFF(0),
		STANDARD(1),
		DETAILED(2);

		public int value;

		LogLevel(int value) {
			this.value = value;
		}
	}
}
