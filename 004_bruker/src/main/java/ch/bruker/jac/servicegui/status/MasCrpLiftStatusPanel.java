/*
 * Builds the parameter layout of a status panel for the lift and magic-angle hardware at three
 * access levels. The constructor calls the group factory methods below and passes their results to
 * three UIView objects, one per view: user, service and developer. Each factory method returns a
 * UIParamGroup that bundles parameters named by string keys, together with tooltips and button
 * text. Parameter values are never read or written here; this class only declares which keys
 * appear in which group and view.
 */
package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.servicegui.status.ui.UIBooleanParam;
import ch.bruker.jac.servicegui.status.ui.UIEnumParam;
import ch.bruker.jac.servicegui.status.ui.UINumericParam;
import ch.bruker.jac.servicegui.status.ui.UIParam;
import ch.bruker.jac.servicegui.status.ui.UIParamGroup;
import ch.bruker.jac.servicegui.status.ui.UIRadioBooleanParam;
import ch.bruker.jac.servicegui.status.ui.UIStringParam;
import ch.bruker.jac.servicegui.status.ui.UIView;

/**
 * A StatusPanel whose only work is to assign the userView, serviceView and developerView fields it
 * inherits from StatusPanel, all inside the constructor.
 */
public class MasCrpLiftStatusPanel extends StatusPanel {
	
	/**
	 * Fixed serialization stream version; changing it makes instances serialized under the old
	 * value unreadable.
	 */
	private static final long serialVersionUID = 537223247888859639L;
	
	/**
	 * Calls super first, so StatusTab setup runs before any view is built. Each view then gets its
	 * own group instances, because every factory call constructs new objects even when two views
	 * list the same method.
	 */
	public MasCrpLiftStatusPanel(StatusTab statusTab) {
		super(statusTab);
		
		JacPublicDefinitions.UserLevel u = JacPublicDefinitions.UserLevel.USER;
    	JacPublicDefinitions.UserLevel s = JacPublicDefinitions.UserLevel.SERVICE;
    	JacPublicDefinitions.UserLevel d = JacPublicDefinitions.UserLevel.DEVELOPER;
    	JacPublicDefinitions.UserLevel[] userLevels = {u, s, d};
		
	    // The user view gets the reduced variants of the information and magic-angle search
	    // groups, plus the same reboot group that the other two views use.
	    userView = new UIView(
				setUserManualMagicAngleSearchParam(),
				setUserInformationParam(),	
				rebootApplication()
				);
	    
	    // The service view lists nine groups in a fixed argument order, which the UIView
	    // constructor receives in that order.
	    serviceView = new UIView(
	    			setSystemParam(),
					setInformationParam(),
					setManualMagicAngleSearchParam(),
					setInitializationofLiftLengthParam(),
					setSettingParam(),
					setErrorParam(),
					setRotorExchangeTimeoutParam(),
					setPressureAverageValuesParam(),
					rebootApplication()
				);
	    
	    // The developer view repeats the service view's groups in the same order and adds two
	    // more: the developer magic-angle search settings, placed after the manual search group,
	    // and the development commands, placed last.
	    developerView = new UIView(
    			setSystemParam(),
				setInformationParam(),
				setManualMagicAngleSearchParam(),
				setDeveloperMagicAngleSearchParam(),
				setInitializationofLiftLengthParam(),
				setSettingParam(),
				setErrorParam(),
				setRotorExchangeTimeoutParam(),
				setPressureAverageValuesParam(),
				rebootApplication(),
				developmentCommands()
				);
	}
	
	/**
	 * Information display group for the user view.
	 * 
	 * @return paramGroup
	 */
	public UIParamGroup setUserInformationParam() {
		// Shows only the two motor-position keys, each built with the one-argument UINumericParam
		// form. These are a subset of what setInformationParam lists.
		return new UIParamGroup("Information", 0, 0, 1, 1,
					new UINumericParam(("CML_MA_MOTOR_POSITION")),
					new UINumericParam(("CML_LIFT_MOTOR_POSITION"))
		);
	}
	
	
	public UIParamGroup setSystemParam() {
		// The first six entries are UIRadioBooleanParam with Controls.PRESENT. The rest are plain
		// UIBooleanParam built with false. The numeric arguments (1, 0, 1, 2) differ from the
		// other groups, and this is the only group whose last argument is 2.
		return new UIParamGroup("System", 1, 0, 1,2,
					new UIRadioBooleanParam("LMCB_LIMIT_MA_BISTABLE",		UIParam.Controls.PRESENT),
					new UIRadioBooleanParam("LMCB_FULL_ROCKER_PRESSURE_BISTABLE",	UIParam.Controls.PRESENT),
					new UIRadioBooleanParam("LMCB_MOVE_ROCKER_UP_BISTABLE",	UIParam.Controls.PRESENT),
					new UIRadioBooleanParam("LMCB_DRIVING_PIN",			UIParam.Controls.PRESENT),
					new UIRadioBooleanParam("LMCB_RELEASE_LIFT_BRAKE",		UIParam.Controls.PRESENT),
					new UIRadioBooleanParam("LMCB_LOCK_Z_ROTATION_BISTABLE",	UIParam.Controls.PRESENT),
					new UIBooleanParam("LMCB_MAGIC_ANGLE_HOME",		false),
					new UIBooleanParam("LMCB_MAGIC_ANGLE_END_POSITION",	false),
					new UIBooleanParam("LMCB_MAGIC_ANGLE_LIMITER_UP",	false),
					new UIBooleanParam("LMCB_MAGIC_ANGLE_LIMITER_DOWN",	false),
					new UIBooleanParam("LMCB_ROCKER_FULL_PRESSED",		false),
					new UIBooleanParam("LMCB_ROCKER_UP",			false),
					new UIBooleanParam("LMCB_ROCKER_DOWN",			false),
					new UIBooleanParam("LMCB_LIFT_UP",			false),
					new UIBooleanParam("LMCB_Z_ROTATION_UNLOCKED",		false),
					new UIBooleanParam("LMCB_Z_ROTATION_LOCKED",		false),
					new UIBooleanParam("LMCB_LIFT_DOWN",			false)
		);
	}
	
	
	public UIParamGroup setInformationParam() {
		// UIEnumParam appears here in three forms. CML_FSM_STATE is paired with a different second
		// key and shown as a dropdown. CML_BSCS_SYNC uses the same key twice. The detailed and
		// lift states pass null as the second key and give no display type. Each setToolTipText
		// result is placed straight into the group, so the method must return an object the group
		// accepts as a member.
		return new UIParamGroup("Information", 0, 0, 1,1,
					new UIEnumParam("CML_FSM_STATE", "CML_FSM_COMMAND", UIEnumParam.DisplayType.DROPDOWN),
					new UIEnumParam("CML_DETAILED_STATE", null),
					new UIEnumParam("CML_LIFT_STATE", null),
					new UINumericParam(("CML_MA_MOTOR_POSITION")),
					new UINumericParam(("CML_LIFT_MOTOR_POSITION")),
					new UIEnumParam("CML_BSCS_SYNC", "CML_BSCS_SYNC", UIEnumParam.DisplayType.DROPDOWN),
					new UIBooleanParam("SENIS_IP_IS_SET",		true),
					new UIStringParam(("SENIS_HOST_IP"),     	true),
					new UINumericParam("CML_PROBE_TEMP_EJ_THR", true),
					new UINumericParam(("CML_PROBE_TEMPERATURE"),	false).setToolTipText("Probe temperature from BSCS"),
					new UINumericParam(("CML_MA_CURRENT_VALUE"),	false).setToolTipText("Magic angle motor current"),
					new UINumericParam(("CML_LIFT_CURRENT_VALUE"),	false).setToolTipText("Lift motor current"),
					new UINumericParam(("SENIS_PROBE_TEMPERATURE"),	false).setToolTipText("Probe temperature (Senis)"),
					new UINumericParam("SENIS_BOX_TEMPERATURE",		false).setToolTipText("Electronics temperature - temperature inside the Senis box.")
		);
	}
	
	
	/*Manual MA search parameters for the user view*/
	public UIParamGroup setUserManualMagicAngleSearchParam() {
		// Matches setManualMagicAngleSearchParam except that it leaves out the velocity and
		// acceleration entries. A change to a shared entry or tooltip has to be made in both
		// methods.
		return new UIParamGroup("Manual Magic Angle Search", 0, 1, 1, 1,
				new UIEnumParam("CML_FSM_STATE", "CML_MA_SEARCH_STATE", UIEnumParam.DisplayType.BUTTONS)
					.setToolTipText("<html><font color='black'><p>Use buttons to switch between magic angle search modes.</p>"
							+ "<p>Manual Search: Use the buttons below to adjust the magic angle or set a direct motor position as target.</p>"
							+ "<p>Go to Reference: Move to the Chosen MA Reference Value.</p>"
							+ "<p>Finish Movement: Go to the upper idle position.</p></font></html>"),
				new UIEnumParam("CML_MANUAL_SEARCH", "CML_MANUAL_SEARCH", UIEnumParam.DisplayType.BUTTONS)
					.setToolTipText("Click on buttons on the right to move the specified step in the specified direction."),
				new UINumericParam("CML_MANUAL_MA_SEARCH_TARGET", true).setToolTipText("Move to the specified position"),
				new UINumericParam("MEASURED_B_FIELD_VALUE"),
				new UIBooleanParam("REGISTER_B_FIELD_VALUE",		true, "Save").setToolTipText("Save this current MA value to be the next MA target value."),
				new UINumericParam("CML_MA_TARGET", true).setToolTipText("Target value for MA search"),
				new UIRadioBooleanParam("MOVE_TO_REFERENCE_AT_TOP",			UIParam.Controls.PRESENT)
		);
	}
	
	/*Manual MA search parameters for the service and developer views*/
	public UIParamGroup setManualMagicAngleSearchParam() {
		// CML_FSM_STATE is paired with CML_MA_SEARCH_STATE and shown as buttons, while the
		// information group pairs the same first key with CML_FSM_COMMAND as a dropdown.
		// MEASURED_B_FIELD_VALUE uses the one-argument numeric form, unlike the other numeric
		// entries here, which pass true.
		return new UIParamGroup("Manual Magic Angle Search", 0, 1, 1, 1,
				new UIEnumParam("CML_FSM_STATE", "CML_MA_SEARCH_STATE", UIEnumParam.DisplayType.BUTTONS)
					.setToolTipText("<html><font color='black'><p>Use buttons to switch between magic angle search modes.</p>"
							+ "<p>Manual Search: Use the buttons below to adjust the magic angle or set a direct motor position as target.</p>"
							+ "<p>Go to Reference: Move to the Chosen MA Reference Value.</p>"
							+ "<p>Finish Movement: Go to the upper idle position.</p></font></html>"),
				new UIEnumParam("CML_MANUAL_SEARCH", "CML_MANUAL_SEARCH", UIEnumParam.DisplayType.BUTTONS)
					.setToolTipText("Click on buttons on the right to move the specified step in the specified direction."),
				new UINumericParam("CML_MANUAL_MA_SEARCH_TARGET", true).setToolTipText("Move to the specified position"),
				new UINumericParam("CML_MANUAL_MA_SEARCH_VELOCITY", true).setToolTipText("Move to the specified absolute position above using the given velocity"),
				new UINumericParam("CML_MANUAL_MA_SEARCH_ACCELERATION", true).setToolTipText("Move to the specified absolute position above using the given acceleration"),
				new UINumericParam("MEASURED_B_FIELD_VALUE"),
				new UIBooleanParam("REGISTER_B_FIELD_VALUE",		true, "Save").setToolTipText("Save this current MA value to be the next MA target value."),
				new UINumericParam("CML_MA_TARGET", true).setToolTipText("Target value for MA search"),
				new UIRadioBooleanParam("MOVE_TO_REFERENCE_AT_TOP",			UIParam.Controls.PRESENT)
		);
	}
	
	
	public UIParamGroup setDeveloperMagicAngleSearchParam() {
		// Only the developer view includes this group. Its eleven numeric keys pass true and carry
		// tooltips. The step-above-fitted tooltip is split across two concatenated HTML
		// paragraphs.
		return new UIParamGroup("Magic Angle Search Developer Settings", 0, 2, 1, 1,
				new UINumericParam("MASEARCH_FIND_SENSOR_DIRECTION_SMALL",		true).setToolTipText("Small first movement to remove hysteresis."),
				new UINumericParam("MASEARCH_VELOCITY_FIND_SENSOR_DIRECTION_SMALL",	true).setToolTipText("Velocity of small first movement to remove hysteresis"),
				new UINumericParam("MASEARCH_FIND_SENSOR_DIRECTION_BIG",		true).setToolTipText("Step to find sensor direction"),
				new UINumericParam("MASEARCH_VELOCITY_MOVE_OVER_TARGET",		true).setToolTipText("Velocity of move past the target MA value."),
				new UINumericParam("MASEARCH_VELOCITY_MOVE_TO_FITTED",			true).setToolTipText("Velocity of move to the fittet target motor position."),
				new UINumericParam("MASEARCH_STEP_ABOVE_FITTED",			true).setToolTipText("<html><font color='black'><p>Delta Step Size between the fitted position value and the target position for the actual commanded movement, </p>"
																											+"<p>which is Step Size above the fitted value.</p>"),
				new UINumericParam("MASEARCH_VELOCITY_FAST_FINAL_TARGET",		true).setToolTipText("Fast velocity for rough movement to target B field value."),
				new UINumericParam("MASEARCH_B_THRESHOLD_TO_SLOW_SECTION_FINAL_MOVE",	true).setToolTipText("B field threshold within which the slower movement to the b field value target starts."),
				new UINumericParam("MASEARCH_VELOCITY_SLOW_FINAL_TARGET",		true).setToolTipText("Slow velocity for fine movement to target B field value."),
				new UINumericParam("MASEARCH_B_THRESHOLD_TO_STOP_MVT",			true).setToolTipText("B field threshold within which the movement is stopped."),
				new UINumericParam("MASEARCH_B_THRESHOLD_FOR_SUCCESS",			true).setToolTipText("B field threshold within which a MA search is declared successful.")
		);
	}
	
	
	public UIParamGroup setInitializationofLiftLengthParam() {
		// The lift-length tooltip is an HTML string, which Swing renders as markup in tooltips.
		// The text uses HTML entities for the curly quotes around the button names. The velocity
		// tooltips tell apart the two probe-type cases: CrpMas and CPP.
		return new UIParamGroup("Initialization of Lift Length", 0, 3, 1, 1,
				new UINumericParam("CML_LIFT_LENGTH", true).setToolTipText("<html><font color='black'><p>Lift length can be measured by the automatic measurement sequence. </p> "
						+ " <p>The  &lsquo;Start Initializing Lift Run&rsquo; radio boolean is only available at startup before the &lsquo;Start System&rsquo; hmi button was pressed.</p> "), 
				new UIRadioBooleanParam("START_INIT_LIFT_RUN",			UIParam.Controls.PRESENT),
				new UINumericParam("CML_LIFT_CRITICAL_REGION_L",			true).setToolTipText("Lift section with slow lifting velocity for safety starts here."),
				new UINumericParam("CML_LIFT_CRITICAL_REGION_H",			true).setToolTipText("Lift section with slow lifting velocity for safety ends here."),
				new UINumericParam("CML_LIFT_CRITICAL_REGION_VELOCITY",		true).setToolTipText("CrpMas probe type: low velocity at high risk lift section"),
				new UINumericParam("CML_LIFT_NORMAL_VELOCITY",			true).setToolTipText("CrpMas probe type: high velocity at low risk lift section"),
				new UINumericParam("CML_LIFT_NON_MAS_CRITICAL_REGION_VELOCITY",	true).setToolTipText("Probe type CPP: Low velocity for higher risk insert region."),
				new UINumericParam("CML_LIFT_NON_MAS_NORMAL_VELOCITY",		true).setToolTipText("Probe type CPP: Velocity at low risk lift section")
		);
	}
	
	
	public UIParamGroup setSettingParam() {
		// Lists lift and magic-angle position limits, current limits and timing values.
		// CML_MA_SW_LIM_MAX and CML_MA_SW_LIM_MIN pass false, while their neighbours, including
		// the similarly named CML_MA_*_POS_SOFTWARE_LIM pair, pass true.
		return new UIParamGroup("Setting Parameters", 0, 4, 1, 1,
				new UINumericParam("CML_LIFT_MAX_POS_SOFTWARE_LIM",		true),
				new UINumericParam("CML_LIFT_MIN_POS_SOFTWARE_LIM",		true),
				new UINumericParam("CML_MA_MAX_POS_SOFTWARE_LIM",		true),
				new UINumericParam("CML_MA_MIN_POS_SOFTWARE_LIM",		true),
				new UINumericParam("CML_MA_SW_LIM_MAX",			false),
				new UINumericParam("CML_MA_SW_LIM_MIN",			false),
				new UINumericParam("CML_MA_SEARCH_MAX",			true),
				new UINumericParam("CML_MA_MOTOR_HOME_POS",		true),
				new UINumericParam("CML_MA_MOTOR_CTRLR_SW_LIM_DIST_TO_BORDER",	true),
				new UINumericParam("CML_MA_CURRENT_LIM_MIN",		true),
				new UINumericParam("CML_MA_CURRENT_LIM_MAX",		true),
				new UINumericParam("CML_LIFT_CURRENT_LIM_MIN",		true),
				new UINumericParam("CML_LIFT_CURRENT_LIM_MAX",		true),
				new UINumericParam("LIFTING_READ_BUTTON_TIMEOUT",		true),
				new UINumericParam("CML_LIFT_STEP_DOWN_AFTER_HOMING",	true)
		);
	}
	
	
	public UIParamGroup setErrorParam() {
		// Puts the ERROR_RESOLVED boolean in one group with six timeout keys. Each of those keys
		// passes true and has no tooltip.
		return new UIParamGroup("Error Button", 0, 5, 1, 1,
				new UIBooleanParam("ERROR_RESOLVED", true),
				new UINumericParam("MVT_TIMEOUT", 			true),
				new UINumericParam("MOTOR_MVT_TIMEOUT",		true),
				new UINumericParam("SAMPLE_INSERT_CONFIRMATION_TIMEOUT",		true),
				new UINumericParam("SAMPLE_EJECT_CONFIRMATION_TIMEOUT",		true),
				new UINumericParam("EXP_SAMPLE_INSERT_CONFIRMATION_TIMEOUT",	true),
				new UINumericParam("ROTOR_EXCHANGE_CONFIRMATION_TIMEOUT",	true)
		);
	}
	
	
	public UIParamGroup setRotorExchangeTimeoutParam() {
		// Groups three numeric timeout keys for the manual rotor exchange, each passing true.
		return new UIParamGroup("Rotor Exchange Timeout", 0, 6, 1, 1,
				new UINumericParam("START_WARNING_MANUAL_ROTOR_EXCHANGE_TIMEOUT",		true),
				new UINumericParam("INCREASE_WARNING_MANUAL_ROTOR_EXCHANGE_TIMEOUT",		true),
				new UINumericParam("WAIT_FOR_MANUAL_ROTOR_EXCHANGE_TIMEOUT",			true)
		);
	}
	
	
	public UIParamGroup setPressureAverageValuesParam() {
		// LMCB_PRESSURE uses the one-argument numeric form, while the averaging period, pressure
		// limits and threshold keys pass true.
		return new UIParamGroup("Pressure Average Values", 0, 7, 1, 1,
				new UINumericParam("LMCB_PRESSURE"),
				new UINumericParam("CML_PRESSURE_AVERAGE_PERIOD",		true),
				new UINumericParam("CML_LOWER_PRESSURE_LIMIT",		true),
				new UINumericParam("CML_UPPER_PRESSURE_LIMIT",		true),
				new UINumericParam("CML_THRESHOLD_TO_LOWER_PRESSURE_LIMIT",	true)
		);
	}
	
	
	// Developer commands for direct motor movement
	public UIParamGroup developmentCommands() {
		// Only the developer view includes this group. Most command booleans pass true plus a
		// third string argument, such as "Start Movement" or "Stop". SENIS_MEASUREMENT_MODE uses
		// the one-argument form. The transition tooltip opens HTML paragraphs inside a font tag.
		return new UIParamGroup("Development Commands", 1, 4, 2, 1,
				new UIBooleanParam("SENIS_MEASUREMENT_MODE"),
				new UIBooleanParam("SG_GO_TO_DEVELOPER_MODE",		true, "Transition")
											.setToolTipText("<html><font color='black'><p>Transition into a developer state, where the valves and motor can be commanded freely.</p>"
											+			"<p>The next step is startup. Take care that the positions are reasonable.</p>"),
				new UINumericParam("SG_RELATIVE_MA_MOVE",		true),
				new UIBooleanParam("SG_MA_POSITIVE_HOME",			true, "Start Movement"),
				new UIBooleanParam("SG_MOVE_TO_MIDDLE",			true, "Start Movement"),
				new UIBooleanParam("SG_LIFT_HOME_DOWN",			true, "Start Lowering"),
				new UIBooleanParam("SG_LIFT_HOME_UP",			true, "Start Lifting"),
				new UIBooleanParam("SG_STOP_LIFT_MOTOR",		true, "Stop"),
				new UIBooleanParam("SG_STOP_MA_MOTOR",			true, "Stop"),
				new UIBooleanParam("CML_MA_MOTOR_LENGTH_INITIALIZED", true, "Set Ma Motor Length To Initialized")
		);
	}
	
	public UIParamGroup rebootApplication() {
		// All three views include this group, so each view gets its own instance built from the
		// same key and the same "Start Reboot" text.
		return new UIParamGroup("Reboot Application", 1, 5, 1,1,
				new UIBooleanParam("REBOOT_APPLICATION",		true, "Start Reboot")
		);
	}
	
	public UIParamGroup rebootApplicationUser() {
		// Builds the same single reboot entry as rebootApplication. It differs only in the second
		// and third numeric arguments passed to UIParamGroup, which here are 0 and 2 instead of 1
		// and 5.
		return new UIParamGroup("Reboot Application", 0, 2, 1,1,
				new UIBooleanParam("REBOOT_APPLICATION",		true, "Start Reboot")
		);
	}

}
