package ch.bruker.util;

/**
 * Bit and byte conversions. Multi-byte values are big-endian (most significant byte first), the
 * order in which the data logger and the parameter files store them and the Service GUI reads them.
 */
public final class BConversion {

    private BConversion() {
    }

    /**
     * @return value with bit number bit (0 = least significant) set or cleared
     */
    public static int setBit(int value, int bit, boolean set) {
        return set ? (value | (1 << bit)) : (value & ~(1 << bit));
    }

    public static boolean getBit(int value, int bit) {
        return (value & (1 << bit)) != 0;
    }

    public static int booleanToInt(boolean value) {
        return value ? 1 : 0;
    }

    /**
     * @return the 8 bytes of value
     */
    public static byte[] longToByteArray(long value) {
        return longToByteArray(value, 8);
    }

    /**
     * @return the lowest length bytes of value
     */
    public static byte[] longToByteArray(long value, int length) {
        byte[] bytes = new byte[length];
        for (int i = length - 1; i >= 0; i--) {
            bytes[i] = (byte) value;
            value >>= 8;
        }
        return bytes;
    }

    /**
     * @return the unsigned value of the length bytes starting at offset
     */
    public static long byteArrayToLong(byte[] bytes, int length, int offset) {
        long value = 0;
        for (int i = 0; i < length; i++) {
            value = (value << 8) | (bytes[offset + i] & 0xFF);
        }
        return value;
    }

    /**
     * @return the value of the length bytes starting at offset, the first bit being the sign
     */
    public static long byteArrayToSignedLong(byte[] bytes, int length, int offset) {
        long value = byteArrayToLong(bytes, length, offset);
        int shift = 64 - 8 * length;
        return shift > 0 ? (value << shift) >> shift : value;
    }

    public static byte[] doubleToByteArray(double value) {
        return longToByteArray(Double.doubleToLongBits(value));
    }

    /**
     * @return the 4 bytes of the float, least significant first, each as an int of 0..255
     */
    public static int[] floatToLittleEndianIntArray(float value) {
        int bits = Float.floatToIntBits(value);
        int[] array = new int[4];
        for (int i = 0; i < 4; i++) {
            array[i] = (bits >> (8 * i)) & 0xFF;
        }
        return array;
    }

    public static int[] unsignedByteArrayToIntArray(byte[] bytes) {
        int[] array = new int[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            array[i] = bytes[i] & 0xFF;
        }
        return array;
    }

    /**
     * @param hex true: as hex digits, false: as text (printable characters as they are, others as '.')
     */
    public static String byteArrayToString(byte[] bytes, boolean hex) {
        if (hex) {
            return byteArrayToHexString(bytes);
        }
        StringBuilder s = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            s.append(b >= 0x20 && b < 0x7F ? (char) b : '.');
        }
        return s.toString();
    }

    public static String byteArrayToHexString(byte[] bytes) {
        return byteArrayToHexString(bytes, bytes.length);
    }

    /**
     * @return the first length bytes as space separated hex numbers
     */
    public static String byteArrayToHexString(byte[] bytes, int length) {
        StringBuilder s = new StringBuilder(3 * length);
        for (int i = 0; i < length && i < bytes.length; i++) {
            s.append(i == 0 ? "" : " ").append(String.format("%02X", bytes[i] & 0xFF));
        }
        return s.toString();
    }

    public static String intArrayToHexString(int[] values) {
        StringBuilder s = new StringBuilder(3 * values.length);
        for (int i = 0; i < values.length; i++) {
            s.append(i == 0 ? "" : " ").append(String.format("%02X", values[i]));
        }
        return s.toString();
    }
}
