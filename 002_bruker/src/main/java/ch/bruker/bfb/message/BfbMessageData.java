package ch.bruker.bfb.message;

import java.io.Serializable;

/**
 * the content of a bfb message frame: the message id and the payload, each value 0..255
 */
public class BfbMessageData implements Serializable
{
	private static final long serialVersionUID = 1L;

	/** the message id */
	private final int id;

	/** the payload, without id */
	int[] message;

	/**
	 * Create a message without payload
	 */
	public BfbMessageData(int id)
	{
		this(id, new int[0]);
	}

	/**
	 * Create a message with one payload value
	 */
	public BfbMessageData(int id, int value)
	{
		this(id, new int[] { value });
	}

	/**
	 * Create a message with the given payload
	 */
	public BfbMessageData(int id, int[] data)
	{
		this.id = id;
		this.message = data.clone();
	}

	/**
	 * Create the message of a serialized frame: length, id, payload (length-1 values), checksum
	 */
	public BfbMessageData(int[] frame)
	{
		this.id = frame[1];
		this.message = new int[frame[0] - 1];
		System.arraycopy(frame, 2, this.message, 0, this.message.length);
	}

	/**
	 * @return the message id
	 */
	public int getId()
	{
		return this.id;
	}

	/**
	 * @return the length of the message including the id
	 */
	public int getLength()
	{
		return this.message.length + 1;
	}

	/**
	 * @return the sum of the id and the payload values
	 */
	public int getSum()
	{
		int sum = this.id;
		for (int value : this.message)
		{
			sum += value;
		}
		return sum;
	}

	/**
	 * @return the payload
	 */
	public int[] getMessage()
	{
		return this.message;
	}

	/**
	 * @return the payload as bytes
	 */
	public byte[] getByteMessage()
	{
		byte[] bytes = new byte[this.message.length];
		for (int i = 0; i < bytes.length; i++)
		{
			bytes[i] = (byte) this.message[i];
		}
		return bytes;
	}

	/**
	 * @return the payload as text, one character per byte
	 */
	public String getStringMessage()
	{
		return new String(getByteMessage(), java.nio.charset.StandardCharsets.ISO_8859_1);
	}
}
