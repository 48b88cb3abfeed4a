package ch.bruker.util;

import ch.bruker.jac.config.RealTimeGmtParameter;
import ch.bruker.jac.config.StringParameter;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Platform;

import java.awt.Color;
import java.io.Closeable;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;

/**
 * This class contains some static utility functions: <br>
 * - convert bytes to binary/hex string<br>
 * - remove specific characters<br>
 * - Rainbow colors<br>
 * - sort functions<br>
 * - convert byte arrays to base64 and backwards<br>
 * - some print functions<br>
 */
public final class BUtil {

    /**
     * function for converting a byte to a binary string e.g. 11110000
     * 
     * @param value
     *            the value to get the binary-string from
     * @return value as string
     */
    public static String getBinaryString(byte value) {
        // Setting bit 31 forces a 32-digit result, so the last 8 digits keep their leading zeros,
        // e.g. 5 gives "00000101".
        return Integer.toBinaryString(0x80000000 | (value & 0xFF)).substring(24);
    }

    /**
     * function for converting a short to a binary string e.g. 11111111 00000000
     * 
     * @param value
     *            the value to get the binary-string from
     * @return value as string
     */
    public static String getBinaryString(short value) {
        // The high byte comes first and the low byte second, separated by one space, e.g. 0x0F00
        // gives "00001111 00000000".
        return getBinaryString((byte) (value >> 8)) + " " + getBinaryString((byte) (value & 0xFF));
    }

    /**
     * function for converting a byte to a hex string e.g. 00
     * 
     * @param value
     *            the value to get the hex-string from
     * @return value as string
     */
    public static String getHexString(byte value) {
        // Bit 31 forces 8 hex digits and the last 2 are kept, so 0x0A gives "0A" rather than "A".
        return Integer.toHexString(0x80000000 | (value & 0xFF)).substring(6).toUpperCase();
    }

    /**
     * function for converting a short to a hex string
     * 
     * @param value
     *            the value to get the hex-string from
     * @return value as string
     */
    public static String getHexString(short value) {
        // A negative short is sign-extended, but only the last 4 digits are kept, so (short) -1
        // gives "FFFF" and 0x12 gives "0012".
        return Integer.toHexString(0x80000000 | value).substring(4).toUpperCase();
    }

    /**
     * function for converting 2 hex characters to one byte e.g 'F' and '0' to 0xF0
     * 
     * @param hexhigh
     *            hex character of the high nibble
     * @param hexlow
     *            hex character of the low nibble
     * @return value as byte
     */
    public static byte getByteFrom2Hex(byte hexhigh, byte hexlow) {
        // Characters that are not hex digits count as 0 in their nibble, so no exception is thrown
        // for bad input.
        return (byte) ((hex2bin((char) hexhigh) << 4) | hex2bin((char) hexlow));
    }

    /**
     * This function converts a hex value of 0-9 A-F or a-f to a decimal
     * 
     * @param hex
     *            1 hex value as char
     * @return the value as integer
     */
    public static int hex2bin(char hex) {
        if (hex >= '0' && hex <= '9') {
            return hex - '0';
        } else if (hex >= 'A' && hex <= 'F') {
            return hex - 'A' + 10;
        } else if (hex >= 'a' && hex <= 'f') {
            return hex - 'a' + 10;
        }

        // Any character outside 0-9, A-F and a-f yields 0.
        return 0;
    }

    /**
     * Function that removes a specific character from a given String
     * 
     * @param s
     *            input string
     * @param c
     *            to remove character
     * @return String without the wanted characters
     */
    public static String removeSpecificCharacter(String s, char c) {
        // Kept characters are compacted to the front of the buffer, and the tail is cut off by
        // setLength afterwards.
        StringBuffer buf = new StringBuffer(s.length());
        buf.append(s);
        int cur = 0;
        char curC;
        for (int i = 0; i < s.length(); i++) {
            curC = s.charAt(i);
            if (curC != c) {
                buf.setCharAt(cur++, curC);
            }
        }
        buf.setLength(cur);
        return buf.toString();
    }

    /**
     * The decode table is indexed by the code byte. Bytes outside the alphabet, including '=',
     * decode to 0.
     */
    private static final byte[] BINARY_VALUE_TO_BASE64_CODE_LIST = new byte[64];
    private static final byte[] BASE64_CODE_TO_BINARY_VALUE_LIST = new byte[256];
    static {
        // contiguous lists for ASCII naturals:
        for (int i = 0; i < 26; i++) {
            addCode(i, 'A' + i);
            addCode(i+26, 'a' + i);
        }
        for (int i = 0; i < 10; i++) {
            addCode(i+52, '0' + i);
        }
        addCode(62, '+');
        addCode(63, '/');
    }
    private static void addCode(int value, int base64Code) {
        BINARY_VALUE_TO_BASE64_CODE_LIST[value] = (byte)base64Code;
        BASE64_CODE_TO_BINARY_VALUE_LIST[base64Code] = (byte)value;
    }

    /**
     * converts the bytes of the string to a base64 string
     */
    public static String binaryStringToBase64String(String binaryString) {
        // This encodes all bytes of the default-charset encoding of the string.
        return new String(binaryDataToBase64Data(binaryString.getBytes(), binaryString.getBytes().length));
    }

    /**
     * converts binary data to a base64 string
     */
    public static String binaryDataToBase64String(byte[] binaryData, int length) {
        return new String(binaryDataToBase64Data(binaryData, length));
    }

    /**
     * function which converts binary data to base64 data
     */
    public static byte[] binaryDataToBase64Data(byte[] binaryData, int length) {
        if (length == 0) {
            return new byte[0];
        }
        // Each started group of 3 input bytes yields 4 output bytes, e.g. length 4 gives 2 groups
        // and 8 bytes.
        int numberOfGroups = (length + 2) / 3;
        byte[] base64Data = new byte[numberOfGroups << 2];
        int i = 0;
        int j = 0;
        for (int group = 0; group < numberOfGroups; group++) {
            // Each group starts below length, so b0 always exists.
            byte b0 = binaryData[i++];
            base64Data[j++] = BINARY_VALUE_TO_BASE64_CODE_LIST[(b0 >> 2) & 0x3F];
            if (i < length) {
                byte b1 = binaryData[i++];
                // The masks drop the sign bits that shifting a negative byte drags in.
                base64Data[j++] = BINARY_VALUE_TO_BASE64_CODE_LIST[(b0 << 4) & 0x30 | (b1 >> 4) & 0x0F];
                if (i < length) {
                    byte b2 = binaryData[i++];
                    base64Data[j++] = BINARY_VALUE_TO_BASE64_CODE_LIST[(b1 << 2) & 0x3C | (b2 >> 6) & 0x03];
                    base64Data[j++] = BINARY_VALUE_TO_BASE64_CODE_LIST[b2 & 0x3F];
                } else {
                    // With two input bytes left, one '=' pads the group to 4 characters.
                    base64Data[j++] = BINARY_VALUE_TO_BASE64_CODE_LIST[(b1 << 2) & 0x3C];
                    base64Data[j++] = '=';
                }
            } else {
                // With one input byte left, two '=' pad the group to 4 characters.
                base64Data[j++] = BINARY_VALUE_TO_BASE64_CODE_LIST[(b0 << 4) & 0x30];
                base64Data[j++] = '=';
                base64Data[j++] = '=';
            }
        }
        return base64Data;
    }

    /**
     * get a literal binary string from a base64 string
     */
    public static String base64StringToBinaryString(String base64DataString) {
        return new String(base64DataToBinaryData(base64DataString.getBytes()));
    }

    /**
     * get binary data from a base64 string
     */
    public static byte[] base64StringToBinaryData(String base64DataString) {
        return base64DataToBinaryData(base64DataString.getBytes());
    }

    /**
     * Convert byte data: Base64 to binary
     */
    public static byte[] base64DataToBinaryData(byte[] base64Data) {
        if (base64Data.length == 0) {
            return new byte[0];
        }
        // Only padded input is accepted, and its length must be a multiple of 4.
        if ((base64Data.length & 3) != 0) {
            throw new RuntimeException("illegal length of base64 string: " + base64Data.length);
        }
        int numberOfGroups = base64Data.length >> 2;
        int stuffing = 0;
        // Each '=' in the last group shortens the output by one byte, e.g. "QQ==" decodes to 1
        // byte.
        if (base64Data[base64Data.length - 2] == '=') {
            stuffing = 2;
        } else if (base64Data[base64Data.length - 1] == '=') {
            stuffing = 1;
        }
        byte[] binaryData = new byte[3*numberOfGroups - stuffing];
        int i = 0;
        int j = 0;
        for (int group = 0; group < numberOfGroups; group++) {
            // A code byte above 0x7F is negative as an index and throws
            // ArrayIndexOutOfBoundsException. Other non-alphabet bytes silently decode as 0.
            byte b0 = BASE64_CODE_TO_BINARY_VALUE_LIST[base64Data[i++]];
            byte b1 = BASE64_CODE_TO_BINARY_VALUE_LIST[base64Data[i++]];
            byte b2 = BASE64_CODE_TO_BINARY_VALUE_LIST[base64Data[i++]];
            byte b3 = BASE64_CODE_TO_BINARY_VALUE_LIST[base64Data[i++]];
            binaryData[j++] = (byte)((b0 << 2) & 0xFC | (b1 >> 4) & 0x03);
            // The bounds checks drop the bytes that would come from '=' padding in the last group.
            if (j < binaryData.length) {
                binaryData[j++] = (byte) ((b1 << 4) & 0xf0 | (b2 >> 2) & 0x0f);
            }
            if (j < binaryData.length) {
                binaryData[j++] = (byte) ((b2 << 6) & 0xc0 | b3 & 0x3f);
            }
        }
        return binaryData;
    }

    /**
     * This function gives rainbow-colors.
     * 
     * @param fraction
     *            value between 0 (red) and 1 (magenta), clamped to this range
     * @return the corresponding color
     */
    public static Color getRainbowColor(double fraction) {
        fraction = Math.max(0, Math.min(1, fraction));
        double red, green, blue;
        // The range is split into five segments of width 0.2, and in each one a single channel
        // ramps linearly, e.g. 0.3 gives red 0.5 and green 1.0.
        if (fraction < 0.2) {
            red = 1.0;
            green = fraction / 0.2;
            blue = 0.0;
        } else if (fraction < 0.4) {
            red = (0.4 - fraction) / 0.2;
            green = 1.0;
            blue = 0.0;
        } else if (fraction < 0.6) {
            red = 0.0;
            green = 1.0;
            blue = (fraction - 0.4) / 0.2;
        } else if (fraction < 0.8) {
            red = 0.0;
            green = (0.8 - fraction) / 0.2;
            blue = 1.0;
        } else {
            red = (fraction - 0.8) / 0.2;
            green = 0.0;
            blue = 1.0;
        }

        // The cast truncates, so 0.5 becomes 127 and only 1.0 reaches 255.
        return new Color((int) (red * 255), (int) (green * 255), (int) (blue * 255));
    }

    /**
     * sort a given double[] ascending
     * 
     * @param list
     */
    public static void sortListAscending(double[] list) {
        // build the heap:
        for (int i = 0; i < list.length; i++) {
            // Heap sort, in place and not stable. This first phase sifts each element up to build
            // a max-heap.
            int j = i;
            while (j != 0) {
                int k = (j - 1) / 2;
                // The negated test ends the sift when either operand is NaN.
                if (!(list[k] < list[j])) {
                    break;
                }
                swap(list, j, k);
                j = k;
            }
        }

        // sort the heap:
        for (int i = list.length - 1; i >= 0; i--) {
            // put the highest value at the end:
            swap(list, 0, i);

            // re-build the reduced heap
            int j = 0;
            // list[0..i) is the heap, and everything from i onward is already in final order. This
            // sifts down while both children lie inside the heap.
            while (2 * j + 2 < i && (list[2 * j + 1] > list[j] || list[2 * j + 2] > list[j])) {
                int k = list[2 * j + 1] > list[2 * j + 2] ? 2 * j + 1 : 2 * j + 2;
                swap(list, j, k);
                j = k;
            }

            // there is a last child:
            int k = 2 * j + 1;
            // The loop needs two children, so a lone left child at i-1 is handled here.
            if (k < i && list[k] > list[j]) {
                swap(list, j, k);
            }
        }
    }

    /**
     * sort a given double[] descending
     * 
     * @param list
     */
    public static void sortListDescending(double[] list) {
        // build the heap:
        for (int i = 0; i < list.length; i++) {
            // This is the same heap sort as the ascending one, mirrored to use a min-heap.
            int j = i;
            while (j != 0) {
                int k = (j - 1) / 2;
                if (!(list[k] > list[j])) {
                    break;
                }
                swap(list, j, k);
                j = k;
            }
        }

        // sort the heap:
        for (int i = list.length - 1; i >= 0; i--) {
            // put the lowest value at the end:
            swap(list, 0, i);

            // re-build the reduced heap
            int j = 0;
            // This sifts down toward the smaller child so the minimum stays at index 0.
            while (2 * j + 2 < i && (list[2 * j + 1] < list[j] || list[2 * j + 2] < list[j])) {
                int k = list[2 * j + 1] < list[2 * j + 2] ? 2 * j + 1 : 2 * j + 2;
                swap(list, j, k);
                j = k;
            }

            // there is a last child:
            int k = 2 * j + 1;
            if (k < i && list[k] < list[j]) {
                swap(list, j, k);
            }
        }
    }

    /**
     * Swap two values in a double[]
     */
    private static void swap(double[] list, int i, int j) {
        double buffer = list[i];
        list[i] = list[j];
        list[j] = buffer;
    }

    /**
     * @return string containing system properties
     */
    public static String getSystemProperties() {
        StringBuffer buf = new StringBuffer(10000);
        for (Map.Entry<Object, Object> entry : System.getProperties().entrySet()) {
            buf.append(entry.getKey().toString() + " = " + entry.getValue().toString() + "\n");
        }
        return buf.toString();
    }

    /**
     * get time as a string in special jac format
     * 
     * @param time
     *            to be converted
     * @return formated string
     */
    public static final String getFormattedTime(long time) {
        // A formatter is created per call because SimpleDateFormat instances are not thread-safe.
        // The pattern gives a date, then ';', then the time with milliseconds, in the JVM default
        // zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd;HH:mm:ss:SSS");
        return dateFormat.format(time);
    }

    /**
     * get time as a string in special jac format
     * 
     * @param time
     *            to be converted
     * @param timeZone
     *            time zone of the local device
     * @return formated string
     */
    public static final String getFormattedTime(long time, TimeZone timeZone) {
        // Unlike the one-argument variant, this pattern has no milliseconds.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd;HH:mm:ss");
        dateFormat.setTimeZone(timeZone);
        return dateFormat.format(time);
    }

    /**
     * get formatted current time in jac style by using the inherent local device time
     * 
     * @return formated String of time
     */
    public static String getFormattedCurrentTime() {
        return getFormattedTime(System.currentTimeMillis());
    }

    private static RealTimeGmtParameter gmtTime = null;
    private static StringParameter timeZone = null;
    private static boolean timeAvaliable = false;

    /**
     * get formatted current time in jac style using the real time of the GMT Board and the time zone parameter
     * 
     * @return formated String of time
     */
    public static String getFormattedCurrentAndRealTime() {
        // Once true, the flag is not rechecked here. Only setTimeParameters can change it again.
        if (timeAvaliable) {
            return getFormattedTime(System.currentTimeMillis()) + " ("
                    + getFormattedTime(gmtTime.getGmt(), TimeZone.getTimeZone(timeZone.getValue())) + " "
                    + timeZone.getValue() + ")";
        }
        if (gmtTime != null) {
            // Real Time has valid? If yes: Next call, return new formated time.
            timeAvaliable = gmtTime.isValid();
            if (timeAvaliable) {
                return getFormattedCurrentAndRealTime();
            }
        }
        // else only use local time
        return getFormattedTime(System.currentTimeMillis());

    }

    public static void setTimeParameters(RealTimeGmtParameter gmtTime, StringParameter timeZone) {
        BUtil.gmtTime = gmtTime;
        BUtil.timeZone = timeZone;
        // gmtTime must not be null, since it is queried immediately.
        timeAvaliable = gmtTime.isValid();
    }

    /**
     * print time with date and a string which will be appended at the end of the time/date (for example an object-identifier)
     * 
     * @param s
     *            to be added at the end
     */
    public static synchronized void println(String s) {
        // The synchronized print methods lock BUtil.class, so a timestamp and its text are not
        // split by another synchronized print.
        System.out.print(getFormattedCurrentAndRealTime() + " ");
        System.out.println(s);
    }

    /**
     * print time with date and an object which will be appended at the end of the time/date (for example an object-identifier)
     * 
     * @param o
     *            the object is transformed into a String and added at the end
     */
    public static synchronized void println(Object o) {
        // A null argument throws NullPointerException.
        println(o.toString());
    }

    /**
     * print the string followed by an end of line, without time
     * 
     * @param s
     *            string
     */
    public static synchronized void printendln(String s) {
        System.out.println(s);
    }

    /**
     * print an object followed by an end of line, without time
     * 
     * @param obj
     *            to print
     */
    public static synchronized void printendln(Object obj) {
        printendln(obj.toString());
    }

    /**
     * println
     */
    public static synchronized void println() {
        System.out.println();
    }

    /**
     * print time with no end of line
     * 
     * @param obj
     *            object to print
     */
    public static void printTime(Object obj) {
        System.out.print(getFormattedCurrentAndRealTime() + " ");
        System.out.print(obj);
    }

    /**
     * print object
     * 
     * @param obj
     *            to print
     */
    public static void print(Object obj) {
        System.out.print(obj);
    }

    /**
     * Checks if the JRE is running Microsoft Windows.
     */
    public static final boolean isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");

    /**
     * This ListReverser reverses the given list so you can iterate backwards over it. All iterators created by one
     * ListReverser share the same list position, so a second iterator continues where the previous one stopped.
     */
    public static class ListReverser<T> implements Iterable<T> {
        /**
         * This single cursor is shared by every iterator, so once it reaches the start, new
         * iterators are empty.
         */
        ListIterator<T> listIterator;

        public ListReverser(List<T> wrappedList) {
            // The cursor starts after the last element, so iteration begins with it.
            listIterator = wrappedList.listIterator(wrappedList.size());
        }

        @Override
        public Iterator<T> iterator() {
            return new Iterator<T>() {
                // This is set once hasNext has seen the start of the list, and remove then skips
                // the cursor move.
                boolean noNext = false;

                @Override
                public boolean hasNext() {
                    boolean has = listIterator.hasPrevious();
                    if (!has)
                        noNext = true;
                    return has;
                }

                @Override
                public T next() {
                    return listIterator.previous();
                }

                @Override
                public void remove() {
                    if (!noNext) {
                        listIterator.next();
                    }
                    listIterator.remove();
                }

            };
        }
    }

    private static long lastCall = System.currentTimeMillis();

    /**
     * @return milliseconds elapsed since the previous call (or since class initialization)
     */
    public static long timeSinceLastCall() {
        // Example: calls at 1000 ms and 1250 ms return 250 for the second call.
        long lc = lastCall;
        lastCall = System.currentTimeMillis();
        return (lastCall - lc);
    }

    /**
     * @param interfaceId
     *            Name of the interface to get its IPv4 address from
     * @return InetAddress to the interface or null, if the interface does not exists or has no assigned IPv4 address
     */
    public static InetAddress getAddressToInterface(String interfaceId) {
        // Top-level interfaces are searched first, then their sub-interfaces. The first name match
        // wins, and its first IPv4 address in enumeration order is returned.
        NetworkInterface matchingIfc;
        try {
            matchingIfc = null;
            List<NetworkInterface> ifcs = Collections.list(NetworkInterface.getNetworkInterfaces());
            search_loop: for (NetworkInterface ifc : ifcs) {
                if (ifc.getName().equals(interfaceId)) {
                    matchingIfc = ifc;
                    break search_loop;
                }
                List<NetworkInterface> subIfcs = Collections.list(ifc.getSubInterfaces());
                for (NetworkInterface subIfc : subIfcs) {
                    if (subIfc.getName().equals(interfaceId)) {
                        matchingIfc = subIfc;
                        break search_loop;
                    }
                }
            }
            if (matchingIfc == null) {
                return null;
            }
            List<InetAddress> addresses = Collections.list(matchingIfc.getInetAddresses());
            for (InetAddress address : addresses) {
                if (address instanceof Inet4Address) {
                    return address;
                }
            }
        } catch (SocketException e) {
            // treated like a missing interface
        }
        return null;
    }

    /**
     * ignore all exceptions while closing closeable
     */
    public static void closeIgnoringExceptions(Closeable closeable) {
        // Null is accepted and does nothing. Only Exception is caught, so an Error still
        // propagates.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (Exception exception) {
                // ignore
            }
        }
    }

    private static interface CLibrary extends Library {
        /**
         * JNA loads the C runtime, msvcrt on Windows and libc elsewhere, on the first access to
         * INSTANCE.
         */
        CLibrary INSTANCE = (CLibrary) Native.loadLibrary((Platform.isWindows() ? "msvcrt" : "c"), CLibrary.class);

        int system(String command);
    }

    public static int execSystemCommand(String command) {
        // This returns the raw system() status; on POSIX that is a wait status, not the plain exit
        // code.
        return CLibrary.INSTANCE.system(command);
    }

}
