/*
 * Command-line viewer that dumps a binary time-reference file as a table, one line per fixed
 * 48-byte row. Each row starts with a type byte and a 4-byte hardware timestamp. Mapping rows add
 * epoch milliseconds and a zone id, event rows add one event byte, and any other type prints only
 * the timestamp. Consecutive mapping rows are compared to print how far both the hardware
 * timestamp and the wall-clock time moved.
 */
package ch.bruker.jac.servicegui;

import com.google.common.io.ByteStreams;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A utility for viewing the time_refs.bin file.
 */
public class TimeRefsPrinter {
    
    public static void main(final String[] args) throws IOException {
        if (args.length == 0) {
            System.out.println("Please provide a time_refs.bin as a first argument.");
            return;
        }
        
        // DataInputStream reads numbers big-endian, so the file's int and long fields must be
        // stored in that byte order.
        DataInputStream in = new DataInputStream(new FileInputStream(args[0]));
        
        // Values from the previous mapping row. millis_ == 0 marks that no mapping has been seen
        // yet.
        int timestamp_ = 0;
        long millis_ = 0;
        
        System.out.println("HW-Timestamp (hex/dec)   Row Type |  (Time zone / Event)" +
                "                                               +TS   /      +UTC");
        
        while(true) {
            byte rowType;
            try {
                // Only an end of file exactly at a row boundary ends the loop normally. A row cut
                // off later throws EOFException out of main.
                rowType = in.readByte();
            } catch(final EOFException ignore) {
                // Reached end of file. 
                break;
            }
            final int timestamp = in.readInt();
           
            System.out.printf("0x%08X ", timestamp); 
            System.out.printf("%12d   ", timestamp);
            // Counts bytes consumed in this row: 1 type byte plus 4 timestamp bytes so far.
            int cursor = 1 + 4;
            switch (rowType) {
                case (byte) 0xFF:
                    // Time mapping / zone information:
                    // This type has:
                    // - Timestamp: 4 bytes
                    // - Time in millis since epoch: 8 bytes
                    // - Time zone id: 32 bytes
                    System.out.printf("Mapping |  ");
                    final long millis = in.readLong();
                    cursor += 8;                    
                
                    final byte[] buffer = new byte[32];
                    in.readFully(buffer);
                    // The id field is padded to 32 bytes. trim also removes NUL and other control
                    // characters, so zero padding is stripped.
                    final String id = (new String(buffer, "UTF-8")).replaceAll("\\s\\s+$", "").trim();
                    DateTimeZone.forTimeZone(TimeZone.getTimeZone(id));
                    
                    System.out.printf("Zone: %-20s", id);
                    cursor += 32;
                    
                    System.out.printf("UTC: %-22s", SGUtils.DATE_TIME_FORMATTER.print(new DateTime(millis, DateTimeZone.UTC)));                    
                    
                    if (millis_ != 0) {
                        // Not first entry, print time difference
                        System.out.printf("         %9d / %9d", 
                                timestamp - timestamp_,
                                (millis - millis_) / 1000);
                    }
                    System.out.println();
                    
                    millis_ = millis;
                    timestamp_ = timestamp;
                    break;
                
                case (byte) 0xF0: {
                    // Simple event:
                    // - Timestamp: 4 bytes
                    // - Type: 
                    //      - 1: Shutdown-Event
                    //      - 2: Startup-Event
                    //      - {All others}: no description printed.
                    final byte eventType = in.readByte();
                    cursor++;
                    
                    System.out.printf("Event %d |  ", eventType);
                    
                    switch(eventType) {
                        case 1:
                            System.out.println("Shutdown.");
                            break;
                        case 2:
                            System.out.println("Startup.");
                            break;
                        default:
                            System.out.println();
                            break;
                    }
                    break;
                }
                default:
                    System.out.println();
                    break;
            }
            
            // Skip the rest of the 48-byte row.
            ByteStreams.skipFully(in, 48 - cursor);
        }
    }
}
