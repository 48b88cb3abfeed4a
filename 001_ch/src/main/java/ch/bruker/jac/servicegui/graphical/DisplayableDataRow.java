/*
 * Wraps a logged parameter with the display state of one graph row: its color, whether it is
 * shown, whether it is auto-ranged, and two value ranges. The nominal and the effective range both
 * start as the range given at construction. Most getters delegate to the wrapped parameter.
 * Numeric parameters also supply a unit and a default range, while discrete parameters count as
 * piled rows without a display range. Equality and hashing use only the parameter ID, but ordering
 * is delegated to a comparator supplied per instance, such as one built by createComparator from
 * an ordered array of group names.
 */
package ch.bruker.jac.servicegui.graphical;

import ch.bruker.jac.logger.AbstractLoggedParam;
import ch.bruker.jac.logger.LoggedNumericParam;
import ch.bruker.jac.logger.ValueRange;

import java.awt.Color;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class DisplayableDataRow implements Comparable<DisplayableDataRow> {
	private AbstractLoggedParam type;
	private Color graphColor;
	private ValueRange effDisplayRange;
	private ValueRange nomDisplayRange;
	private boolean isDisplayed = false;
	private boolean isAutoRange = false;
	private Comparator<DisplayableDataRow> comparator;

	public DisplayableDataRow(AbstractLoggedParam type, Color graphColor, ValueRange displayRange, 
			Comparator<DisplayableDataRow> comparator) {
		this(type, graphColor, displayRange, comparator, false);		
	}

	public DisplayableDataRow(AbstractLoggedParam type, Color graphColor, ValueRange displayRange, 
			Comparator<DisplayableDataRow> comparator, boolean isDisplayed) {
		this.type = type;
		this.graphColor = graphColor;
		// Both ranges start as the same object; setEffDisplayRange replaces only the effective
		// one, so GraphicalDataTab.normalScale can copy the nominal range back.
		this.effDisplayRange = displayRange;
		this.nomDisplayRange = displayRange;
		this.comparator = comparator;
		this.isDisplayed = isDisplayed;
	}

	public AbstractLoggedParam getType() {
		return type;
	}

	/**
	 * Discrete parameters are piled rows; GraphicalDataTab counts the displayed ones in
	 * nrOfPiledGraphs.
	 */
	public boolean isPiledType() {
		return type.isDiscrete();
	}
	
	public boolean isAutoRange() {
		return isAutoRange;
	}
	
	public void setAutoRange(boolean isAutoRange) {
		this.isAutoRange = isAutoRange;
	}

	public boolean hasDisplayRange() {
		return !type.isDiscrete();
	}

	/**
	 * Effective display range, or null if the row has no display range
	 */
	public ValueRange getEffDisplayRange() {
		// The range stays stored for discrete rows but is hidden by returning null, so the printed
		// legend shows " - " for them.
		if(hasDisplayRange()) {
			return effDisplayRange;
		} else {
			return null;
		}
	}

	public void setEffDisplayRange(ValueRange displayRange) {
		this.effDisplayRange = displayRange;
	}

	/**
	 * Nominal display range, or null if the row has no display range
	 */
	public ValueRange getNomDisplayRange() {
		if(hasDisplayRange()) {
			return nomDisplayRange;
		} else {
			return null;
		}
	}

	public void setNomDisplayRange(ValueRange displayRange) {
		this.nomDisplayRange = displayRange;
	}

	public ValueRange getDefaultDisplayRange() {
		// Only numeric parameters carry a GUI default range; every other parameter type yields
		// null.
		if(type instanceof LoggedNumericParam) {
			return ((LoggedNumericParam) type).getGuiDefaultRange();
		} else {
			return null;
		}
	}

	public String getGuiGroup() {
		return type.getGuiGroup();
	}
	
	public int getGuiOrder() {
		return type.getGuiOrder();
	}

	public boolean isDisplayed() {
		return isDisplayed;
	}

	public void setDisplayed(boolean displayed) {
		this.isDisplayed = displayed;
	}

	public Color getGraphColor() {
		return graphColor;
	}

	public void setGraphColor(Color newColor) {
		graphColor = newColor;
	}

	public String getName() {
		return type.getName();
	}

	public String getID() {
		return type.getID();
	}

	public String getUnit() {
		// Non-numeric parameters give an empty unit instead of null, so labels built from it, such
		// as the base/div range text, just omit the unit.
		if(type instanceof LoggedNumericParam) {
			return ((LoggedNumericParam) type).getUnit();
		} else {
			return "";
		}
	}

	public String valueToString(double value) {
		return type.valueToString(value);
	}

	public String valueToString(double value, double error) {
		return type.valueToString(value, error);
	}

	@Override
	public String toString() {
		return getName();
	}

	@Override
	public int hashCode() {
		// Only the ID feeds the hash, matching equals: two rows with the same ID but different
		// colors or ranges are equal.
		final int prime = 31;
		int hashCode = 1;
		hashCode = prime * hashCode + getID().hashCode();
		return hashCode;
	}
	
	@Override
	public boolean equals(Object other) {
		if(other instanceof DisplayableDataRow) {
			if(((DisplayableDataRow) other).getID().equals(getID())) {
				return true;
			}
		} 
		return false;
	}
	
	@Override
	public int compareTo(DisplayableDataRow other) {
		// Sorted collections such as the TreeMap in GraphicalDataTab.autoScale order and key rows
		// by this result, not by equals.
		return comparator.compare(this, other);
	}

	public static Comparator<DisplayableDataRow> createComparator(final String[] groups) {
		final List<String> list = Arrays.asList(groups);
		return new Comparator<DisplayableDataRow>() {
			@Override
			public int compare(DisplayableDataRow o1, DisplayableDataRow o2) {
				// indexOf gives -1 for a group not in the array, so rows in listed groups sort
				// before all others, and listed groups follow array order. With groups {"A","B"},
				// a row in B against a row in A gives 1 - 0 = 1, so A comes first; two unlisted
				// rows both get -1 and fall through to GUI order.
				int i1 = list.indexOf(o1.getGuiGroup());
				int i2 = list.indexOf(o2.getGuiGroup());
				if(i1 >= 0 && i2 < 0) {
					return -1;
				} else if(i1 < 0 && i2 >= 0) {
					return 1;
				} else {
					if(i1 != i2) {
						return i1 - i2;
					} else if((o1.getGuiOrder() >= 0) && (o2.getGuiOrder() < 0)) {
						return 1;
					} else if((o1.getGuiOrder() < 0) && (o2.getGuiOrder() >= 0)) {
						return -1;
					} else if(o1.getGuiOrder() != o2.getGuiOrder()) {
						return o1.getGuiOrder() - o2.getGuiOrder();
					} else {
						return o1.getName().compareTo(o2.getName());
					}
				}
			}
		};
	}

}
