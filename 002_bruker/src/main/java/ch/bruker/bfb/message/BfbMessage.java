package ch.bruker.bfb.message;

import ch.bruker.util.BConversion;

/**
 * a bfb message frame: length, message id, payload and checksum
 */
public class BfbMessage  
{

	/**
	 * the maximum length of a message including the message length
	 * -> MAX_MESSAGE_LENGTH+1 for all bytes plus a checksum
	 */
	public static final int MAX_MESSAGE_LENGTH = 255;

	/**
	 * the maximum length of a message without the message length
	 */
	public static final int MAX_MESSAGE_DATA_LENGTH = MAX_MESSAGE_LENGTH-1;

	/** the length of the message incl. the message ID, and the frame checksum */
	private int length, checksum;
	/** the message data as an object */
	private BfbMessageData data;

	/**
	 * Create an empty message
	 */
	public BfbMessage()
	{
		this.length = 0;
		this.checksum = 0;
		this.data = null;
	}

	/**
	 * Create a messageframe from a serialized Bfb Frame
	 */
	public BfbMessage(byte[] message)
	{
		// The array must hold a whole frame, with the length byte first and the checksum byte
		// last. An empty array throws.
		int[] intArray = BConversion.unsignedByteArrayToIntArray(message);

		this.length = intArray[0];
		this.checksum = intArray[intArray.length-1];

		// A zero length leaves data null, and getCompleteByteArray then throws
		// NullPointerException.
		if(this.length > 0)
		{
			this.data = new BfbMessageData(intArray);
		}
		else
		{
			this.data = null;
		}
	}

	/**
	 * Create an frame from Bfb data information
	 */
	public BfbMessage(BfbMessageData data)
	{
		this.length = data.getLength();
		this.data = data;
		// Must run after length and data are set, since the checksum is built from both.
		this.checksum = this.getChecksum();
	}

	/**
	 * @return the total length of the bfb frame, including checksums etc.
	 */
	public int getTotalLength()
	{
		if(this.data != null)
		{
			// Adds one byte for the length and one for the checksum, since the data length already
			// counts the id. For example, an id with 3 payload bytes has length 4 and gives 6
			// bytes.
			return(this.data.getLength() + 2);
		}
		return(2);
	}

	/**
	 * @return the message data checksum (modulo 256)
	 */
	private int getChecksum()
	{
		int checksum = this.length;
		if(this.data != null)
		{
			checksum += this.data.getSum();
		}
		// For example, length 4 with a data sum of 300 gives 304 % 256 = 48.
		checksum %= 256;

		return checksum;
	}

	/**
	 * @return the data message of this bfb-frame
	 */
	public BfbMessageData getMessageData()
	{
		return(this.data);
	}

	/**
	 * @return the complete frame as an byte array
	 */
	public byte[] getCompleteByteArray()
	{
		byte[] frame = new byte[this.data.getLength()+2];

		// length
		frame[0] = (byte)this.length;

		// id
		frame[1] = (byte)this.data.getId();

		// payload
		for(int i=0; i<this.data.getLength()-1; i++)
		{
			// The data length includes the id, so only length-1 payload bytes are copied.
			frame[i+2]=(byte)this.data.message[i]; // +2 because of length and id
		}

		// crc - index is total length -1
		frame[frame.length-1] = (byte)this.checksum;

		return frame;
	}

	/**
	 * Checks the simple sum checksum of the given data block and returns success.
	 * @param data the serialized frame
	 * @return success
	 */
	public static boolean checkChecksum(byte data[])
	{
		// +2 wegen checksum und länge
		if (toUnsigned(data[0]) + 2 > data.length)
		{
			// A declared length longer than the buffer is rejected instead of reading past the
			// end.
			return false;
		}
		else // simple sum
		{
			int sum;

			// Sums the length byte and bytes 1..length, then compares the result with the byte at
			// length+1. For example, [2, 5, 7, 14] passes because 2+5+7 = 14.
			sum = toUnsigned(data[0]);
			for( int i = 0; i < toUnsigned(data[0]); ++i )
			{
				sum += toUnsigned(data[i+1]);
			}
			// d sum verwendet 1 byte
			sum %= 256;
			return (sum == toUnsigned(data[toUnsigned(data[0])+1]));
		}
	}


	private static final int toUnsigned(byte by)
	{
		// Masking undoes sign extension, so byte 0xFF counts as 255, not -1.
		return(0xff & by);
	}

}
