package ch.bruker.jac.logger;

import java.io.Serializable;

/**
 * A range of values from min to max, both included.
 */
public class ValueRange implements Serializable {

	private static final long serialVersionUID = 1L;

	public final double min;
	public final double max;

	public ValueRange(double min, double max) {
		this.min = min;
		this.max = max;
	}

	/**
	 * @return true if min and max are finite numbers and min is below max
	 */
	public boolean isValid() {
		return !Double.isNaN(min) && !Double.isInfinite(min) && !Double.isNaN(max) && !Double.isInfinite(max)
				&& min < max;
	}

	public boolean isValueInRange(double value) {
		return value >= min && value <= max;
	}

	@Override
	public String toString() {
		return "[" + min + ", " + max + "]";
	}
}
