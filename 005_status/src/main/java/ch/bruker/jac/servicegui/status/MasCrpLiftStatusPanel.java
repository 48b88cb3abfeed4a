/*
 * Builds the MAS CRP lift status panel by putting labelled parameter groups into three views, one
 * each for the user, service and developer levels. The constructor passes the tab to the
 * superclass and then calls the public factory methods. Each method returns a new UIParamGroup
 * made of a title, four integers and an array of fields keyed by parameter name. The user view
 * gets only two groups, while the service and developer views get the same nine groups in the same
 * order. Every factory call creates new objects, so no group or field is shared between views.
 */
package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.servicegui.status.ui.UIBooleanParam;
import ch.bruker.jac.servicegui.status.ui.UIEnumParam;
import ch.bruker.jac.servicegui.status.ui.UIField;
import ch.bruker.jac.servicegui.status.ui.UINumericParam;
import ch.bruker.jac.servicegui.status.ui.UIParam;
import ch.bruker.jac.servicegui.status.ui.UIParamGroup;
import ch.bruker.jac.servicegui.status.ui.UIRadioBooleanParam;
import ch.bruker.jac.servicegui.status.ui.UIStringParam;
import ch.bruker.jac.servicegui.status.ui.UIView;

/**
 * A single panel in the StatusTab showing the MAS CRP lift parameters.
 * 
 */
public class MasCrpLiftStatusPanel extends StatusPanel {

	private static final long serialVersionUID = 537223247888859639L;
	
	/**
	 * Builds the user, service and developer views.
	 * 
	 * @param statusTab the tab containing this panel
	 */
	public MasCrpLiftStatusPanel(StatusTab statusTab) {
		// The tab goes to the superclass before any view is built; userView, serviceView and
		// developerView are not declared in this class, so they are inherited from StatusPanel.
		super(statusTab);
		final JacPublicDefinitions.UserLevel u = JacPublicDefinitions.UserLevel.USER;
		final JacPublicDefinitions.UserLevel s = JacPublicDefinitions.UserLevel.SERVICE;
		final JacPublicDefinitions.UserLevel d = JacPublicDefinitions.UserLevel.DEVELOPER;
		final JacPublicDefinitions.UserLevel[] userLevels = { u, s, d };
		// The manual search group comes first and the reduced information group second.
		// setManualMagicAngleSearchParam is called once for each of the three views, so a change
		// to that method shows up at every level.
		userView = new UIView(setManualMagicAngleSearchParam(), setUserInformationParam());
		// The service and developer views are given the same arguments in the same order. A group
		// added to only one of these calls will appear only at that level.
		serviceView = new UIView(setSystemParam(), setInformationParam() ,setManualMagicAngleSearchParam(),
							setInitializationofLiftLengthParam(), setSettingParam(), setErrorParam(), setRotorExchangeTimeoutParam(),
							setPressureAverageValuesParam(), rebootApplication());
		developerView = new UIView(setSystemParam(), setInformationParam() ,setManualMagicAngleSearchParam(),
							setInitializationofLiftLengthParam(), setSettingParam(), setErrorParam(), setRotorExchangeTimeoutParam(),
							setPressureAverageValuesParam(), rebootApplication());
	}// end Constructor =============================================================================================
	
	/**
	 * Takes the same title and the same four integers as setInformationParam, but holds only the
	 * two motor position readouts.
	 */
	public UIParamGroup setUserInformationParam() {
		return new UIParamGroup("Information", 0,0,1,1, new UIField[]{
				new UINumericParam("CML_MA_MOTOR_POSITION"),
				new UINumericParam("CML_LIFT_MOTOR_POSITION"),
		});
	}

	/**
	 * The first ten names are radio boolean fields with PRESENT controls. The other eleven are
	 * UIBooleanParam fields given false, while other groups give true. No other group uses the
	 * integers 1, 0, 1, 4.
	 */
	public UIParamGroup setSystemParam() {
		return new UIParamGroup("System", 1, 0, 1, 4, new UIField[]{
				new UIRadioBooleanParam("LMCB_NOT_LIMIT_MA", UIParam.Controls.PRESENT),
				new UIRadioBooleanParam("LMCB_LIMIT_MA", UIParam.Controls.PRESENT),
				new UIRadioBooleanParam("LMCB_REDUCED_ROCKER_PRESSURE", UIParam.Controls.PRESENT),
				new UIRadioBooleanParam("LMCB_FULL_ROCKER_PRESSURE", UIParam.Controls.PRESENT),
				new UIRadioBooleanParam("LMCB_MOVE_ROCKER_UP", UIParam.Controls.PRESENT),
				new UIRadioBooleanParam("LMCB_MOVE_ROCKER_DOWN", UIParam.Controls.PRESENT),
				new UIRadioBooleanParam("LMCB_DRIVING_PIN", UIParam.Controls.PRESENT),
				new UIRadioBooleanParam("LMCB_RELEASE_LIFT_BRAKE", UIParam.Controls.PRESENT),
				new UIRadioBooleanParam("LMCB_UNLOCK_Z_ROTATION", UIParam.Controls.PRESENT),
				new UIRadioBooleanParam("LMCB_LOCK_Z_ROTATION", UIParam.Controls.PRESENT),
				new UIBooleanParam("LMCB_MAGIC_ANGLE_HOME", false),
				new UIBooleanParam("LMCB_MAGIC_ANGLE_END_POSITION", false),
				new UIBooleanParam("LMCB_MAGIC_ANGLE_LIMIT_ACTIVE", false),
				new UIBooleanParam("LMCB_MAGIC_ANGLE_LIMIT_INACTIVE", false),
				new UIBooleanParam("LMCB_ROCKER_FULL_PRESSED", false),
				new UIBooleanParam("LMCB_ROCKER_UP", false),
				new UIBooleanParam("LMCB_ROCKER_DOWN", false),
				new UIBooleanParam("LMCB_LIFT_UP", false),
				new UIBooleanParam("LMCB_Z_ROTATION_UNLOCKED", false),
				new UIBooleanParam("LMCB_Z_ROTATION_LOCKED", false),
				new UIBooleanParam("LMCB_LIFT_DOWN", false)
		});
	}

	/**
	 * CML_FSM_STATE is paired with CML_FSM_COMMAND and shown as a dropdown, the detailed and lift
	 * states pass null as their second name, and CML_BSCS_SYNC passes its own name twice. Some
	 * numeric fields take an explicit true or false, while the two motor positions take none.
	 */
	public UIParamGroup setInformationParam() {
		return new UIParamGroup("Information", 0,0,1,1, new UIField[]{
				new UIEnumParam("CML_FSM_STATE", "CML_FSM_COMMAND", UIEnumParam.DisplayType.DROPDOWN),
				new UIEnumParam("CML_DETAILED_STATE", null),
				new UIEnumParam("CML_LIFT_STATE", null),
				new UINumericParam("CML_MA_MOTOR_POSITION"),
				new UINumericParam("CML_LIFT_MOTOR_POSITION"),
				new UIEnumParam("CML_BSCS_SYNC", "CML_BSCS_SYNC", UIEnumParam.DisplayType.DROPDOWN),
				new UIBooleanParam("SENIS_IP_IS_SET", true),
				new UIStringParam("SENIS_HOST_IP", true),
				new UINumericParam("CML_PROBE_TEMP_EJ_THR", true),
				new UINumericParam("CML_PROBE_TEMPERATURE", false),
				new UINumericParam("CML_MA_CURRENT_VALUE", false),
				new UINumericParam("CML_LIFT_CURRENT_VALUE", false),
		});
	}

	/**
	 * All three views use this group. Here CML_FSM_STATE is paired with CML_MA_SEARCH_STATE and
	 * shown as buttons, so the same state name has a different partner than in
	 * setInformationParam.
	 */
	public UIParamGroup setManualMagicAngleSearchParam() {
		return new UIParamGroup("Manual Magic Angle Search", 0,1,1,1, new UIField[]{
				new UIEnumParam("CML_FSM_STATE", "CML_MA_SEARCH_STATE", UIEnumParam.DisplayType.BUTTONS),
				new UIEnumParam("CML_MANUAL_SEARCH", "CML_MANUAL_SEARCH", UIEnumParam.DisplayType.BUTTONS),
				new UINumericParam("CML_MANUAL_MA_SEARCH_TARGET", true),
				new UINumericParam("MEASURED_B_FIELD_VALUE"),
				new UIBooleanParam("REGISTER_B_FIELD_VALUE", true),
				new UINumericParam("CML_MA_TARGET", true),
		});
	}

	/**
	 * START_INIT_LIFT_RUN is the only radio field here. Every other field is numeric and passed
	 * true, covering the lift length, the critical region bounds and the velocities for the MAS
	 * and non-MAS cases.
	 */
	public UIParamGroup setInitializationofLiftLengthParam() {
		return new UIParamGroup("Initialization of Lift Length", 0,2,1,1, new UIField[]{
				new UINumericParam("CML_LIFT_LENGTH", true),
				new UIRadioBooleanParam("START_INIT_LIFT_RUN", UIParam.Controls.PRESENT),
				new UINumericParam("CML_LIFT_CRITICAL_REGION_L", true),
				new UINumericParam("CML_LIFT_CRITICAL_REGION_H", true),
				new UINumericParam("CML_LIFT_CRITICAL_REGION_VELOCITY", true),
				new UINumericParam("CML_LIFT_NORMAL_VELOCITY", true),
				new UINumericParam("CML_LIFT_NON_MAS_CRITICAL_REGION_VELOCITY", true),
				new UINumericParam("CML_LIFT_NON_MAS_NORMAL_VELOCITY", true),
		});
	}

	/**
	 * CML_MA_SW_LIM_MAX and CML_MA_SW_LIM_MIN are the only fields here passed false; the other
	 * eleven are passed true.
	 */
	public UIParamGroup setSettingParam() {
		return new UIParamGroup("Setting Parameters", 0,3,1,1, new UIField[]{
				new UINumericParam("CML_LIFT_MAX_POS_SOFTWARE_LIM", true),
				new UINumericParam("CML_LIFT_MIN_POS_SOFTWARE_LIM", true),
				new UINumericParam("CML_MA_MAX_POS_SOFTWARE_LIM", true),
				new UINumericParam("CML_MA_MIN_POS_SOFTWARE_LIM", true),
				new UINumericParam("CML_MA_SW_LIM_MAX", false),
				new UINumericParam("CML_MA_SW_LIM_MIN", false),
				new UINumericParam("CML_MA_MOTOR_HOME_POS", true),
				new UINumericParam("CML_MA_MOTOR_CTRLR_SW_LIM_DIST_TO_BORDER", true),
				new UINumericParam("CML_MA_CURRENT_LIM_MIN", true),
				new UINumericParam("CML_MA_CURRENT_LIM_MAX", true),
				new UINumericParam("CML_LIFT_CURRENT_LIM_MIN", true),
				new UINumericParam("CML_LIFT_CURRENT_LIM_MAX", true),
				new UINumericParam("LIFTING_READ_BUTTON_TIMEOUT", true),
		});
	}

	/**
	 * ERROR_RESOLVED is a boolean field passed true, and it is followed by five numeric timeouts
	 * that are also passed true.
	 */
	public UIParamGroup setErrorParam() {
		return new UIParamGroup("Error Button", 0,4,1,1, new UIField[]{
				new UIBooleanParam("ERROR_RESOLVED", true),
				new UINumericParam("MVT_TIMEOUT", true),
				new UINumericParam("MOTOR_MVT_TIMEOUT", true),
				new UINumericParam("SAMPLE_INSERT_CONFIRMATION_TIMEOUT", true),
				new UINumericParam("SAMPLE_EJECT_CONFIRMATION_TIMEOUT", true),
				new UINumericParam("ROTOR_EXCHANGE_CONFIRMATION_TIMEOUT", true),
		});
	}
	
	/**
	 * Holds three numeric timeouts for the manual rotor exchange warning and wait stages, each
	 * passed true.
	 */
	public UIParamGroup setRotorExchangeTimeoutParam() {
		return new UIParamGroup("Rotor Exchange Timeout", 0,5,1,1, new UIField[]{
				new UINumericParam("START_WARNING_MANUAL_ROTOR_EXCHANGE_TIMEOUT", true),
				new UINumericParam("INCREASE_WARNING_MANUAL_ROTOR_EXCHANGE_TIMEOUT", true),
				new UINumericParam("WAIT_FOR_MANUAL_ROTOR_EXCHANGE_TIMEOUT", true),
		});
	}
	
	/**
	 * LMCB_PRESSURE is built without a flag, unlike the four average period and limit settings
	 * after it, which pass true.
	 */
	public UIParamGroup setPressureAverageValuesParam() {
		return new UIParamGroup("Pressure Average Values", 0,6,1,1, new UIField[]{
				new UINumericParam("LMCB_PRESSURE"),
				new UINumericParam("CML_PRESSURE_AVERAGE_PERIOD", true),
				new UINumericParam("CML_LOWER_PRESSURE_LIMIT", true),
				new UINumericParam("CML_UPPER_PRESSURE_LIMIT", true),
				new UINumericParam("CML_THRESHOLD_TO_LOWER_PRESSURE_LIMIT", true),
		});
	}

	/**
	 * Uses the UIBooleanParam constructor that takes the string "Start Reboot" in place of a
	 * boolean. This group comes last in both the service and developer views.
	 */
	public UIParamGroup rebootApplication() {
		return new UIParamGroup("Reboot Application", 1,5,1,1, new UIField[]{
				new UIBooleanParam("REBOOT_APPLICATION", "Start Reboot"),
		});
	}

}// end class ====================================================================================================
