/*
 * Models one segment of a log as a range of hardware-clock timestamps divided into slots of width
 * dt. indexOf and length convert between timestamps and slot positions. The children set collects
 * cache tiles, and covered checks whether their combined extent encloses this span. compareTo
 * orders tiles by dt and then by start, while equals and hashCode look only at the span. The two
 * nested comparators rank tiles by distance from a timestamp or by resolution relative to a
 * reference dt.
 */
package ch.bruker.jac.servicegui.data;

import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.data.cache.Descriptor;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Range;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Base class for ServiceGUI's incremental caching system. Time tiles represent
 * segments of the log and cache data corresponding to these segments. Each time
 * tile has a resolution class {@code dt}.
 */
abstract class TimeTile implements Comparable<TimeTile>, LoadMethodDispatcher, Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * isDtMissing tests dt against this value, so a tile built with it has no resolution until
	 * setDt assigns one.
	 */
	static final int DT_UNKNOWN = 0;
	public final Range<HwClock> span;
	/**
	 * Set membership uses equals and hashCode, which depend only on the span, so a second child
	 * with the same span but a different dt is not added.
	 */
	HashSet<CacheTimeTile> children;
	/**
	 * The flag is static and shared by every tile; it changes how equals handles tiles whose span
	 * is null.
	 */
	public static transient boolean READING_OBJECT = false;
	/** resolution class */
	private int dt;

	TimeTile(final int dt, final Range<HwClock> span) {
		this.span = span;
		this.dt = dt;
		children = new HashSet<CacheTimeTile>();
	}

	/*
	 * span should contain time; out-of-range timestamps are only logged
	 */
	public int indexOf(final HwClock t) {
		// Integer division by dt, e.g. lower ts 100, dt 10, t.ts 135 gives slot 3.
		final int idx = (t.ts - span.lowerEndpoint().ts) / getDt();
		// The upper check runs only for a bounded span, and an out-of-range index is still
		// returned after logging.
		if (idx < 0 || span.hasUpperBound() && idx >= length()) {
			SGUtils.log("Timestamp %s out of range %s", t, this);
		}
		return idx;
	}

	/**
	 * includes start and end value
	 */
	public int length() {
		// Both endpoints count, e.g. 100 to 190 with dt 10 gives (90 + 10) / 10 = 10 slots.
		return (span.upperEndpoint().ts - span.lowerEndpoint().ts + getDt()) / getDt();
	}

	@Override
	public int compareTo(final TimeTile other) {
		// Tiles without a span sort before all others, and two such tiles are ordered by dt alone.
		if (span == null) {
			if (other.span == null) {
				return getDt() - other.getDt();
			} else {
				return -1;
			}
		} else if (other.span == null) {
			return 1;
		} else {
			// Tiles with equal dt and equal lower endpoints compare as 0 even if their upper
			// endpoints differ.
			return ComparisonChain.start()
					.compare(getDt(), other.getDt())
					.compare(span.lowerEndpoint(), other.span.lowerEndpoint()).result();
		}
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(span);
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof TimeTile)) {
			return false;
		}
		// While READING_OBJECT is set, a null span on either side yields false; otherwise null
		// spans are only reported through SGUtils.err before comparing.
		if (READING_OBJECT) {
			if (span == null || ((TimeTile) obj).span == null) {
				return false;
			}
		} else {
			if (span == null) {
				SGUtils.err("Comparison with null-y TimeTile:" + this);
			}
			if (((TimeTile) obj).span == null) {
				SGUtils.err("Comparison with null-y TimeTile:" + obj);
			}
		}
		return span.equals(((TimeTile) obj).span);
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this).add("Range", span).add("dt", getDt()).toString();

	}

	public abstract Descriptor mergedDescriptor(ContainerFactory factory, String id);

	public boolean covered() {
		if (children.isEmpty()) {
			return false;
		} else {
			// The seed is whichever child the set yields first, and span() builds the smallest
			// range holding all child spans, including any gaps between them.
			Range<HwClock> cachedSpan = children.iterator().next().span;
			for (final TimeTile tt : children) {
				cachedSpan = cachedSpan.span(tt.span);
			}
			return cachedSpan.encloses(span);
		}
	}

	public abstract Range<HwClock> backedSpan();

	int getDt() {
		return dt;
	}

	void setDt(final int dt) {
		this.dt = dt;
	}

	protected boolean isDtMissing() {
		return dt == DT_UNKNOWN;
	}

	static class DistancePriority implements Comparator<TimeTile> {

		private int ts;

		DistancePriority(final HwClock reference) {
			ts = reference.ts;
		}

		private static int minDistance(final int ts, final Range<HwClock> range) {
			// A missing bound counts as Integer.MAX_VALUE so the existing bound decides.
			final int distToLower = range.hasLowerBound() ? range.lowerEndpoint().ts - ts : Integer.MAX_VALUE;
			final int distToUpper = range.hasUpperBound() ? range.upperEndpoint().ts - ts : Integer.MAX_VALUE;
			// Reference 50 and span [40, 70] give distances -10 and 20, so 10; a reference inside
			// the span is still measured to its nearer edge.
			return Math.min(Math.abs(distToLower), Math.abs(distToUpper));
		}

		@Override
		public int compare(final TimeTile left, final TimeTile right) {
			return minDistance(ts, left.span) - minDistance(ts, right.span);
		}
	}

	/**
	 * Orders TimeTile objects by their resolution relative to a reference
	 * resolution.
	 */
	public static class ResolutionPriority implements Comparator<TimeTile> {
		/* reference resolution */
		final double dt;

		public ResolutionPriority(final double dt) {
			this.dt = dt;
		}

		@Override
		public int compare(final TimeTile left, final TimeTile right) {
			if (left.getDt() == right.getDt()) {
				// among equal resolution snap to leftmost: /left
				return left.span.lowerEndpoint().ts - right.span.lowerEndpoint().ts;
			}
			// With reference 5, dt 2 sorts before 4 and dt 16 before 8. A mixed pair such as 2 and
			// 8 takes the else branch, so 8 sorts before 2.
			if (left.getDt() <= dt && right.getDt() <= dt) {
				// both at or below the reference: snap to best resolution
				return left.getDt() - right.getDt();
			} else {
				// among coarse samples snap to coarsest resolution
				return right.getDt() - left.getDt();
			}
		}
	}

	public void cleanUp() {
		// Removal goes through the iterator so the set can shrink during the loop.
		final Iterator<CacheTimeTile> itt = children.iterator();
		TimeTile tile = null;
		while (itt.hasNext()) {
			final TimeTile tt = itt.next();
			if (tile == null) {
				tile = tt;
			} else if (tt != null && tt != tile && tile.equals(tt)) {
				System.out.println("Removing twice existing TimeTile child " + tt);
				itt.remove();
			}
		}
	}
}
