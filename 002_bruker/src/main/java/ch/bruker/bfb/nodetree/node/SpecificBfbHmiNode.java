package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.BfbEventHandlerType;
import ch.bruker.bfb.BfbMessageEventHandlerIfc;
import ch.bruker.bfb.message.BfbErrorException;
import ch.bruker.bfb.nodetree.node.hmi.ButtonClickedEventHandler;
import ch.bruker.bfb.nodetree.node.hmi.CellTouchedEventHandler;
import ch.bruker.bfb.nodetree.node.hmi.HeartbeatPacketHandler;

/**
 * The BFB HMI display board (device type 21): a 240 x 128 pixel touch display made of numbered
 * cells, and LEDs. The message ids and layouts are chosen here. A cell's images go first, one bit
 * per pixel (set for a pixel value other than 0, rows from the top, the first pixel in the highest
 * bit) in IMAGE_ID segments of at most IMAGE_SEGMENT_BYTES bytes: [cell id, image number, offset
 * low, offset high, bytes...]; then the cell itself, CELL_ID: [cell id, kind, x, y, width, height]
 * and for an animation [interval ms low, interval ms high, loop, number of frames].
 */
public class SpecificBfbHmiNode extends AbstractSpecificNode implements SpecificBfbHmiNodeIfc
{
	private static final long serialVersionUID = 1L;

	public static final int CLEAR_DISPLAY_ID = 50;
	public static final int DELETE_TOP_CELLS_ID = 51;
	public static final int IMAGE_ID = 52;
	public static final int CELL_ID = 53;
	public static final int DIM_SCREEN_ID = 54;
	/** written with one value byte, read (AbstractSpecificNode.read) */
	public static final int CONTRAST_ID = 55;
	/** written with one value byte, read (AbstractSpecificNode.read) */
	public static final int BRIGHTNESS_ID = 56;
	/** [LED number, red, green, blue] */
	public static final int LED_ID = 57;
	/** from the board: [cell id] */
	public static final int BUTTON_CLICKED_ID = 60;
	/** from the board: [cell id] */
	public static final int CELL_TOUCHED_ID = 61;
	/** from the board, periodically */
	public static final int HEARTBEAT_ID = 62;

	/** kinds of cell */
	public static final int SIMPLE_CELL = 0, BUTTON_CELL = 1, ANIMATION_CELL = 2;
	public static final int IMAGE_SEGMENT_BYTES = 240;

	public SpecificBfbHmiNode(GenericNode genericNode)
	{
		super(genericNode);
	}

	@Override
	public void clearDisplay(int value)
	{
		sendAnyCommand(CLEAR_DISPLAY_ID, new int[] { value });
	}

	/**
	 * Deletes the cells from this id on.
	 */
	@Override
	public void deleteTopCells(int fromId)
	{
		sendAnyCommand(DELETE_TOP_CELLS_ID, new int[] { fromId });
	}

	@Override
	public void displaySimpleCell(int id, int x, int y, int w, int h, int[] pixels)
	{
		if (sendImage(id, 0, pixels))
		{
			sendAnyCommand(CELL_ID, new int[] { id, SIMPLE_CELL, x, y, w, h });
		}
	}

	/**
	 * @param active the image while pressed, null if it does not change
	 */
	@Override
	public void displayButton(int id, int x, int y, int w, int h, int[] inactive, int[] active)
	{
		if (sendImage(id, 0, inactive) && (active == null || sendImage(id, 1, active)))
		{
			sendAnyCommand(CELL_ID, new int[] { id, BUTTON_CELL, x, y, w, h });
		}
	}

	@Override
	public void displayAnimation(int id, int x, int y, int w, int h, int msInterval, boolean loop, int[][] frames)
	{
		for (int i = 0; i < frames.length; i++)
		{
			if (!sendImage(id, i, frames[i]))
			{
				return;
			}
		}
		sendAnyCommand(CELL_ID, new int[] { id, ANIMATION_CELL, x, y, w, h, msInterval & 0xFF, (msInterval >> 8) & 0xFF,
				loop ? 1 : 0, frames.length });
	}

	private boolean sendImage(int id, int number, int[] pixels)
	{
		int[] bits = new int[(pixels.length + 7) / 8];
		for (int i = 0; i < pixels.length; i++)
		{
			if (pixels[i] != 0)
			{
				bits[i / 8] |= 0x80 >> (i % 8);
			}
		}
		for (int offset = 0; offset < bits.length; offset += IMAGE_SEGMENT_BYTES)
		{
			int length = Math.min(IMAGE_SEGMENT_BYTES, bits.length - offset);
			int[] segment = new int[4 + length];
			segment[0] = id;
			segment[1] = number;
			segment[2] = offset & 0xFF;
			segment[3] = offset >> 8;
			System.arraycopy(bits, offset, segment, 4, length);
			if (!sendAnyCommand(IMAGE_ID, segment))
			{
				return false;
			}
		}
		return true;
	}

	@Override
	public void dimScreen()
	{
		sendAnyCommand(DIM_SCREEN_ID, new int[] { 1 });
	}

	@Override
	public void setContrast(int contrast)
	{
		sendAnyCommand(CONTRAST_ID, new int[] { contrast });
	}

	/**
	 * @return -1 if the board does not answer
	 */
	@Override
	public int getContrast()
	{
		byte[] answer = read(CONTRAST_ID);
		return answer == null ? -1 : answer[0] & 0xFF;
	}

	@Override
	public void setBrightness(int brightness)
	{
		sendAnyCommand(BRIGHTNESS_ID, new int[] { brightness });
	}

	/**
	 * @return -1 if the board does not answer
	 */
	@Override
	public int getBrightness()
	{
		byte[] answer = read(BRIGHTNESS_ID);
		return answer == null ? -1 : answer[0] & 0xFF;
	}

	@Override
	public void setLED(int nr, int red, int green, int blue)
	{
		sendAnyCommand(LED_ID, new int[] { nr, red, green, blue });
	}

	@Override
	public void registerButtonClickedEventHandler(ButtonClickedEventHandler handler)
	{
		registerBoardEventHandler(handler, BUTTON_CLICKED_ID);
	}

	@Override
	public void registerCellTouchedEventHandler(CellTouchedEventHandler handler)
	{
		registerBoardEventHandler(handler, CELL_TOUCHED_ID);
	}

	@Override
	public void registerHeartbeatPacketHandler(HeartbeatPacketHandler handler)
	{
		registerBoardEventHandler(handler, HEARTBEAT_ID);
	}

	private void registerBoardEventHandler(BfbMessageEventHandlerIfc handler, int id)
	{
		genericNode.registerExpectedAutoMessageId(id);
		registerEventHandler(handler, new BfbEventHandlerType(id));
	}

	@Override
	public BfbErrorException getSpecificErrorException(BfbErrorException errorCode)
	{
		return errorCode;
	}

	@Override
	public BfbErrorAction getBfbErrorAction(BfbErrorException errorCode)
	{
		return BfbErrorAction.RESET_NODE;
	}
}
