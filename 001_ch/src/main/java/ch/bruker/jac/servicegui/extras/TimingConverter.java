/*
 * Reads a binary log of fixed 48-byte records and prints it twice to standard output. Each record
 * holds a line-type byte at 0, a 4-byte timestamp at 1 and content from byte 5. The interpreted
 * pass groups time-reference records under the start-up that precedes them; the plain pass prints
 * each record in file order. The static parsers decode one record buffer and need no instance
 * state.
 */
package ch.bruker.jac.servicegui.extras;

import ch.bruker.jac.logger.TimeReference;
import ch.bruker.util.BConversion;
import ch.bruker.util.BFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;

public class TimingConverter {
    
    /**
     * Fixed input path used by main for both passes.
     */
    private static final File FILE = new File( "C:/Users/sampleuser/jac_servicegui/data/sample_system/system_logs/time_refs.bin");
    
    private static final int TIME_REFS_LINE_LENGTH = 48;
    
    private static final int LINETYPE_OFFSET = 0;
    private static final int TIMESTAMP_OFFSET = 1;
    private static final int TIMESTAMP_LENGTH = 4;
    private static final int CONTENT_OFFSET = 5;
    
    /**
     * The GMT value starts at the first content byte (5) and the original time shift starts 8
     * bytes later (13); TimeReference's helpers decode both.
     */
    private static final int GMT_OFFSET = CONTENT_OFFSET+0;
    private static final int TIMEZONE_OFFSET = CONTENT_OFFSET+8;
    
    /**
     * Line-type markers found in byte 0 of each record; any other value is reported as unknown.
     */
    private static final byte EVENT = (byte)0xf0;
    private static final byte TIME_REFERENCE = (byte)0xff;
    
    /**
     * Event codes carried in the first content byte of an EVENT record.
     */
    private static final byte SHUTDOWN_EVENT = (byte)1;
    private static final byte STARTUP_EVENT = (byte)2;
    
    
    /**
     * Each pass opens its own stream, so the file is read twice from the start.
     */
    public static void main(String[] args) throws IOException {
        TimingConverter tc = new TimingConverter();
        
        System.out.println( "\n--------------- Interpreted ----------------------\n");
        tc.loadInterpreted( FILE);
        System.out.println( "\n------------------ Plain -------------------------\n");
        tc.loadPlain( FILE);
        
    }


    /**
     * Groups time references into life ranges. A start-up stores its timestamp and opens a range;
     * a shutdown prints and clears the range; a second start-up without a shutdown between them
     * prints the pending range first; end of file prints whatever is pending. Example: start-up
     * 100, ref A, start-up 300, ref B, EOF prints "Start-up: 100 / A" and then "Start-up: 300 /
     * B". References before any start-up are printed under -1.
     */
    private void loadInterpreted( File timeRefsFile) throws IOException {
        // The finally block closes this stream on a normal return and on an exception.
        InputStream timeRefsInpStream = new FileInputStream( timeRefsFile);
        try {
        byte[] currentLine = new byte[TIME_REFS_LINE_LENGTH];
        Vector<TimeReference> currentLifeRangeTimeRefs = new Vector<TimeReference>();
        long lastStartupHwTime = -1;
        boolean isLastLiveRangeUnclosed = false;

        while ( true) {
            // -1 marks end of stream; the pending range is printed even when it is empty, so a
            // file ending in a shutdown prints one extra header with no references.
            if ( BFileUtil.forceRead( timeRefsInpStream, currentLine) ==-1) {
                output( currentLifeRangeTimeRefs, lastStartupHwTime);
                return;
            }
            byte lineType = currentLine[LINETYPE_OFFSET];
            long timestamp = BConversion.byteArrayToLong( currentLine, TIMESTAMP_LENGTH, TIMESTAMP_OFFSET);
            
            switch (lineType) {
            
                case EVENT: {
                    byte event = parseEvent( currentLine);
                    
                    if (event == SHUTDOWN_EVENT) {
                        output( currentLifeRangeTimeRefs, lastStartupHwTime);
                        currentLifeRangeTimeRefs.clear();
                        // Clearing the flag stops the next start-up from printing the range that
                        // has just been printed again.
                        isLastLiveRangeUnclosed = false;
                    }
                    if (event == STARTUP_EVENT) {
                        if (isLastLiveRangeUnclosed) {
                            output( currentLifeRangeTimeRefs, lastStartupHwTime);
                            currentLifeRangeTimeRefs.clear();
                        }
                        lastStartupHwTime = timestamp;
                        isLastLiveRangeUnclosed = true;
                    }
                    break;
                }
                case TIME_REFERENCE: {
                    TimeReference timeRef = parseTimeReference( currentLine);
                    currentLifeRangeTimeRefs.add( timeRef);
                    break;
                }
                // Unknown records are only reported; reading continues with the next 48 bytes.
                default:
                    System.err.println( "Unknown line type !!!!!!!!!!!!!!!!!!!!!!!!!!!! ");
                    break;
            }
        }
        } finally {
            timeRefsInpStream.close();
        }
    }


    /**
     * Prints one line per record without grouping: events as "Shutdown:" or "Start-up:" with the
     * raw timestamp, time references through their toString.
     */
    private void loadPlain( File timeRefsFile) throws IOException {
        InputStream timeRefsInpStream = new FileInputStream( timeRefsFile);
        try {
        byte[] currentLine = new byte[TIME_REFS_LINE_LENGTH];

        while ( true) {
            if ( BFileUtil.forceRead( timeRefsInpStream, currentLine) ==-1) {
                return;
            }
            byte lineType = currentLine[LINETYPE_OFFSET];
            long timestamp = BConversion.byteArrayToLong( currentLine, TIMESTAMP_LENGTH, TIMESTAMP_OFFSET);

            switch (lineType) {
                case EVENT: {
                    byte event = parseEvent( currentLine);
                    if (event == SHUTDOWN_EVENT) {
                        System.out.println( "Shutdown: " + timestamp);
                    }
                    if (event == STARTUP_EVENT) {
                        System.out.println( "Start-up: " + timestamp);
                    }
                    break;
                }
                case TIME_REFERENCE: {
                    TimeReference timeRef = parseTimeReference( currentLine);
                    System.out.println( timeRef);
                    break;
                }
                default:
                    System.err.println( "Unknown line type !!!!!!!!!!!!!!!!!!!!!!!!!!!! ");
                    break;
            }

        }
        } finally {
            timeRefsInpStream.close();
        }
    }


    /**
     * Prints the start-up header, followed by each reference indented with a tab.
     */
    private void output( List<TimeReference> currentLifeRangeTimeRefs,
            long lastStartupHwTime) {
        System.out.println( "Start-up: " + lastStartupHwTime);
        for (TimeReference timeRef : currentLifeRangeTimeRefs) {
            System.out.println( "\t" + timeRef);
        }
    }


    /**
     * Decodes the timestamp from bytes 1..4, the GMT date from byte 5 and the original time zone
     * from byte 13 of a single record.
     */
    public static TimeReference parseTimeReference( final byte[] currentLine) throws IOException {
        long timestamp = BConversion.byteArrayToLong( currentLine, TIMESTAMP_LENGTH, TIMESTAMP_OFFSET);
        Date gmtReference = TimeReference.bytesToGmt( currentLine, GMT_OFFSET);
        TimeZone originalTimeZone = TimeReference.bytesToOriginalTimeShift( currentLine, TIMEZONE_OFFSET);
        return new TimeReference( timestamp, gmtReference, originalTimeZone);
    }

    /**
     * The event code is the single byte at the start of the content area (byte 5).
     */
    public static byte parseEvent( final byte[] currentLine) {
        byte eventType = currentLine[CONTENT_OFFSET];
        return eventType;
    }
    
}
