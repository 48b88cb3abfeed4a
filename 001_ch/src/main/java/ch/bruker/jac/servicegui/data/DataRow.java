/*
 * Holds a time series of timestamp/value points for one logged parameter, in the order they were
 * appended. Lookups assume ascending timestamps: contains checks the first and last points, and
 * getIndex finds the point at or before a time. truncate and append use these to split and join
 * rows without overlap. getDownsampledRow condenses the points into one per dsFactor with min and
 * max peaks, or transition counts for discrete parameters. It also returns the offset at which the
 * next row's sampling continues.
 */
package ch.bruker.jac.servicegui.data;

import ch.bruker.jac.logger.AbstractLoggedParam;
import ch.bruker.jac.logger.LoggedNumericParam;

import java.util.List;
import java.util.Vector;

public class DataRow {

	/**
	 * Immutable point; toString shows only the timestamp.
	 */
	protected final static class DataPoint {
		public final int timestamp;
		public final float value;

		public DataPoint(int timestamp, float value) {
			this.timestamp = timestamp;
			this.value = value;
		}

		public String toString() {
			return String.format("%d", timestamp);
		}
	}
	
	protected final AbstractLoggedParam type;
	protected Vector<DataPoint> dataPoints = new Vector<>();

	public DataRow(AbstractLoggedParam type) {
		this(type, new Vector<DataPoint>());
	}

	/**
	 * Copies the given list into a new vector, so sublists from getRange and truncate become
	 * independent of the source row.
	 */
	private DataRow(AbstractLoggedParam type, List<DataPoint> dataPoints) {
		this.type = type;
		this.dataPoints = new Vector<>(dataPoints);
	}

	protected DataRow(DataRow other) {
		this(other.type, other.dataPoints);
	}

	public AbstractLoggedParam getType() {
		return type;
	}

	public String getID() {
		return type.getID();
	}

	public String getName() {
		return type.getName();
	}

	public String getUnit()	{
		if(type instanceof LoggedNumericParam)
			return ((LoggedNumericParam)type).getUnit();
		return "";
	}

	/**
	 * Returns the value of the latest point at or before the timestamp, or NaN outside the row's
	 * span.
	 */
	public float getValue(int timestamp) {
		int index = getIndex(timestamp);
		if(index < 0)
			return Float.NaN;
		return dataPoints.get(index).value;
	}

	public boolean contains(int timestamp) {
		if(isEmpty())
			return false;
		if(timestamp >= getFirstTimestamp() && timestamp <= getLastTimestamp())
			return true;
		else
			return false;
	}

	/**
	 * Returns the index of the last point whose timestamp is not above the given one, or -1
	 * outside the span. The start is guessed by linear interpolation, less 10. Example: first 0,
	 * last 1000, 101 points, timestamp 500 gives ratio 0.5 and a start at 40.
	 */
	protected int getIndex(int timestamp) {
		if(!contains(timestamp))
			return -1;
		if(timestamp == getLastTimestamp())
			return getLength()-1;
		// The data points are evenly spaced. Thus, we can always guess correctly.
		// However, the guess maybe be wrong in the case of a truncated data row.
		double ratio = (timestamp-getFirstTimestamp()) / (double)(getLastTimestamp()-getFirstTimestamp());
		int approximateIndex = Math.max(0, (int)(ratio*getLength()) - 10);
		for(int i = approximateIndex; i < getLength()-1; i++) {
			if((timestamp >= dataPoints.get(i).timestamp) && (timestamp < dataPoints.get(i+1).timestamp))
				return i;
			// When the scan starts past the target, i drops to about half its value before the
			// loop's increment continues.
			if(timestamp < dataPoints.get(i).timestamp)
				i = i/2 - 1;
		}
		// Reached only when no pair of neighbouring points brackets the timestamp.
		throw new RuntimeException("Algorithm error");
	}

	/**
	 * Columns 0 to 2 all hold the value and column 3 the timestamp. A bound outside the span is
	 * clamped, the start to index 0 and the end to the last index.
	 */
	public double[][] getAllValuesAndPeaksInRange(int start, int end) {
		if (isEmpty())
			return new double[0][4];
		int startIndex = getIndex(start);
		int endIndex = getIndex(end);
		if (startIndex < 0)
			startIndex = 0;
		if (endIndex < 0)
			endIndex = getLength()-1;
		double[][] retArray = new double[endIndex-startIndex+1][4];
		for (int i = 0, j = startIndex; i < retArray.length; i++, j++) {
			DataPoint current = dataPoints.get(j);
			retArray[i][0] = current.value;
			retArray[i][1] = current.value;
			retArray[i][2] = current.value;
			retArray[i][3] = current.timestamp;
		}
		return retArray;
	}
	
	public void appendValue(float value, int timestamp) {
		dataPoints.add(new DataPoint(timestamp, value));
	}

	public DsDataRow getDownsampledRow(int dsFactor, int dsOffset) {
		if (dsOffset < 0 || dsFactor < 1 || dsOffset >= dsFactor)
			throw new IllegalArgumentException();
		int dsOffsetThis = dsOffset;
		// The index in the following row where sampling continues. Example: length 10, factor 4,
		// offset 1 samples at 1, 5 and 9; (10+4-1-1)%4+1 = 1, so the next offset is 3, which is
		// overall index 13.
		int dsOffsetNext = dsFactor - ((getLength() + dsFactor - dsOffset - 1) % dsFactor + 1);
		// For an empty row the formula gives back dsOffset unchanged.
		if (getLength() == 0)
			return new DsDataRow(getType(), dsFactor, dsOffsetNext, new Vector<DsDataRow.DsDataPoint>(), null,
					null);
		// Reserve 5 more elements than calculated.
		Vector<DsDataRow.DsDataPoint> dsDataPoints = new Vector<>(getLength() / dsFactor + 5);
		int transitionCounter = 0;
		float lastValue = dataPoints.get(0).value;
		float minPeak = Float.POSITIVE_INFINITY;
		float maxPeak = Float.NEGATIVE_INFINITY;
		for (int i = 0; i < getLength(); i++) {
			DataPoint dataPoint = dataPoints.get(i);
			minPeak = Math.min(minPeak, dataPoint.value);
			maxPeak = Math.max(maxPeak, dataPoint.value);
			// For discrete types the max peak counts value changes since the last sample, and the
			// min peak is 0.
			if (type.isDiscrete()) {
				// maxPeak contains the number of transitions
				if (lastValue != dataPoint.value) // direction of transition doesn't matter
					transitionCounter++;
				maxPeak = transitionCounter;
				minPeak = 0;
				lastValue = dataPoint.value;
			}
			// Samples at each phase position and always at the first and last point. Peaks and the
			// transition count restart after each sample.
			if ((i + dsFactor - dsOffsetThis) % dsFactor == 0 || i == getLength() - 1 || i == 0) {
				DsDataRow.DsDataPoint dsDataPoint = new DsDataRow.DsDataPoint(dataPoint.timestamp, dataPoint.value,
						minPeak, maxPeak);
				dsDataPoints.add(dsDataPoint);
				minPeak = dataPoint.value;
				maxPeak = dataPoint.value;
				lastValue = dataPoint.value;
				transitionCounter = 0;
			}
		}
		DsDataRow.DsDataPoint startDataPoint = null;
		DsDataRow.DsDataPoint endDataPoint = null;
		// A nonzero offset means point 0 is not a phase position, so it is split off as the start
		// point.
		if (dsOffsetThis != 0)
			startDataPoint = dsDataPoints.remove(0);
		// The last point is a phase position exactly when the next offset is dsFactor-1. Otherwise
		// it is split off as the end point, or shares the start point if nothing else is left.
		if (dsOffsetNext != dsFactor - 1)
			if (dsDataPoints.size() > 0)
				endDataPoint = dsDataPoints.remove(dsDataPoints.size() - 1);
			else
				endDataPoint = startDataPoint;
		dsDataPoints.trimToSize();
		return new DsDataRow(getType(), dsFactor, dsOffsetNext, dsDataPoints, startDataPoint, endDataPoint);
	}

	/**
	 * Copies the points with start <= timestamp < end, found by linear scan. The copy is empty
	 * when no point reaches start.
	 */
	public DataRow getRange(int rangeStartHwTime, int rangeEndHwTime) {
		int startIndex = dataPoints.size();
		int endIndex = dataPoints.size();
		for (int i = 0; i < dataPoints.size(); i++) {
			if (dataPoints.get(i).timestamp >= rangeStartHwTime) {
				startIndex = i;
				break;
			}
		}
		endIndex = startIndex;
		for (int i = startIndex; i < dataPoints.size(); i++) {
			if (dataPoints.get(i).timestamp >= rangeEndHwTime)
				break;
			endIndex = i+1;
		}
		return new DataRow(this.type, dataPoints.subList(startIndex, endIndex));
	}

	public void append(DataRow other) {
		// A copy of other is cut at this row's last timestamp + 1, so points it shares with this
		// row's end are not duplicated and other is left unchanged.
		DataRow disjoint = getLength() != 0 ? new DataRow(other).truncate(getLastTimestamp() + 1) : other;
		this.dataPoints.addAll(disjoint.dataPoints);
	}

	/**
	 * This row keeps the points before hwTime, and the returned row gets the rest. Example: 10,
	 * 20, 30 cut at 25 gives getIndex 1, moved to 2, so the remainder is [30]. A time before the
	 * first point moves everything; a time after the last moves nothing.
	 */
	public DataRow truncate(int hwTime) {
		if(getLength() == 0 || hwTime > getLastTimestamp())
			return new DataRow(getType(), new Vector<DataPoint>());
		int splitIndex = getIndex(hwTime);
		if(splitIndex < 0 || dataPoints.get(splitIndex).timestamp < hwTime)
			splitIndex += 1;
		DataRow remainder = new DataRow(getType(), dataPoints.subList(splitIndex, getLength()));
		// The tail is removed from this row only after it has been copied into the remainder.
		dataPoints.subList(splitIndex, getLength()).clear();
		return remainder;
	}

	public boolean isEmpty() {
		if(dataPoints.size() == 0)
			return true;
		else
			return false;
	}

	public int getLength() {
		return dataPoints.size();
	}

	/**
	 * Vector.firstElement and lastElement throw NoSuchElementException on an empty row, so callers
	 * check isEmpty or getLength first.
	 */
	public int getFirstTimestamp() {
		return dataPoints.firstElement().timestamp;
	}

	public int getLastTimestamp() {
		return dataPoints.lastElement().timestamp;
	}
}
