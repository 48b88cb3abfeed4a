package ch.bruker.jac.config;

/**
 * Each nested enum lists the parameters of one GUI group of the JAC itself, and its static
 * getGroupName() gives that group's label. The ordinal is the parameter's position in its group.
 */
public interface JacGuiGroupDefinitions {

	enum Sensors {
		JAC_CPU_TEMP,
		JAC_SUPERCAP_TEMP,
		JAC_SUPERCAP_VOLTAGE,
		JAC_SUPPLY_VOLTAGE,
		JAC_FIRMWARE_DATE;

		public static String getGroupName() {
			return "JAC";
		}
	}
}
