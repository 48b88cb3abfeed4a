package ch.bruker.jac.logger;

import ch.bruker.util.BConversion;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * Ties a hardware time (the data logger's time stamp) to the GMT time of the time server and
 * names the time zone the JAC was set to. In the timing file the GMT time is 8 bytes of
 * milliseconds since 1970 (big-endian) and the time zone its id in 32 bytes of UTF-8, padded with
 * zeros.
 */
public class TimeReference {

	private static final int GMT_LENGTH = 8;
	private static final int TIMEZONE_LENGTH = 32;

	private final long hwTimeReference;
	private final Date gmtReference;
	private final TimeZone originalTimeZone;

	/**
	 * @param gmtReference null if no GMT time is known
	 */
	public TimeReference(long hwTimeReference, Date gmtReference, TimeZone originalTimeZone) {
		this.hwTimeReference = hwTimeReference;
		this.gmtReference = gmtReference;
		this.originalTimeZone = originalTimeZone;
	}

	public long getHwTimeReference() {
		return hwTimeReference;
	}

	public Date getGmtReference() {
		return gmtReference;
	}

	public TimeZone getOriginalTimeZone() {
		return originalTimeZone;
	}

	public byte[] gmtToBytes() {
		return BConversion.longToByteArray(gmtReference.getTime(), GMT_LENGTH);
	}

	public byte[] originalTimeZoneToBytes() {
		byte[] id = originalTimeZone.getID().getBytes(StandardCharsets.UTF_8);
		return Arrays.copyOf(id, TIMEZONE_LENGTH);
	}

	public static Date bytesToGmt(byte[] line, int offset) {
		return new Date(BConversion.byteArrayToSignedLong(line, GMT_LENGTH, offset));
	}

	public static TimeZone bytesToOriginalTimeShift(byte[] line, int offset) {
		String id = new String(line, offset, TIMEZONE_LENGTH, StandardCharsets.UTF_8).trim();
		return TimeZone.getTimeZone(id);
	}

	@Override
	public String toString() {
		return "hardware time " + hwTimeReference + " = " + gmtReference + " (" + originalTimeZone.getID() + ")";
	}
}
