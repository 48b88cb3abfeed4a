package ch.bruker.jac.servicegui.data;

import ch.bruker.jac.logger.AbstractLoggedParam;
import ch.bruker.jac.logger.LoggedNumericParam;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;
import java.util.Vector;

/**
 * Downsampled row of one logged parameter. getIndex and append rely on the data points being in
 * ascending timestamp order. startDataPoint and endDataPoint, when set, are kept outside the list
 * and widen the range the row covers.
 */
public class DsDataRow implements Externalizable {
	/**
	 * Changing this makes streams written by writeExternal unreadable.
	 */
	private static final long serialVersionUID = -3219618575489529734L;

	private AbstractLoggedParam type;	
	private int dsFactor;	// downsampling factor of the row
	private int dsOffset;	// row starts at a fixed time offset, specified in downsampled time ticks
	private Vector<DsDataPoint> dataPoints;
	
	private DsDataPoint startDataPoint;
	private DsDataPoint endDataPoint;
	
	/**
	 * Immutable, and rows may share instances, so peaks are changed by replacing a point, never by
	 * editing it.
	 */
	protected static class DsDataPoint {
		public final int timestamp;
		public final float value, minPeak, maxPeak;
		public DsDataPoint(int timestamp, float value, float minPeak, float maxPeak) {
			this.timestamp = timestamp;
			this.value = value;
			this.minPeak = minPeak;
			this.maxPeak = maxPeak;
		}
		public String toString() {
			return String.format("%d", timestamp);
		}
	}
	
	/**
	 * Externalizable needs a public no-arg constructor; readExternal then fills the fields.
	 */
	@Deprecated
	public DsDataRow() {
		dataPoints = new Vector<DsDataPoint>();
	}
		
	/**
	 * Copies the point list but shares the immutable points, including the start and end points.
	 */
	protected DsDataRow(DsDataRow other) {
		this(other.type, other.dsFactor, other.dsOffset, other.dataPoints, other.startDataPoint, other.endDataPoint);
	}
	
	protected DsDataRow(AbstractLoggedParam type, int dsFactor, int dsOffset, List<DsDataPoint> dataPoints, DsDataPoint startDataPoint, DsDataPoint endDataPoint) {
		this.type = type;
		this.dsFactor = dsFactor;
		this.dsOffset = dsOffset;
		this.dataPoints = new Vector<DsDataPoint>(dataPoints);
		this.startDataPoint = startDataPoint;
		this.endDataPoint = endDataPoint;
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
	
	public String getUnit() {
		if(type instanceof LoggedNumericParam)
			return ((LoggedNumericParam) type).getUnit();
		else
			return "";
	}
	
	/**
	 * Returns the value of the datapoint at the given time
	 * @param timestamp
	 * @return value
	 */
	public float getValue(final int timestamp) {
		// The array holds min peak, value, max peak and timestamp, so index 1 is the value. It is
		// NaN when the timestamp is outside the row.
		return getValueAndPeaks(timestamp)[1];
	}
	
	/**
	 * Checks whether timestamp is within range of this downsampled data row
	 * @param timestamp
	 * @return true if current row contains the timestamp, false otherwise
	 */
	public boolean contains(final int timestamp) {
		if(isEmpty()) {
			return false;
		}
		
		// Uses the start and end points when set, so the range can reach past the first and last
		// stored points.
		int end = endDataPoint != null ? endDataPoint.timestamp : getLastTimestamp();
		int start = startDataPoint != null ? startDataPoint.timestamp : getFirstTimestamp();
		
		if(timestamp >= start && timestamp <= end) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the value, minimum and maximum peak and timestamp of the datapoint at the given time
	 * @param timestamp
	 * @return minimum peak, value, maximum peak and timestamp
	 */
	public float[] getValueAndPeaks(final int timestamp) {
		final int index = getIndex(timestamp);
		if(index < 0) {
			return new float[] { Float.NaN, Float.NaN, Float.NaN, Float.NaN };
		} else {
			DsDataPoint dataPoint = dataPoints.get(index);
			return new float[] { dataPoint.minPeak, dataPoint.value, dataPoint.maxPeak, dataPoint.timestamp };
		}
	}
	
	/**
	 * Finds the index of the greatest datapoint which is less than or equal to this value.
	 * Attention: Doesn't take into account start and end data points
	 * @param timestamp
	 * @return index or -1 if this value isn't contained by this data row.
	 */
	protected int getIndex(final int timestamp) {
		if(!contains(timestamp)) {
			return -1;
		}
		// A timestamp between startDataPoint and the first stored point has no stored point at or
		// before it.
		if(timestamp < getFirstTimestamp()) { 
			return -1; 
		}
		// Anything from the last stored point up to endDataPoint maps to the last stored point.
		if(timestamp >= getLastTimestamp()) { 
			return getLength() - 1;
		}

		// Scanning starts 10 points before the proportional guess. Example: first 0, last 1000,
		// 101 points and timestamp 500 give ratio 0.5, a guess of 50 and a scan from 40.
		final double ratio = (double)(timestamp - getFirstTimestamp()) / (getLastTimestamp() - getFirstTimestamp());
		int approximateIndex = Math.max(0, (int) (ratio * getLength()) - 10);
		
		for(int i = approximateIndex; i < getLength() - 1; i++) {
			if(timestamp >= dataPoints.get(i).timestamp && timestamp < dataPoints.get(i + 1).timestamp) {
				return i;
			}
			if(timestamp < dataPoints.get(i).timestamp) {
				i = i/2 - 1;
			}
		}
		
		throw new RuntimeException("Algorithm error");
	}
	
	public double[][] getAllValuesAndPeaksInRange(final int start, final int end) {
		if(isEmpty()) {
			// An empty row yields no rows, and endDataPoint is not reported then.
			return new double[0][4];
		} else {
			int startIndex = getIndex(start);
			int endIndex = getIndex(end);
			if(startIndex < 0) { startIndex = 0; } // corner case, when start lies outside the row
			if(endIndex < 0) { endIndex = getLength() - 1; } // corner case, when end lies outside the row
			
			// Special treatment of last dataPoint
			final boolean inclEndPoint = (endDataPoint != null && endDataPoint.timestamp >= start && endDataPoint.timestamp <= end);
			// The row count is the inclusive index span plus one for endDataPoint. Example:
			// indices 3..7 with endDataPoint in range give 6 rows, the last taken from
			// endDataPoint.
			double[][] retArray = new double[endIndex - startIndex + 1 + (inclEndPoint ? 1 : 0)][4];
			
			for(int i = startIndex, arrayIndex = 0; arrayIndex < retArray.length; i++, arrayIndex++) {
				// Special treatment needed for last, if endPoint != null
				DsDataPoint current = (inclEndPoint && arrayIndex == retArray.length - 1) ? endDataPoint : dataPoints.get(i);
				
				retArray[arrayIndex][0] = current.minPeak; 
				retArray[arrayIndex][1] = current.value; 
				retArray[arrayIndex][2] = current.maxPeak;
				retArray[arrayIndex][3] = current.timestamp;
			}
			
			return retArray;
		}
	}
	
	/**
	 * @return internal data point list
	 */
	@Deprecated
	List<DsDataPoint> getDataPointList() {
		return dataPoints;
	}
	
	/**
	 * Append next bunch of downsampled data to this row.
	 */
	public void append(DsDataRow other) {
		
		// Only the factor must match; the offset is not checked and is taken from other.
		if(dsFactor != other.dsFactor) {
			throw new RuntimeException("Attempt to append an incompatible data row");
		}
		
		// Handling of previous and first appended point + potential recalculation of min/max peaks
		// another data row may contain points with the same time tick as 
		// the small window ensures all datapoints starting from the last appended datapoint
		// are added
		int startIndex = other.getLength();
		int endIndex = other.getLength();
		// startIndex becomes other's first point strictly after this row's last timestamp, or
		// other's length if there is none, and then nothing is added. On an empty row every point
		// is taken.
		for(int i = 0; i < other.getLength(); i++) {
			if(isEmpty() || other.dataPoints.get(i).timestamp > getLastTimestamp()) {
				startIndex = i;
				break;
			}
		}
		
		// Points before startIndex overlap this row. The last of them must equal this row's last
		// point in timestamp and value.
		if(startIndex > 0) {
			// checking if last point equals first point
			if((dataPoints.lastElement().timestamp != other.dataPoints.get(startIndex - 1).timestamp) ||
				(dataPoints.lastElement().value != other.dataPoints.get(startIndex - 1).value)) {
				throw new RuntimeException("Inconsistent data row overlapping");
			}
		} else if(other.isEmpty() && other.endDataPoint == null) {
			// nop, appending splitter
		} else {
			// other.endDataPoint != null || !other.isEmpty()
			if(type.isDiscrete()) {
				// Seam peaks are merged only when nothing overlaps. This rewrites other's first
				// point, or its end point.
				appendDiscrete(other);
			} else {
				appendContinuous(other);
			}
		}
		
		Vector<DsDataPoint> disjointDatapoints = new Vector<DsDataPoint>(other.dataPoints.subList(startIndex, endIndex));
		dataPoints.addAll(disjointDatapoints);
		// The offset and end point always come from the appended row, even when no points were
		// added.
		dsOffset = other.dsOffset;
		endDataPoint = other.endDataPoint;
	}
	
	/**
	 * Folds this row's trailing peaks into other's first point, or into its end point when other
	 * has no points. Without an end point the last value counts as both peaks. On an empty row the
	 * infinities leave other's peaks unchanged.
	 */
	private void appendContinuous(DsDataRow other) {
		float tempMinEnd = endDataPoint != null ? endDataPoint.minPeak :
				(!isEmpty() ? dataPoints.lastElement().value : Float.POSITIVE_INFINITY);

		float tempMaxEnd = endDataPoint != null ? endDataPoint.maxPeak :
				(!isEmpty() ? dataPoints.lastElement().value : Float.NEGATIVE_INFINITY);

		float tempMinBegin = !other.isEmpty() ? other.dataPoints.firstElement().minPeak : other.endDataPoint.minPeak;
		float tempMaxBegin = !other.isEmpty() ? other.dataPoints.firstElement().maxPeak : other.endDataPoint.maxPeak;

		float tempMin = Math.min(tempMinEnd, tempMinBegin);
		float tempMax = Math.max(tempMaxEnd, tempMaxBegin);

		if(!other.isEmpty()) {
			DsDataPoint old = other.dataPoints.firstElement();

			float newMinPeak = Math.min(old.minPeak, tempMin);
			float newMaxPeak = Math.max(old.maxPeak, tempMax);

			other.dataPoints.set(0, new DsDataPoint(old.timestamp, old.value, newMinPeak, newMaxPeak));
		} else {
			DsDataPoint old = other.endDataPoint;

			float newMinPeak = Math.min(old.minPeak, tempMin);
			float newMaxPeak = Math.max(old.maxPeak, tempMax);

			other.endDataPoint = new DsDataPoint(old.timestamp, old.value, newMinPeak, newMaxPeak);
		}
	}

	/**
	 * For discrete parameters maxPeak holds a transition count and minPeak is set to 0. The count
	 * is this row's trailing count plus other's leading count, plus 1 if the values differ across
	 * the seam. Example: 2 + 3 + 1 = 6.
	 */
	private void appendDiscrete(DsDataRow other) {
		// no peaks on discrete parameters
		float tempTransEnd = endDataPoint != null ? endDataPoint.maxPeak : 0;
		float tempTransBegin = !other.isEmpty() ? other.dataPoints.firstElement().maxPeak : other.endDataPoint.maxPeak;

		DsDataPoint lastPoint = endDataPoint != null ? endDataPoint :
				(!isEmpty() ? dataPoints.lastElement() : null);

		DsDataPoint firstPoint = other.startDataPoint != null ? other.startDataPoint :
				(!other.isEmpty() ? other.dataPoints.firstElement() : other.endDataPoint);

		// No seam transition is counted when neither this row's end point nor other's start point
		// is set.
		boolean special = endDataPoint == null && other.startDataPoint == null;
		float appendTrans = (!special && lastPoint != null && lastPoint.value != firstPoint.value) ? 1 : 0;

		float tempTrans = tempTransEnd + tempTransBegin + appendTrans;

		if(!other.isEmpty()) {
			DsDataPoint old = other.dataPoints.firstElement();
			other.dataPoints.set(0, new DsDataPoint(old.timestamp, old.value, 0.0f, tempTrans));
		} else {
			DsDataPoint old = other.endDataPoint;
			other.endDataPoint = new DsDataPoint(old.timestamp, old.value, 0.0f, tempTrans);
		}
	}
	
	public void downsampleAndAppend(DataRow toDownsample) {
		// toDownsample should be the DataRow containing this row's content
		// + latestConsolidatedTimestamp (inclusive) to the end (inclusive)
		
		// small window ensures we receive points with timestamps greater or equals 
		// than latest consolidated timestamp
		if(toDownsample.isEmpty()) {
			return;
		}
		// Input ending before this row's last point is ignored.
		if(!isEmpty() && toDownsample.getLastTimestamp() < getLastTimestamp()) {
			return;
		}
		
		DataRow toAppend = toDownsample;
		if(!isEmpty()) {
			// The cut is one tick past the end point's timestamp when it is set, otherwise one
			// tick past the last stored point.
			final int cutPoint = endDataPoint != null ? endDataPoint.timestamp : getLastTimestamp();
			toAppend = new DataRow(toDownsample).truncate(cutPoint+1);
		}
		
		if(toAppend.isEmpty()) {
			return;
		}
		
		DsDataRow downsampled = toAppend.getDownsampledRow(dsFactor, dsOffset);		
		append(downsampled);
	}
	
	/**
	 * Splits at hwTime. This row keeps the points before hwTime, and the returned row gets the
	 * points from hwTime on plus this row's end point. If hwTime is past the last point, this row
	 * is unchanged and an empty row is returned.
	 */
	public DsDataRow truncate(int hwTime) {			
		if(isEmpty() || hwTime > getLastTimestamp()) {
			return new DsDataRow(getType(), dsFactor, dsOffset, new Vector<DsDataPoint>(), null, null); 
		} else {
			// truncate this row at the given time
			
			int splitIndex = getIndex(hwTime);
			// Moves to the first point at or after hwTime. -1 becomes 0, so every point moves to
			// the remainder.
			if(splitIndex < 0 || dataPoints.get(splitIndex).timestamp < hwTime) { splitIndex += 1; }
			
			// The constructor copies the sublist, so it must run before the sublist is cleared
			// below.
			DsDataRow remainder = new DsDataRow(getType(), dsFactor, dsOffset, 
					                            dataPoints.subList(splitIndex, getLength()), 
					                            null, null);
			
			dataPoints.subList(splitIndex, getLength()).clear();
			// This row now ends before hwTime, so its end point passes to the remainder.
			dsOffset = 0;

			// Change start- and end-points
			remainder.startDataPoint = null;
			remainder.endDataPoint = endDataPoint;
			endDataPoint = null;
			
			// Trim the capacity of both vectors to their current size
			dataPoints.trimToSize();
			remainder.dataPoints.trimToSize();
			
			return remainder;
		}
	}
	
	public int getDownsamplingFactor() {
		return dsFactor;
	}
	
	public boolean isEmpty() {		
		return dataPoints.size() == 0;		
	}
	
	/**
	 * Returns the actual length.
	 */
	public int getLength() {
		return dataPoints.size();
	}
	
	public int getFirstTimestamp() {
		return dataPoints.firstElement().timestamp;
	}
	
	public int getLastTimestamp() {
		return dataPoints.lastElement().timestamp;
	}
	
	public String toString() {
		return isEmpty() ? String.format("(%1s, %2d, empty)", 
				               getName(), dsFactor) : 
                		   String.format("(%s, %d, %d, [%d...%d])", 
                				    getName(), dsFactor, dsOffset,
                				    getFirstTimestamp(), getLastTimestamp());
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Read order must mirror writeExternal: type, factor, offset, optional start point,
		// optional end point, point count, then the points.
		type = (AbstractLoggedParam) in.readObject();
		dsFactor = in.readInt();
		dsOffset = in.readInt();

		if(in.readBoolean()) {
			// Java evaluates arguments left to right, so the reads follow the written order:
			// timestamp, value, min, max.
			startDataPoint = new DsDataPoint(in.readInt(), in.readFloat(), in.readFloat(), in.readFloat());
		}
		if(in.readBoolean()) {
			endDataPoint = new DsDataPoint(in.readInt(), in.readFloat(), in.readFloat(), in.readFloat());
		}

		int size = in.readInt();
		dataPoints = new Vector<DsDataPoint>(size);

		for(int i = 0; i<size; i++) {
			dataPoints.add(new DsDataPoint(in.readInt(), in.readFloat(), in.readFloat(), in.readFloat()));
		}
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(type);
		out.writeInt(dsFactor);
		out.writeInt(dsOffset);

		// Each optional point is preceded by a presence flag.
		out.writeBoolean(startDataPoint != null);
		if(startDataPoint != null) {
			out.writeInt(startDataPoint.timestamp);
			out.writeFloat(startDataPoint.value);

			out.writeFloat(startDataPoint.minPeak);
			out.writeFloat(startDataPoint.maxPeak);
		}

		out.writeBoolean(endDataPoint != null);
		if(endDataPoint != null) {
			out.writeInt(endDataPoint.timestamp);
			out.writeFloat(endDataPoint.value);

			out.writeFloat(endDataPoint.minPeak);
			out.writeFloat(endDataPoint.maxPeak);
		}

		out.writeInt(dataPoints.size());
		for(DsDataPoint dataPoint : dataPoints) {
			out.writeInt(dataPoint.timestamp);
			out.writeFloat(dataPoint.value);

			out.writeFloat(dataPoint.minPeak);
			out.writeFloat(dataPoint.maxPeak);
		}
	}
	
}
