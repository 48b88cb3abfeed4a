/*
 * Pairs one hardware timestamp with a map from parameter ID to value; lookups return NaN for
 * parameters the map lacks.
 */
package ch.bruker.jac.servicegui.data;

import ch.bruker.jac.logger.AbstractLoggedParam;

import java.util.Map;

public class ParameterChangeEvent {
	private final long timestamp;
	private final Map<String, Double> dataValues;
	
	public ParameterChangeEvent(long timestamp, Map<String, Double> values) {
		this.timestamp = timestamp;
		// The map is kept as passed, not copied.
		this.dataValues = values;
	}
	
	public long getHardwareTimestamp() {
		return timestamp;
	}
	
	public double getDataValue(AbstractLoggedParam parameter) {
		Double value = dataValues.get(parameter.getID());
		return value == null ? Double.NaN : value;
	}
}
