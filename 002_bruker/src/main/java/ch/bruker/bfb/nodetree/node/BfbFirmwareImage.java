package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.BfbUtil;
import ch.bruker.bfb.message.BfbMessage;
import ch.bruker.bfb.message.BfbMessageData;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

/**
 * Translates an Intel hex firmware image into BFB firmware block messages and hands them out one
 * after the other. A block message has the id FIRMWARE_BLOCK_ID and carries the 32 bit start
 * address, least significant byte first, followed by the data of consecutive addresses.
 */
public class BfbFirmwareImage
{
	/** message id of a firmware block (chosen here; the board acknowledges each block) */
	public static final int FIRMWARE_BLOCK_ID = 253;
	private static final int ADDRESS_LENGTH = 4;

	private final Vector<BfbMessage> blocks = new Vector<BfbMessage>();
	private int nextBlock = 0;

	/**
	 * @return false if the image is no valid Intel hex file; the image is then empty
	 */
	public synchronized boolean importHexImage(byte[] hexImage)
	{
		clear();
		long base = 0;
		long blockAddress = -1;
		ByteArrayOutputStream block = new ByteArrayOutputStream();
		boolean endFound = false;
		for (String line : new String(hexImage, java.nio.charset.StandardCharsets.ISO_8859_1).split("\r?\n"))
		{
			line = line.trim();
			if (line.isEmpty())
			{
				continue;
			}
			if (!line.startsWith(":") || line.length() < 11 || line.length() % 2 == 0)
			{
				clear();
				return false;
			}
			int[] record = new int[(line.length() - 1) / 2];
			int sum = 0;
			for (int i = 0; i < record.length; i++)
			{
				int high = Character.digit(line.charAt(1 + 2 * i), 16);
				int low = Character.digit(line.charAt(2 + 2 * i), 16);
				if (high < 0 || low < 0)
				{
					clear();
					return false;
				}
				record[i] = (high << 4) + low;
				sum += record[i];
			}
			if ((sum & 0xFF) != 0 || record.length != record[0] + 5)
			{
				clear();
				return false;
			}
			int type = record[3];
			if (type == 0)
			{
				long address = base + (record[1] << 8) + record[2];
				if (address != blockAddress + block.size() || block.size() + record[0] > BfbUtil.BFB_MAX_FW_BLOCK_LENGTH - ADDRESS_LENGTH)
				{
					addBlock(blockAddress, block);
					blockAddress = address;
				}
				for (int i = 0; i < record[0]; i++)
				{
					block.write(record[4 + i]);
				}
			}
			else if (type == 1)
			{
				endFound = true;
				break;
			}
			else if (type == 2)
			{
				base = ((record[4] << 8) + record[5]) << 4;
			}
			else if (type == 4)
			{
				base = ((long) ((record[4] << 8) + record[5])) << 16;
			}
		}
		addBlock(blockAddress, block);
		if (!endFound || blocks.isEmpty())
		{
			clear();
			return false;
		}
		return true;
	}

	private void addBlock(long address, ByteArrayOutputStream block)
	{
		if (block.size() == 0)
		{
			return;
		}
		byte[] data = block.toByteArray();
		int[] payload = new int[ADDRESS_LENGTH + data.length];
		for (int i = 0; i < ADDRESS_LENGTH; i++)
		{
			payload[i] = (int) ((address >> (8 * i)) & 0xFF);
		}
		for (int i = 0; i < data.length; i++)
		{
			payload[ADDRESS_LENGTH + i] = data[i] & 0xFF;
		}
		blocks.add(new BfbMessage(new BfbMessageData(FIRMWARE_BLOCK_ID, payload)));
		block.reset();
	}

	/**
	 * @return the next block to send, null after the last one
	 */
	public synchronized BfbMessage getNextMessage()
	{
		if (nextBlock < blocks.size())
		{
			return blocks.get(nextBlock++);
		}
		return null;
	}

	/**
	 * @return the fraction of blocks handed out, 0..1
	 */
	public synchronized float getProgress()
	{
		return blocks.isEmpty() ? 0 : (float) nextBlock / blocks.size();
	}

	public synchronized void clear()
	{
		blocks.clear();
		nextBlock = 0;
	}
}
