/*
 * Defines the fixed catalogue of supported system kinds, each configured through a fluent Builder
 * that collects a display name, group, system type, status panel class, visible plot parameters,
 * timer commands per user level, default preferences and a temporary-login flag. Each constant
 * creates its Builder inline, and the enum constructor copies the collected values into final
 * fields, turning the plot list and timer table into immutable Guava collections. Callers look a
 * constant up by filesystem-safe name, by system-type name or by numeric type code, then ask it
 * for default preference values or a freshly reloaded status panel created by reflection.
 */
package ch.bruker.jac.servicegui.systems;

import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.servicegui.JacServiceGui;
import ch.bruker.jac.servicegui.status.AlphaStatusPanel;
import ch.bruker.jac.servicegui.status.CfpuStatusPanel;
import ch.bruker.jac.servicegui.status.CmuBnlStatusPanel;
import ch.bruker.jac.servicegui.status.CmuCfStatusPanel;
import ch.bruker.jac.servicegui.status.CmuRsStatusPanel;
import ch.bruker.jac.servicegui.status.CmuRzStatusPanel;
import ch.bruker.jac.servicegui.status.Cu5MriStatusPanel;
import ch.bruker.jac.servicegui.status.Cu5StatusPanel;
import ch.bruker.jac.servicegui.status.DdnpStatusPanel;
import ch.bruker.jac.servicegui.status.LevelsensorStatusPanel;
import ch.bruker.jac.servicegui.status.MasCrpLiftStatusPanel;
import ch.bruker.jac.servicegui.status.MasCrpPumpStationStatusPanel;
import ch.bruker.jac.servicegui.status.MmsBmpc3StatusPanel;
import ch.bruker.jac.servicegui.status.MmsBmu50UsrStatusPanel;
import ch.bruker.jac.servicegui.status.MmsBmu51UsRStatusPanel;
import ch.bruker.jac.servicegui.status.MmsBmu52UsStatusPanel;
import ch.bruker.jac.servicegui.status.MmsBmu53CfStatusPanel;
import ch.bruker.jac.servicegui.status.PcuStatusPanel;
import ch.bruker.jac.servicegui.status.RetrofitBmpcStatusPanel;
import ch.bruker.jac.servicegui.status.RetrofitCuStatusPanel;
import ch.bruker.jac.servicegui.status.StatusPanel;
import ch.bruker.jac.servicegui.status.StatusTab;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;

import java.util.HashMap;

/**
 * The lookup methods scan constants in declaration order, so if two constants could match the same
 * key, the earlier one is returned.
 */
public enum JacType {
    /**
     * No statusTab, timers or plot restriction, so this type gets the base StatusPanel, an empty
     * timer table and a null visiblePars.
     */
    NONE (new Builder("JAC", Groups.NONE, JacPublicDefinitions.SystemType.JAC)),

    /**
     * The single timer is registered for all three user levels; show_axes false repeats the
     * builder default, so it only matters if that default changes.
     */
    PCU (new Builder("Prodigy", Groups.CRYO_COOLING_DEVICE, JacPublicDefinitions.SystemType.PCU)
            .statusTab(PcuStatusPanel.class)
            .addTimer("PCU_PRODIGY_TIMER_COMMAND", "Prodigy FSM", JacPublicDefinitions.UserLevel.USER, JacPublicDefinitions.UserLevel.SERVICE, JacPublicDefinitions.UserLevel.DEVELOPER)
            .changeDefault("show_axes", false)),

    /**
     * Like every CMU constant, this one disables temporary login and turns axes on;
     * restrictUserPlots limits user plots to the listed parameter ids.
     */
    CMU_RS (new Builder("CMU-RS", Groups.CRYOSTAT_MONITORING_UNIT, JacPublicDefinitions.SystemType.CMURS)
            .statusTab(CmuRsStatusPanel.class).noTempLogin().changeDefault("show_axes", true)
            .restrictUserPlots(
                    "CMU_PT100_TEMPERATURE0",
                    "CMU_COMPRESSOR_FLOW",
                    "CMU_COMPRESSOR_TEMP",
                    "CMU_COMPRESSOR_ROOM_TEMP",
                    "CMU_COMPRESSOR_STATE",
                    "CMU_RS_TEMPERATURE2",
                    "CMU_RS_PTC_TEMPERATURE",
                    "CMU_HE_LEVEL_STATE"
            )
    ),

    CMU_BNL (new Builder("CMU-BNL", Groups.CRYOSTAT_MONITORING_UNIT, JacPublicDefinitions.SystemType.CMUBNL)
            .statusTab(CmuBnlStatusPanel.class).noTempLogin().changeDefault("show_axes", true)
            .restrictUserPlots(
                    "CMU_PT100_TEMPERATURE0",
                    "CMU_N2PRESSURE",
                    "CMU_COMPRESSOR_FLOW",
                    "CMU_COMPRESSOR_TEMP",
                    "CMU_COMPRESSOR_ROOM_TEMP",
                    "CMU_HE_LEVEL_STATE",
                    "CMU_COMPRESSOR_STATE",
                    "CMU_CONTROLLER0_HEATER_TOTAL_W",
                    "CMU_N2_LEVEL"
            )
    ),

    /**
     * Reuses the CMU-BNL status panel but calls no restrictUserPlots, so its visiblePars stays
     * null; calling changeDefault before statusTab makes no difference because each builder call
     * sets an independent field.
     */
    CMU_BHNL (new Builder("CMU-BHNL", Groups.CRYOSTAT_MONITORING_UNIT, JacPublicDefinitions.SystemType.CMUBHNL).noTempLogin()
            .changeDefault("show_axes", true).statusTab(CmuBnlStatusPanel.class)
    ),

    CMU_RZ (new Builder("CMU-RZ", Groups.CRYOSTAT_MONITORING_UNIT, JacPublicDefinitions.SystemType.CMURZ)
            .statusTab(CmuRzStatusPanel.class).noTempLogin().changeDefault("show_axes", true)
            .restrictUserPlots(
                    "CMU_PT100_TEMPERATURE0",
                    "CMU_HE_PRESSURE",
                    "CMU_COMPRESSOR_FLOW",
                    "CMU_COMPRESSOR_TEMP",
                    "CMU_COMPRESSOR_ROOM_TEMP",
                    "CMU_COMPRESSOR_STATE",
                    "CMU_RZ_BSMS_SHIELD_TEMPERATURE",
                    "CMU_HE_LEVEL",
                    "CMU_CONTROLLER1_HEATER_TOTAL_MW"
            )
    ),

    /**
     * CMU_COMPRESSOR_STATE appears twice among these 14 arguments; ImmutableSet.copyOf in the
     * constructor keeps one copy, so visiblePars holds 13 ids.
     */
    CMU_CF (new Builder("CMU-CF", Groups.CRYOSTAT_MONITORING_UNIT, JacPublicDefinitions.SystemType.CMUCF)
            .statusTab(CmuCfStatusPanel.class).noTempLogin().changeDefault("show_axes", true)
            .restrictUserPlots(
                    "CMU_COMPRESSOR_FLOW",
                    "CMU_COMPRESSOR_TEMP",
                    "CMU_COMPRESSOR_ROOM_TEMP",
                    "CMU_COMPRESSOR_STATE",
                    "CMU_VACUUM",
                    "CMU_VACUUM_RAW",
                    "CMU_COMPRESSOR_STATE",
                    "CMU_COMPRESSOR_TEMP_DISCHARGE",
                    "CMU_COMPRESSOR_TEMP_WATER_OUT",
                    "CMU_COMPRESSOR_TEMP_WATER_IN",
                    "CMU_COMPRESSOR_TEMP_OIL",
                    "CMU_COMPRESSOR_PRES_RETURN",
                    "CMU_COMPRESSOR_PRES_SUPPLY",
                    "CMU_COMPRESSOR_OP_HRS"
            )
    ),

    LEVELSENSOR (new Builder("Level Sensor", Groups.LEVELSENSOR, JacPublicDefinitions.SystemType.LEVELSENSOR)
            .statusTab(LevelsensorStatusPanel.class)
    ),

    ALPHA (new Builder("Alpha Polarizer", Groups.ALPHA_POLARIZER, JacPublicDefinitions.SystemType.ALPHA_POLARIZER)
            .statusTab(AlphaStatusPanel.class)),

    /**
     * After these calls, the timer table's USER row holds only CU5_FSM_COMMAND, while the SERVICE
     * and DEVELOPER rows each hold all three commands with their labels.
     */
    CU5 (new Builder("CU/5", Groups.CRYO_COOLING_DEVICE, JacPublicDefinitions.SystemType.CU5)
            .statusTab(Cu5StatusPanel.class)
            .addTimer("CU5_FSM_COMMAND", "CU/5 FSM", JacPublicDefinitions.UserLevel.USER, JacPublicDefinitions.UserLevel.SERVICE, JacPublicDefinitions.UserLevel.DEVELOPER)
            .addTimer("CU5_SERVICE_FSM_COMMAND", "CU/5 FSM (Service)", JacPublicDefinitions.UserLevel.SERVICE, JacPublicDefinitions.UserLevel.DEVELOPER)
            .addTimer("CU5_VACUUM_COMMAND", "Vacuum FSM", JacPublicDefinitions.UserLevel.SERVICE, JacPublicDefinitions.UserLevel.DEVELOPER)
            .changeDefault("show_axes", false)),

    /**
     * Shares all three timer commands with CU5 and differs only in name, system type and status
     * panel class.
     */
    CU5_MRI (new Builder("CU/5 MRI", Groups.CRYO_COOLING_DEVICE, JacPublicDefinitions.SystemType.CU5_MRI)
            .statusTab(Cu5MriStatusPanel.class)
            .addTimer("CU5_FSM_COMMAND", "CU/5 FSM", JacPublicDefinitions.UserLevel.USER, JacPublicDefinitions.UserLevel.SERVICE, JacPublicDefinitions.UserLevel.DEVELOPER)
            .addTimer("CU5_SERVICE_FSM_COMMAND", "CU/5 FSM (Service)", JacPublicDefinitions.UserLevel.SERVICE, JacPublicDefinitions.UserLevel.DEVELOPER)
            .addTimer("CU5_VACUUM_COMMAND", "Vacuum FSM", JacPublicDefinitions.UserLevel.SERVICE, JacPublicDefinitions.UserLevel.DEVELOPER)
            .changeDefault("show_axes", false)),

    RETROFIT_CU (new Builder("Retrofit CU", Groups.CRYO_COOLING_DEVICE, JacPublicDefinitions.SystemType.RETROFIT_CU)
            .statusTab(RetrofitCuStatusPanel.class)
            .addTimer("CUX_COMMAND", "Cooling Unit", JacPublicDefinitions.UserLevel.USER, JacPublicDefinitions.UserLevel.SERVICE, JacPublicDefinitions.UserLevel.DEVELOPER)
            .addTimer("CUX_SERVICE_COMMAND", "Cooling Unit (Service)", JacPublicDefinitions.UserLevel.SERVICE, JacPublicDefinitions.UserLevel.DEVELOPER)
            .changeDefault("show_axes", false)),

    RETROFIT_BMPC (new Builder("Retrofit BMPC", Groups.MAGNET_MONITORING_UNIT, JacPublicDefinitions.SystemType.RETROFIT_BMPC)
            .statusTab(RetrofitBmpcStatusPanel.class).changeDefault("show_axes", true)
    ),

    /**
     * The plot list matches the BMU-5.1 list plus MMS_CONTROLLER1_HEATER_MW at the end.
     */
    MMS_BMU_50_USR (new Builder("BMU-5.0 USR", Groups.MAGNET_MONITORING_UNIT, JacPublicDefinitions.SystemType.MMS_BMU_50_USR)
            .statusTab(MmsBmu50UsrStatusPanel.class).changeDefault("show_axes", true)
            .restrictUserPlots(
                    "MMS_L1_HE_LEVEL",
                    "MMS_P1_HEPRESS_FILT",
                    "MMS_T1",
                    "MMS_T2",
                    "MMS_BAT_CHARGE",
                    "MMS_COMPRESSOR_FLOW_1",
                    "MMS_COMPRESSOR_TEMP_1",
                    "MMS_COMPRESSOR_ROOM_TEMP_1",
                    "MMS_S5_BURST_DISK_BROKEN",
                    "MMS_S6_FIELD_DET",
                    "MMS_MAGNET_CN",
                    "MMS_WARNING_LAMP_CN",
                    "MMS_COMPRESSOR_STATE_1",
                    "COMPRESSOR_TEMP_DISCHARGE_1",
                    "COMPRESSOR_TEMP_WATER_OUT_1",
                    "COMPRESSOR_TEMP_WATER_IN_1",
                    "COMPRESSOR_TEMP_OIL_1",
                    "COMPRESSOR_PRES_RETURN_1",
                    "COMPRESSOR_PRES_SUPPLY_1",
                    "COMPRESSOR_OP_HRS_1",
                    "MMS_CONTROLLER1_HEATER_MW"
            )),

    MMS_BMU_51_US_R (new Builder("BMU-5.1 US/R", Groups.MAGNET_MONITORING_UNIT, JacPublicDefinitions.SystemType.MMS_BMU_51_US_R)
            .statusTab(MmsBmu51UsRStatusPanel.class).changeDefault("show_axes", true)
            .restrictUserPlots(
                    "MMS_L1_HE_LEVEL",
                    "MMS_P1_HEPRESS_FILT",
                    "MMS_T1",
                    "MMS_T2",
                    "MMS_BAT_CHARGE",
                    "MMS_COMPRESSOR_FLOW_1",
                    "MMS_COMPRESSOR_TEMP_1",
                    "MMS_COMPRESSOR_ROOM_TEMP_1",
                    "MMS_S5_BURST_DISK_BROKEN",
                    "MMS_S6_FIELD_DET",
                    "MMS_MAGNET_CN",
                    "MMS_WARNING_LAMP_CN",
                    "MMS_COMPRESSOR_STATE_1",
                    "COMPRESSOR_TEMP_DISCHARGE_1",
                    "COMPRESSOR_TEMP_WATER_OUT_1",
                    "COMPRESSOR_TEMP_WATER_IN_1",
                    "COMPRESSOR_TEMP_OIL_1",
                    "COMPRESSOR_PRES_RETURN_1",
                    "COMPRESSOR_PRES_SUPPLY_1",
                    "COMPRESSOR_OP_HRS_1"
            )),

    MMS_BMU_52_US (new Builder("BMU-5.2 US", Groups.MAGNET_MONITORING_UNIT, JacPublicDefinitions.SystemType.MMS_BMU_52_US)
            .statusTab(MmsBmu52UsStatusPanel.class).changeDefault("show_axes", true)
            .restrictUserPlots(
                    "MMS_L1_HE_LEVEL",
                    "MMS_L2_N2_LEVEL",
                    "MMS_BAT_CHARGE",
                    "MMS_S5_BURST_DISK_BROKEN",
                    "MMS_S6_FIELD_DET",
                    "MMS_MAGNET_CN"
            )),

    MMS_BMU_53_CF (new Builder("BMU-5.3 CF", Groups.MAGNET_MONITORING_UNIT, JacPublicDefinitions.SystemType.MMS_BMU_53_CF)
            .changeDefault("show_axes", true)
            .statusTab(MmsBmu53CfStatusPanel.class)
            .restrictUserPlots(
                    "MMS_P1_HEPRESS_FILT",
                    "MMS_BAT_CHARGE",
                    "MMS_T1",
                    "MMS_T2",
                    "MMS_COMPRESSOR_FLOW_1",
                    "MMS_COMPRESSOR_TEMP_1",
                    "MMS_COMPRESSOR_ROOM_TEMP_1",
                    "MMS_S5_BURST_DISK_BROKEN",
                    "MMS_S6_FIELD_DET",
                    "MMS_MAGNET_CN",
                    "MMS_WARNING_LAMP_CN",
                    "MMS_COMPRESSOR_STATE_1",
                    "COMPRESSOR_TEMP_DISCHARGE_1",
                    "COMPRESSOR_TEMP_WATER_OUT_1",
                    "COMPRESSOR_TEMP_WATER_IN_1",
                    "COMPRESSOR_TEMP_OIL_1",
                    "COMPRESSOR_PRES_RETURN_1",
                    "COMPRESSOR_PRES_SUPPLY_1",
                    "COMPRESSOR_OP_HRS_1",
                    "MMS_AC_FSM_STATE",
                    "MMS_ACA_FSM_STATE"
            )),

    /**
     * Both BMPC III variants here use MmsBmpc3StatusPanel and leave visiblePars null.
     */
    MMS_BMPC_3_21T_FTMS (new Builder("BMPC III 21T FTMS", Groups.MAGNET_MONITORING_UNIT, JacPublicDefinitions.SystemType.MMS_BMPC_3_21T_FTMS)
            .statusTab(MmsBmpc3StatusPanel.class).changeDefault("show_axes", true)
    ),

    MMS_BMPC_3 (new Builder("BMPC III", Groups.MAGNET_MONITORING_UNIT, JacPublicDefinitions.SystemType.MMS_BMPC_3)
            .statusTab(MmsBmpc3StatusPanel.class).changeDefault("show_axes", true)
    ),

    /**
     * No statusTab call, so createStatusPanel instantiates the base StatusPanel class for this
     * type.
     */
    MMS_BMPC_3_AEON (new Builder("BMPC III Aeon", Groups.MAGNET_MONITORING_UNIT, JacPublicDefinitions.SystemType.MMS_BMPC_3_AEON)
            .changeDefault("show_axes", true)
    ),

    MAS_CRP_LIFT (new Builder("MAS CRP Lift", Groups.MASCRP_LIFT, JacPublicDefinitions.SystemType.MASCRP_LIFT)
            .statusTab(MasCrpLiftStatusPanel.class).changeDefault("show_axes", true)
            .restrictUserPlots(
                    "LMCB_MAGIC_ANGLE_HOME",
                    "LMCB_MAGIC_ANGLE_END_POSITION",
                    "LMCB_MAGIC_ANGLE_LIMITER_UP",
                    "LMCB_MAGIC_ANGLE_LIMITER_DOWN",
                    "LMCB_ROCKER_FULL_PRESSED",
                    "LMCB_ROCKER_UP",
                    "LMCB_ROCKER_DOWN",
                    "LMCB_LIFT_UP",
                    "LMCB_Z_ROTATION_UNLOCKED",
                    "LMCB_Z_ROTATION_LOCKED",
                    "LMCB_LIFT_DOWN",
                    "MEASURED_B_FIELD_VALUE",
                    "CML_MA_TARGET",
                    "CML_MA_MOTOR_POSITION",
                    "CML_LIFT_MOTOR_POSITION",
                    "CML_MANUAL_MA_SEARCH_TARGET",
                    "CML_LIFT_CURRENT_VALUE",
                    "CML_MA_CURRENT_VALUE",
                    "CML_FSM_STATE",
                    "CML_DETAILED_STATE",
                    "LMCB_PRESSURE",
                    "CML_PROBE_TEMP_EJ_THR",
                    "CML_PROBE_TEMPERATURE",
                    "SENIS_PROBE_TEMPERATURE",
                    "SENIS_BOX_TEMPERATURE"
            )
    ),

    MMS_CFPU (new Builder("Pump Unit", Groups.CF_PUMP_UNIT, JacPublicDefinitions.SystemType.MMS_CFPU)
            .statusTab(CfpuStatusPanel.class).changeDefault("show_axes", true)
    ),

    DDNP (new Builder("D-DNP", Groups.DDNP, JacPublicDefinitions.SystemType.DDNP)
            .statusTab(DdnpStatusPanel.class).changeDefault("show_axes", true)),

    MASCRP_PUMPSTATION (new Builder("MAS CRP Pump Station", Groups.MASCRP_PUMPSTATION, JacPublicDefinitions.SystemType.MASCRP_PUMPSTATION)
            .statusTab(MasCrpPumpStationStatusPanel.class).changeDefault("show_axes", false)),

    /**
     * Like the Aeon entry, this one has no statusTab call and falls back to the base StatusPanel.
     */
    AV4I_BSMS (new Builder("AV4i/BSMS", Groups.AV4I_BSMS, JacPublicDefinitions.SystemType.AV4I_BSMS)
            .changeDefault("show_axes", true));

    /**
     * This is the builder's own map, taken over without copying, and it stays mutable, so any
     * change to it or to a stored value such as the colors map is seen by every later getDefault
     * call.
     */
    private final HashMap<String, Object> defaultPrefs;

    public final String name;

    public final Groups group;

    public final JacPublicDefinitions.SystemType type;

    /**
     * Null when restrictUserPlots was never called, which differs from the empty set produced by
     * calling it with no arguments.
     */
    public final ImmutableSet<String> visiblePars;

    /**
     * Class instantiated by createStatusPanel; StatusPanel itself when the builder had no
     * statusTab call.
     */
    private final Class<? extends StatusPanel> statusPanelClass;

    /**
     * Rows are user levels, columns are parameter ids and values are display labels; a level with
     * no timers has an empty row.
     */
    public final ImmutableTable<JacPublicDefinitions.UserLevel, String, String> timerPars;

    /**
     * False only for constants whose builder called noTempLogin, which are the five CMU constants.
     */
    public final boolean allowTempLogin;

    /**
     * Builds a new panel on each call via reflection: getConstructor finds only a public
     * constructor taking exactly a StatusTab, and reload runs before the panel is returned. Any
     * reflective failure or exception thrown from that constructor or from reload is rethrown
     * unchecked as a RuntimeException.
     */
    public StatusPanel createStatusPanel(StatusTab parent) {
        try {
            StatusPanel panel = statusPanelClass.getConstructor(StatusTab.class).newInstance(parent);
            panel.reload();
            return panel;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Returns the stored object itself, or null for an unknown id; values may be Booleans,
     * Strings, a map, or Integers holding enum ordinals for scaling and timezone.
     */
    public Object getDefault(String id) {
        return defaultPrefs.get(id);
    }

    /**
     * Removes every character that is not a letter, digit, underscore, hyphen or dot, for example
     * "CU/5 MRI" becomes "CU5MRI" and "BMU-5.1 US/R" becomes "BMU-5.1USR".
     */
    public String getFsName() {
        return name.replaceAll("[^A-Za-z0-9_\\-.]", "");
    }

    /**
     * String conversion yields the display name, such as "Prodigy", rather than the constant name
     * PCU.
     */
    @Override
    public String toString() {
        return name;
    }

    /**
     * Compares the argument with each constant's getFsName result and returns the first match, or
     * null if none match; a null argument throws NullPointerException because equals is called on
     * it.
     */
    public static JacType getByFsName(String fileSystemCompatibleName) {
        for (JacType system : values()) {
            if (fileSystemCompatibleName.equals(system.getFsName()))
                return system;
        }
        return null;
    }

    /**
     * Matches against the string form of each constant's system type, not against the enum
     * constant name or display name; returns null when nothing matches.
     */
    public static JacType getByTypeName(String systemType) {
        for (JacType system : values()) {

            if (systemType.equals(system.type.toString()))
                return system;
        }
        return null;
    }

    /**
     * Matches the numeric value field of each constant's system type; returns null for an unknown
     * code.
     */
    public static JacType getByID(int typeCode) {
        for (JacType system : values()) {
            if (typeCode == system.type.value)
                return system;
        }
        return null;
    }

    /**
     * Mutable collector used only while each constant is built; every setter returns this so calls
     * can be chained in any order, and a later call for the same key overwrites an earlier one.
     */
    private static class Builder {
        private String name;
        private Groups group;
        private JacPublicDefinitions.SystemType corbaEnum;
        /**
         * Default used when statusTab is never called.
         */
        private Class<? extends StatusPanel> statusPanelClass = StatusPanel.class;
        /**
         * Stays null unless restrictUserPlots is called, which the enum constructor carries over
         * as a null visiblePars.
         */
        private String[] visiblePars;
        private HashMap<String, Object> defaultPrefs = new HashMap<String, Object>();
        /**
         * Mutable HashBasedTable filled by addTimer and copied into an ImmutableTable by the enum
         * constructor.
         */
        private Table<JacPublicDefinitions.UserLevel, String, String> timerPars = HashBasedTable.create();
        /**
         * Temporary login is allowed unless noTempLogin is called.
         */
        private boolean allowTempLogin = true;

        Builder(String name, Groups group, JacPublicDefinitions.SystemType corbaEnum) {
            this.name = name;
            this.group = group;
            this.corbaEnum = corbaEnum;
            // note: all default values should really be set here in order to have a complete list available for users

            defaultPrefs.put("scaling", Settings.ScalingModes.BASE_DIV.ordinal());
            // Scaling and timezone are stored as ordinal ints, so readers compare against ordinal
            // values rather than enum constants.
            defaultPrefs.put("timezone", Settings.Timezones.FROM_JAC.ordinal());
            defaultPrefs.put("textlog_in_timeline", true);
            // Base value that most constants later overwrite through changeDefault("show_axes",
            // ...).
            defaultPrefs.put("show_axes", false);
            defaultPrefs.put("round_axis_range", true);
            defaultPrefs.put("show_grid", true);
            defaultPrefs.put("shade_outliers", true);
            // Each builder creates its own empty map, so constants do not share a colors map, but
            // every getDefault("colors") call on one constant returns that same instance.
            defaultPrefs.put("colors", new HashMap<String, Integer>());
            // The working path is built once, when the enum class initialises, from
            // JacServiceGui.USER_HOME with "/jac_servicegui" appended.
            defaultPrefs.put("working_path", JacServiceGui.USER_HOME + "/jac_servicegui");
            defaultPrefs.put("open_dialog_path", JacServiceGui.USER_HOME);
        }

        <T extends StatusPanel> Builder statusTab(Class<T> statusPanelClass) {
            // The type bound only lets StatusPanel subclasses through; the required StatusTab
            // constructor is checked later, in createStatusPanel.
            this.statusPanelClass = statusPanelClass;
            return this;
        }

        Builder restrictUserPlots(String... pars) {
            // Keeps the varargs array as given; duplicates are removed only later, when the
            // constructor builds the ImmutableSet.
            this.visiblePars = pars;
            return this;
        }

        Builder changeDefault(String id, Object val) {
            // Because put replaces existing entries, this overrides the constructor's defaults for
            // the same id and can also add new ids.
            this.defaultPrefs.put(id, val);
            return this;
        }

        <E extends Enum<E>> Builder changeDefault(String id, E val) {
            // Overload resolution picks this more specific overload for enum arguments; it stores
            // the enum constant itself, unlike the ordinal ints used for scaling and timezone.
            defaultPrefs.put(id, val);
            return this;
        }

        /**
         * Adds one table cell per listed user level, so a level gets the timer only if it is named
         * here; with no levels, nothing is added, and repeating a level and parId replaces its
         * label.
         */
        Builder addTimer(String parId, String label, JacPublicDefinitions.UserLevel... users) {
            for (JacPublicDefinitions.UserLevel user : users) {
                timerPars.put(user, parId, label);
            }
            return this;
        }

        Builder noTempLogin() {
            allowTempLogin = false;
            return this;
        }
    }

    /**
     * Runs once per constant during class initialisation, copying builder state into final fields;
     * the builder is not kept afterwards.
     */
    JacType(Builder builder) {
        this.name = builder.name;
        this.group = builder.group;
        this.type = builder.corbaEnum;
        this.statusPanelClass = builder.statusPanelClass;
        // A null builder list stays null rather than becoming an empty set, so callers can tell
        // that no plot restriction exists.
        this.visiblePars = builder.visiblePars != null ? ImmutableSet.copyOf(builder.visiblePars) : null;
        this.defaultPrefs = builder.defaultPrefs;
        // The snapshot is immutable and keeps the builder's row and column layout, so timer
        // entries cannot change after construction.
        this.timerPars = ImmutableTable.copyOf(builder.timerPars);
        this.allowTempLogin = builder.allowTempLogin;
    }

}
