package ch.bruker.jac.servicegui.data.cache;

import ch.bruker.jac.servicegui.data.DiscreteSample;
import ch.bruker.jac.servicegui.data.Sample;

import java.util.BitSet;

public class EnumContainer extends ByteContainer {
	/** The value marking an undefined state
	 * irrespective of signedness of the enum types. */
	public static final int UNDEFINED = Integer.MIN_VALUE;
	/** The value marking an undefined state in signed enums. */
	public static final byte UNDEFINED_SIGNED = (byte)-128;
	/** The value marking an undefined state in unsigned enums. */
	public static final byte UNDEFINED_UNSIGNED = (byte)255;
	private static final long serialVersionUID = 1L;
	private final boolean signedStates;
	private final byte undefinedValue;
	private BitSet glitch;
	
	EnumContainer(final int initialSize, final boolean signed) {
		super(8, initialSize);
		signedStates = signed;
		undefinedValue = signedStates ? UNDEFINED_SIGNED : UNDEFINED_UNSIGNED;
		glitch = new BitSet(initialSize);
	}

	@Override
	public void appendDownsampled(final Container source, int offset, final int factor) {
		boolean multiple;
		int state;

		// An offset outside [0, factor) starts a fresh bucket seeded with the first source value.
		// Otherwise the partial bucket at position continues, keeping its stored state and glitch
		// flag.
		if (offset < 0 || offset >= factor) {
			multiple = false;
			state = (int) source.val(0);
		} else {
			// continue the bucket at the current position
			multiple = glitch.get(position);
			state = (int) getBytes(vals, position);
		}

		if (offset > 0) {
			// For example, offset 7 and factor 3 gives 2 void entries.
			final int nulls = offset / factor;
			appendVoid(nulls);
			offset -= nulls * factor;
		}

		final int shift = Math.max(offset, 0);
		for (int idx = Math.max(-offset, 0); idx < source.position; ++idx) {
			// Stops once capacity is reached, and the rest of the source is dropped.
			if (this.getCapacity() <= position) {
				return;
			}

			if (state != source.val(idx)) {
				multiple = true;
			}

			// With factor 4 and shift 0, a bucket closes after idx 3, 7, 11 and so on.
			final int phase = (idx + 1 + shift) % factor;
			// complete bucket and start new:
			if (phase == 0) {
				// The bucket is written at position and closed. The state is then re-seeded from
				// the last sample of that bucket.
				putBytes(vals, position, state);
				glitch.set(position, multiple);
				++position;
				multiple = false;
				state = (int) source.val(idx);
			}
		}

		// The trailing partial bucket is stored without advancing position, so a later call can
		// continue it.
		if (position < this.getCapacity()) {
			putBytes(vals, position, state);
			glitch.set(position, multiple);
		}
	}

	/**
	 * Append a span of void data, filled with the undefined value.
	 *
	 * @param size Length of the span
	 */
	@Override
	public void appendVoid(final int size) {
		makeRoomFor(position + size);
		for (int i = 0; i < size; ++i) {
			// Pre-increment: void entries land at position+1 to position+size, and position ends
			// on the last one.
			++position;
			vals[position] = undefinedValue;
		}
	}

	@Override
	public double val(final int index) {
		if (glitch.get(index)) {
			return Double.NaN;
		} else {
			return getBytes(vals, index);
		}
	}

	@Override
	public Sample getSample(final int startIdx, int len) {
		checkStartIdx(startIdx);
		if (len == 0) {
			return Sample.VOID;
		}

		int multiple = 0;

		// initial state from the preceding sample
		int state = (byte) (int) getBytes(vals, Math.min(Math.max(0, startIdx - 1), position - 1));

		int actualLen = 0;

		for (int i = 0; i < len; ++i) {
			final int idx = startIdx + i;

			if (idx >= position) {
				actualLen += len - i;
				break;
			}

			final byte nextState = (byte) (int) getBytes(vals, idx);
			// Undefined entries and entries past position are subtracted from the returned length.
			// If nothing is left, the result is ABSENT.
			if (nextState == undefinedValue) {
				++actualLen;
			}

			if (nextState != state) {
				++multiple;
				state = (byte) (int) getBytes(vals, idx);
			}

			if (glitch.get(idx)) {
				// Adding 2 makes a glitch alone mark the sample as multiple. A single state
				// change, which adds only 1, does not.
				multiple += 2;
			}
		}

		len -= actualLen;
		if (len == 0) {
			return Sample.ABSENT;
		}
		// Unsigned states map back to 0..255, for example -1 becomes 255.
		if (!signedStates && state < 0) {
			state += 256;
		}
		return new DiscreteSample(state, multiple > 1, len);
	}
}
