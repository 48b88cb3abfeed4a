package ch.bruker.cmu.hal.bsms;

/**
 * Definitions of predefined lists used by the BSMS
 */
public interface BsmsDef {

	/**
	 * Only general properties of top level magnet are defined here.
	 *
	 * Properties for Magnet management located at BSMS Business Logic
	 */
	public static final String BSMS_DEF_ELCB_FIRMWARE = "ELCBFW";

    // He Level - not supported by all systems
    /** NUMERIC */
	public static final String BSMS_DEF_SLCB_HE_LEVEL = "HELEVEL";
	/** NUMERIC - time in ms */
	public static final String BSMS_DEF_SLCB_HE_LEVEL_TIME_SINCE_MEASUREMENT = "HELEVELTIMEMEAS";
	/** NUMERIC [-1=failure, 1=success] */
	public static final String BSMS_DEF_SLCB_HE_LEVEL_MEASUREMENT_SUCCESS = "HELEVELSUCCESS";
	/** NUMERIC*/
	public static final String BSMS_DEF_SLCB_HE_LEVEL_OLD = "HELEVELOLD";
	/** NUMERIC [0 | 1] NLI alarm */
	public static final String BSMS_DEF_SLCB_HE_LEVEL_ALARM = "HELOW";



	// Refrigeration cycler values
	public static final String BSMS_DEF_MAG_REFRIG_MONITORING_AVAILABLE = "MAG_REFRIG_MON_AVAIL";
	/**
	 * These names go to BsmsControl.getParameters unchanged and must match the server keys
	 * exactly.
	 */
	public static final String BSMS_DEF_MAG_RAD_SHIELD_TEMP = "MAG_RAD_SHIELD_TEMP";
	public static final String BSMS_DEF_MAG_PULSE_TUBE_TOWER_TEMP = "MAG_PTUBE_TOWER_TEMP";
	public static final String BSMS_DEF_MAG_PTUBE_TOWER_HEATER_CMD_STATUS = "MAG_PTUBE_TOWER_HEATING";
	public static final String BSMS_DEF_MAG_PTUBE_TOWER_SERVICE_STATUS = "MAG_PTUBE_TOWER_STATUS";
	public static final String BSMS_DEF_MAG_PTUBE_TOWER_HEATER_TIMEOUT = "MAG_PTUBE_TOWER_HEAT_TIME";

	/**
	 * value holds the numeric code. Besides 1 and -1, this adds 0 and -2. There is no lookup from
	 * an int, so mapping a read value means scanning values().
	 */
	public enum BSMS_DEF_HE_LEVEL_MEASUREMENT_SUCCESS_TY {

	    BSMS_DEF_HE_LEVEL_MEASUREMENT_NOT_AVAILABLE (0),
	    BSMS_DEF_HE_LEVEL_MEASUREMENT_SUCCEEDED     (1),
	    BSMS_DEF_HE_LEVEL_MEASUREMENT_FAILED       (-1),
	    BSMS_DEF_HE_LEVEL_CALIBRATION_MISSING      (-2);

	    public final int value ;

	    private BSMS_DEF_HE_LEVEL_MEASUREMENT_SUCCESS_TY(int value) {
	        this.value = value ;
	    }
	}

	/**
	 * value holds the numeric code: 0 for off, 1 for on.
	 */
	public enum BSMS_DEF_MAG_PTUBE_TOWER_HEATER_CMD_STATUS_TY {

	    BSMS_DEF_MAG_PTUBE_TOWER_HEATER_CMD_STATUS_OFF (0),
	    BSMS_DEF_MAG_PTUBE_TOWER_HEATER_CMD_STATUS_ON  (1);

	    public final int value ;

	    private BSMS_DEF_MAG_PTUBE_TOWER_HEATER_CMD_STATUS_TY(int value) {
	        this.value = value ;
	    }
	}

}
