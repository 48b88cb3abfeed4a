/*
 * Declares the node operations of the HMI display board: placing cells, buttons and animations by
 * id and rectangle, clearing and deleting cells, screen contrast, brightness and dimming, the
 * LEDs, and handlers for button clicks, cell touches and heartbeat packets.
 */
package ch.bruker.bfb.nodetree.node;

import ch.bruker.bfb.nodetree.node.hmi.ButtonClickedEventHandler;
import ch.bruker.bfb.nodetree.node.hmi.CellTouchedEventHandler;
import ch.bruker.bfb.nodetree.node.hmi.HeartbeatPacketHandler;

/**
 * The specific node of the BFB HMI display board (device type 21).
 */
public interface SpecificBfbHmiNodeIfc extends GenericNodeIfc
{
	void clearDisplay(int value);

	void deleteTopCells(int fromId);

	/**
	 * @param pixels one value per pixel, row by row
	 */
	void displaySimpleCell(int id, int x, int y, int w, int h, int[] pixels);

	void displayButton(int id, int x, int y, int w, int h, int[] inactive, int[] active);

	void displayAnimation(int id, int x, int y, int w, int h, int msInterval, boolean loop, int[][] frames);

	void dimScreen();

	void setContrast(int contrast);

	int getContrast();

	void setBrightness(int brightness);

	int getBrightness();

	void setLED(int nr, int red, int green, int blue);

	/**
	 * Each of the three register methods takes its own handler type, one per kind of event the
	 * board reports.
	 */
	void registerButtonClickedEventHandler(ButtonClickedEventHandler handler);

	void registerCellTouchedEventHandler(CellTouchedEventHandler handler);

	void registerHeartbeatPacketHandler(HeartbeatPacketHandler handler);
}
