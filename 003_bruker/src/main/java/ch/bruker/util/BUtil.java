package ch.bruker.util;

import java.awt.Color;
import java.io.Closeable;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Static helpers for bit and hex formatting, base64, sorting, time stamps and console output.
 */
public final class BUtil {

    /**
     * converts a byte into a binary sting (calls Integer.toBinaryString(int))
     */
    public static String getBinaryString(byte value) {
        // Setting the top bit forces toBinaryString to return all 32 digits, so the last 8 are the
        // byte with leading zeros. Example: 5 gives "00000101", -1 gives "11111111".
        return Integer.toBinaryString(0x80000000 | value).substring(24);
    }

    /**
     * converts a short into a binary sting (calls Integer.toBinaryString(int))
     */
    public static String getBinaryString(short value) {
        // High byte first, separated by a space. Example: 0x0102 gives "00000001 00000010".
        return getBinaryString((byte) (value >> 8)) + " " + getBinaryString((byte) (value & 0xFF));
    }

    /**
     * converts a byte into a hex. sting (calls Integer.toHexString(int))
     */
    public static String getHexString(byte value) {
        // The top bit forces 8 hex digits and the last 2 are the byte. Example: 10 gives "0A", -1
        // gives "FF".
        return Integer.toHexString(0x80000000 | value).substring(6).toUpperCase();
    }
    
    /**
     * converts a short into a hex. sting (calls Integer.toHexString(int))
     */
    public static String getHexString(short value) {
        // Same approach, keeping the last 4 digits. Example: 0x1F gives "001F".
        return Integer.toHexString(0x80000000 | value).substring(4).toUpperCase();
    }

    /**
     * converts two bytes representing char strings containing hex characters into one byted with this hex value
     */
    public static byte getByteFrom2Hex(byte hexhigh, byte hexlow) {
        // Example: the bytes '4' and '1' give 0x41. Characters that are not hex digits count as 0.
        return (byte) ((hex2bin((char) hexhigh) << 4) | hex2bin((char) hexlow));
    }

    /**
     * Accepts both letter cases. Any other character yields 0 rather than an error.
     */
    public static int hex2bin(char hex) {
        if (hex >= '0' && hex <= '9') {
            return hex - '0';
        } else if (hex >= 'A' && hex <= 'F') {
            return hex - 'A' + 10;
        } else if (hex >= 'a' && hex <= 'f') {
            return hex - 'a' + 10;
        } else {
            return 0;
        }
    }
    
    /**
     * removes all occurence of the specified character from the string.
     * @param s        the string
     * @param delchar  the character to be removed
     * @return the String without the removed character
     */
    public static String removeSpecificCharacter(String s, char delchar) {
        // Compacts in place by moving kept characters left over removed ones. Example: "a-b-c"
        // without '-' gives "abc".
        StringBuffer sb = new StringBuffer(s.length());
        sb.append(s);
        int i, max, cur;
        char c;
        i = cur = 0;
        max = s.length();
        while(i < max) {
            c = s.charAt(i);
            if(c != delchar) {
                sb.setCharAt(cur++, c);
            }
            i++;

        }

        // drop the leftover characters behind the kept ones
        sb.setLength(cur);
        return sb.toString();
    }
    
    /**
     * table for binary to base64 conversion
     */
    private static final byte[] BINARY_VALUE_TO_BASE64_CODE_LIST = new byte[64];
    
    /**
     * table for base64 to binary conversion
     */
    private static final byte[] BASE64_CODE_TO_BINARY_VALUE_LIST = new byte[256];

    static {
        // Characters outside the alphabet, '=' included, keep the default 0 in the reverse table
        // and decode as zero bits.
        for (int i = 0; i < 26; i++) {
            // 0 - 25 = 65('A') - 90('Z')
            addCode(i, 65 + i);
            // 26 - 51 = 97('a') - 122('z')
            addCode(i + 26, 97 + i);
        }
        for (int i = 0; i < 10; i++) {
            // 52 - 61 = 48('0') - 57('9')
            addCode(i + 52, 48 + i);
        }
        // 62 = 43('+')
        addCode(62, (int) '+');
        // 63 = 47('/')
        addCode(63, (int) '/');
    }
    
    /**
     * Both tables are filled together, so each stays the inverse of the other.
     */
    private static void addCode(int value, int base64Code) {
        BINARY_VALUE_TO_BASE64_CODE_LIST[value]  = (byte) base64Code;
        BASE64_CODE_TO_BINARY_VALUE_LIST[base64Code] = (byte) value;
    }
    
    /**
     * is the operating system windows?
     */
    public final static boolean isWindows;
    
    static {
        // Evaluated once when the class is loaded.
        isWindows = System.getProperty("os.name").toLowerCase().startsWith("windows");
        
    }
    
    /**
     * converts binary data in form of a String into a base64 string
     * @param binaryString  the binary data
     * @return the bas64 string
     */
    public static String binaryStringToBase64String(String binaryString) {
        // The byte count is passed as length, so every byte from getBytes is encoded.
        byte[] binaryData = binaryString.getBytes();
        return new String(binaryDataToBase64Data(binaryData, binaryData.length));
    }
    
    /**
     * converts binary data in form of an array of bytes into a base64 string
     * @param binaryData    the binary data
     * @param length        the number of bytes to be converted
     * @return the bas64 string
     */
    public static String binaryDataToBase64String(byte[] binaryData, int length) {
        return new String(binaryDataToBase64Data(binaryData, length));
    }
    
    /**
     * converts binary data into base64 data which consists of characters representing the base64 code
     * @param binaryData    the binary data
     * @param length        the number of bytes to be converted
     * @return              the bas64 data
     */
    public static byte[] binaryDataToBase64Data(byte[] binaryData, int length) {

        // Output length is always a multiple of 4. length must not exceed binaryData.length.
        if (length == 0) {
            return new byte[0];
        }

        // Rounds up: 1 to 3 bytes give one group, 4 bytes give two groups and 8 characters.
        final int numberOfGroups = ((length + 2) / 3);
        // (n + 2) / 3 groups are needed for encoding a byte string with 'length' bytes
        byte[] base64Data = new byte[numberOfGroups << 2]; // 4 base64 characters per group
        int i, j, group;
        byte b0, b1, b2;
        i = j = 0;

        for (group = 0; group < numberOfGroups; group++) {
            // transform 3 bytes into 4 characters representing base64 code

            b0 = binaryData[i++];
            // The masks strip the sign extension of negative bytes, keeping each index within
            // 0..63.
            base64Data[j++] = BINARY_VALUE_TO_BASE64_CODE_LIST[(b0 >>  2) & 63];
                                    
            if(i < length) {
                b1 = binaryData[i++];
                base64Data[j++] = BINARY_VALUE_TO_BASE64_CODE_LIST[((b0 << 4) & 48) | ((b1 >> 4) & 15)];
                                         
                if(i < length) {
                    b2 = binaryData[i++];
                                            
                    base64Data[j++] = BINARY_VALUE_TO_BASE64_CODE_LIST[((b1 << 2) & 60) | ((b2 >> 6) & 3)];
                    base64Data[j++] = BINARY_VALUE_TO_BASE64_CODE_LIST[b2 & 63];
                } else {
                    // only two bytes left: pad the group with one '='
                    
                    base64Data[j++] = BINARY_VALUE_TO_BASE64_CODE_LIST[((b1 << 2) & 60)]; 
                    base64Data[j++] = '=';
                }
            } else {
                // only one byte left: pad the group with two '='
                
                base64Data[j++] = BINARY_VALUE_TO_BASE64_CODE_LIST[((b0 << 4) & 48)];
                // Example: the single byte 'M' encodes as "TQ==".
                base64Data[j++] = '=';
                base64Data[j++] = '=';
            }
        }        

        return base64Data;
    }
    
    /**
     * converts a base64 string into binary data which consists of a string of bytes
     * @param base64DataString    the base64 data as a String
     * @return the binary string
     */
    public static String base64StringToBinaryString(String base64DataString) {
        // getBytes and new String both use the platform default charset.
        return new String(base64DataToBinaryData(base64DataString.getBytes()));
    }
    
    /**
     * converts a base64 string into binary data which consists of an array of bytes
     * @param base64DataString    the base64 data as a String
     * @return the binary data
     */
    public static byte[] base64StringToBinaryData(String base64DataString) {
        return base64DataToBinaryData(base64DataString.getBytes());
    }

    /**
     * converts a base64 data into binary data which consists of an array of bytes. A base64 string is given
     * as an array of bytes consisting of the base64 coded character groups
     * @param base64Data    the base64 data
     * @return the binary data
     */
    public static byte[] base64DataToBinaryData(byte[] base64Data) {

        // Line breaks and spaces are not skipped. They count toward the length and decode like any
        // other byte.
        if (base64Data.length == 0) {
            return new byte[0];
        }

        // Same as length % 4 != 0.
        if((base64Data.length & 3) != 0) {
            throw new RuntimeException("illegal length of base64 string: " + base64Data.length);
        }

        final int numberOfGroups = (base64Data.length >> 2);
        
        int stuffing = 0;
        
        // "==" is tested first because a group ending in "==" would also pass the single '=' test.
        if(base64Data[base64Data.length - 2] == '=') {
            stuffing = 2;
        } else if(base64Data[base64Data.length - 1] == '=') {
            stuffing = 1;
        }

        // Example: "TQ==" is one group with 2 pad characters, giving 3 - 2 = 1 byte.
        byte[] binaryData = new byte[numberOfGroups * 3 - stuffing];
        
        int i, j, group;
        byte b0, b1, b2, b3;
        i = j = 0;

        // Each input byte indexes the reverse table directly. A byte above 127 is negative and
        // throws ArrayIndexOutOfBoundsException.
        for (group = 0; group < numberOfGroups; group++) {

            // transform 4 characters representing base64 code into 3 bytes. 

            b0 = BASE64_CODE_TO_BINARY_VALUE_LIST[base64Data[i++]];
            b1 = BASE64_CODE_TO_BINARY_VALUE_LIST[base64Data[i++]];
            b2 = BASE64_CODE_TO_BINARY_VALUE_LIST[base64Data[i++]];
            b3 = BASE64_CODE_TO_BINARY_VALUE_LIST[base64Data[i++]];

            // Table values are 0..63, so the masks keep exactly the bits each output byte takes
            // from its two inputs.
            binaryData[j++] = (byte) ((b0 << 2) & 252 | (b1 >> 4) & 3);

            // These checks drop the bytes that come only from '=' padding in the last group.
            if(j < binaryData.length) {
                binaryData[j++] = (byte) ((b1 << 4) & 240 | (b2 >> 2) & 15);
            }
            
            if(j < binaryData.length) {
                binaryData[j++] = (byte) ((b2 << 6) & 192 | b3 & 63);
            }
        }
        

        return binaryData;
    }
    
    /**
     * Computes a RGB color corresponding to the parameter f between 0 and 1.
     * @param f   the parameter between 0 and 1
     * @return the rainbow color
     */
    public static Color getRainbowColor(double f) {
        
        // NaN survives the clamp and fails every comparison below. It ends in the last branch,
        // where the cast turns NaN into 0, giving blue.
        f = Math.max(0, Math.min(1, f));
        
        double r, g, b;
        
        // Five equal bands: red, yellow, green, cyan, blue, magenta. Example: f = 0.1 gives (255,
        // 127, 0), and f = 1 gives (255, 0, 255).
        if(f < 0.2) {
            r = 1;
            g = f / 0.2;
            b = 0;
        } else if(f < 0.4) {
            r = (0.4 - f) / 0.2;
            g = 1;
            b = 0;
        } else if(f < 0.6) {
            r = 0;
            g = 1;
            b = (f - 0.4) / 0.2;
        } else if(f < 0.8) {
            r = 0;
            g = (0.8 - f) / 0.2;
            b = 1;
        } else {
            r = (f - 0.8) / 0.2;
            g = 0;
            b = 1;
        }

        return new Color((int) (255 * r), (int) (255 * g), (int) (255 * b));
    }
    
    /**
     * The list is sorted in ascending order using heap sort.
     * @param list
     */
    public static void sortListAscending(double[] list) {
        
        // build the heap from all elements of the array without recursion
        
        for(int i = 0; i < list.length; i++) {
            
            
            // Sift-up builds a max-heap in which the parent at (k - 1) / 2 is never smaller than
            // its children.
            int j, k;
            k = i;
            // move the new element up the heap
            while(k != 0 && list[k] > list[j = (k - 1) / 2]) {
                swap(list, k, j);
                k = j;
            }
        }
        
        
        
        // Each pass moves the current maximum to position i, so the sorted tail grows from the
        // end. i = 0 swaps the root with itself. NaN values fail every comparison and take no
        // defined position.
        for(int i = list.length - 1; i >= 0; i--) {
            
            swap(list, 0, i);
            
            int j, k;
            // The loop runs only while both children lie before i. A lone left child is handled
            // after it.
            j = 0;
            // move the new root down the remaining heap
            
            while(2 * j + 2 < i && (list[2 * j + 1] > list[j] || list[2 * j + 2] > list[j] )) {
                if(list[2 * j + 1] > list[2 * j + 2]) {
                    k = 2 * j + 1;
                } else {
                    k = 2 * j + 2;
                }
                // Swapping with the larger child keeps the heap order below j.
                swap(list, j, k);
                j = k;
            }

            // a node with a single child
            
            if((k = 2 * j + 1) < i && list[k] > list[j]) swap(list, j, k);
        }
    }
    
    /**
     * The list is sorted in descending order using heap sort.
     * @param list
     */
    public static void sortListDescending(double[] list) {
        
        // build the heap from all elements of the array without recursion
        
        for(int i = 0; i < list.length; i++) {
            
            
            // Mirror of the ascending sort with comparisons reversed. The min-heap moves the
            // smallest values to the end, so the array ends descending.
            int j, k;
            k = i;
            // move the new element up the heap
            while(k != 0 && list[k] < list[j = (k - 1) / 2]) {
                swap(list, k, j);
                k = j;
            }
        }
        
        
        
        for(int i = list.length - 1; i >= 0; i--) {
            
            swap(list, 0, i);
            
            int j, k;
            j = 0;
            // move the new root down the remaining heap
            
            while(2 * j + 2 < i && (list[2 * j + 1] < list[j] || list[2 * j + 2] < list[j] )) {
                if(list[2 * j + 1] < list[2 * j + 2]) {
                    k = 2 * j + 1;
                } else {
                    k = 2 * j + 2;
                }
                swap(list, j, k);
                j = k;
            }

            // a node with a single child
            
            if((k = 2 * j + 1) < i && list[k] < list[j]) swap(list, j, k);
        }
    }
    
    private static void swap(double[] list, int i, int j) {
        double buffer = list[i];
        list[i] = list[j];
        list[j] = buffer;
    }

    /**
     * returns a string representing all system properties
     * @return a string representing all system properties
     */
    public static String getSystemProperties() {
        StringBuffer buffer = new StringBuffer(10000);
        
        // One "key = value" line per property, in the iteration order of the properties map.
        for(Map.Entry<Object, Object> entry : System.getProperties().entrySet()){
            buffer.append(entry.getKey().toString() + " = " + entry.getValue().toString() + "\n");
        }

        return buffer.toString();
    }
    
    /**
     * returns the given time formatted as a time stamp.
     * @return the given time formatted as a time stamp.
     */
    public static final String getFormattedTime(long time) {
        // A new formatter per call, since SimpleDateFormat is not thread-safe. The pattern is
        // date, ';', then time with milliseconds, in the default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd;HH:mm:ss:SSS");
        return dateFormat.format(Long.valueOf(time));
    }

    /**
     * returns the current time as a formatted string
     * @return the current time as a formatted string
     */
    public static String getFormattedCurrentTime() {
        return getFormattedTime(System.currentTimeMillis());
    }

    /**
     * print the string in to standard output, but first print the current system time
     * @param s
     */
    public static synchronized void println(String s) {
        // Synchronization keeps the time stamp and text of one call together among these println
        // methods. printTime and print are not synchronized and can interleave with them.
        System.out.print(BUtil.getFormattedCurrentTime() + " ");
        System.out.println(s);
    }
    
    /**
     * print the towStringd object in to standard output, but first print the current system time
     * @param o
     */
    public static synchronized void println(Object o) {
        System.out.print(BUtil.getFormattedCurrentTime() + " ");
        // o must not be null, or toString throws NullPointerException.
        System.out.println(o.toString());
    } 
    
    /**
     * print an emty new line to standard output
     */
    public static synchronized void println() {
        System.out.println();
    }    
    
    /**
     * print the current system time and then the given object to the standard outpur (without a new line character)
     * @param o
     */
    public static void printTime(Object o) {
        System.out.print(BUtil.getFormattedCurrentTime() + " ");
        System.out.print(o);
    } 
    
    /**
     * print the given object to the standard outpur (without a new line character)
     * @param o
     */
    public static void print(Object o) {
        System.out.print(o);
    } 

    /**
     * close a closable ignoring the occuring exce
     * @param closable  the stream or other object which should be closed
     */
    public static void closeIgnoringExceptions(Closeable closable) {
        // A null argument is ignored and any exception from close is swallowed, so a failed close
        // goes unreported.
        if(closable != null) {
            try {
                closable.close();
            } catch(Exception e) {
                
            }
        }
    }
    
    /**
     * Lets a for-each loop walk a list from last to first.
     */
    public static class ListReverser<T> implements Iterable<T> {
        
        ListIterator<T> listIterator;
                 
        public ListReverser(List<T> wrappedList) {
            // The iterator is created once, positioned after the last element, and shared by every
            // iterator() call. The object can be walked only once; a second loop sees nothing.
            this.listIterator = wrappedList.listIterator(wrappedList.size());
        }
        
        @Override
        public Iterator<T> iterator() {
            
            return new Iterator<T>() {

                public boolean hasNext() {
                    return listIterator.hasPrevious();
                }
    
                public T next() {
                    return listIterator.previous();
                }
    
                public void remove() {
                    // Delegates to ListIterator.remove, which the wrapped list may reject.
                    listIterator.remove();
                }
            };
        }
                
    }
}
