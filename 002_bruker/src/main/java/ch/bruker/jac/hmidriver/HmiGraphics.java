package ch.bruker.jac.hmidriver;

import ch.bruker.bfb.nodetree.node.SpecificBfbHmiNode;
import ch.bruker.util.BUtil;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JFrame;

/**
 * Class for HMI display handling
 * 
 * A cell is the smallest possible display element and addressed by a numeric
 * identifier.
 * Complex HMI components typically consist of multiple cells.
 * Positions start in the upper left corner at (0,0).
 * Since cell id's always start with "1" the List<HmiCell> cellList can store
 * them by adding the cell to the list just with that id.
 *
 */
public class HmiGraphics {

    private final SpecificBfbHmiNode hardware;
    private final boolean rotate;
    // stores all active cells, from the first to the last one
    private Vector<HmiCell> cellList = new Vector<>();
    // stores start and end cell id of each component
    private Map<HmiComponent, CellRange> rangeMap;

    /**
     * Create an object of this class
     *
     * @param hardware        For interface to hardware layer
     * @param rotateDisplay   If true, the display content is rotated by 180 degrees
     */
    public HmiGraphics(final SpecificBfbHmiNode hardware, final boolean rotateDisplay) {
        this.rotate = rotateDisplay;

        rangeMap = new ConcurrentHashMap<HmiComponent, CellRange>();

        this.hardware = hardware;
    }

    /**
     * Clear display
     */
    public void clearDisplay() {
        // Local bookkeeping is emptied together with the display, so the next requested id is 1
        // again.
        hardware.clearDisplay(0);
        cellList.clear();
        rangeMap.clear();
    }

    /**
     * Add a cell to the cell list or replace the cell with the same id
     *
     * @param c
     */
    private void updateCellList(HmiCell c) {
        // Ids must stay contiguous. Id size + 1 appends and a lower id replaces the stored cell. A
        // higher id is only logged and not stored, so the next free id does not change.
        if (c.id == cellList.size() + 1) {
            cellList.add(c);
        } else if (c.id < cellList.size() + 1) {
            cellList.set(c.id - 1, c);
        } else {
            BUtil.println("Updating cell list failed");
        }
    }

    /**
     * Display current screen content in a frame
     */
    private void dumpScreen() {
        // The image has the 240 x 128 size of the display with one bit per pixel. A pixel value of
        // 0 is drawn black and any other value white.
        BufferedImage image = new BufferedImage(240, 128, BufferedImage.TYPE_BYTE_BINARY);
        Graphics graphics = image.getGraphics();
        graphics.setColor(Color.white);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        for (HmiCell cell : cellList) {
            {
                for (int j = 0; j < cell.h; j++) {
                    for (int i = 0; i < cell.w; i++) {
                        int[] pxDat = null;
                        if (cell instanceof HmiSimpleCell) {
                            pxDat = ((HmiSimpleCell) cell).pxDat;
                        } else if (cell instanceof HmiButtonCell) {
                            pxDat = ((HmiButtonCell) cell).pxDatInactive;
                        } else if (cell instanceof HmiAnimationCell) {
                            pxDat = ((HmiAnimationCell) cell).pxDat[0];
                        }
                        boolean black = (pxDat[j * cell.w + i] == 0);
                        graphics.setColor(black ? Color.black : Color.white);
                        graphics.fillRect(cell.x + i, cell.y + j, 1, 1);
                    }
                }
            }
        }

        JFrame frame = new JFrame() {
            @Override
            public void paint(Graphics g) {
                g.drawImage(image, 10, 20, null);
            }
        };

        frame.setVisible(true);
    }

    // --------------- Display handling to HW-Layer ---------------

    /**
     * Delete all cells from a certain cell id on
     *
     * @param fromId
     */
    private void deleteTopCells(int fromId) {
        hardware.deleteTopCells(fromId);
    }

    /**
     * Display a simple cell
     *
     * @param c
     */
    private void displaySimpleCell(HmiSimpleCell c) {
        try {
            hardware.displaySimpleCell(c.id, c.x, c.y, c.w, c.h, c.pxDat);
            // The list is updated only after the hardware call returns. If it throws, the
            // exception is printed and the list stays as it was.
            updateCellList(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display a simple cell
     *
     * @param id
     * @param x
     * @param y
     * @param buffer
     */
    public void displaySimpleCell(int id, int x, int y, HmiPaintBuffer buffer) {
        // Rotation mirrors the cell inside the 240 x 128 display. x = 10 with a width of 40
        // becomes 240 - 10 - 40 = 190.
        x = rotate ? 240 - x - buffer.getWidth() : x;
        y = rotate ? 128 - y - buffer.getHeight() : y;

        HmiSimpleCell simpleCell = new HmiSimpleCell(id, x, y, buffer.getWidth(), buffer.getHeight(), HmiComponent.getPixelArray(buffer, rotate));
        displaySimpleCell(simpleCell);
    }

    /**
     * Display a button
     *
     * @param c
     */
    private void displayButton(HmiButtonCell c) {
        try {
            hardware.displayButton(c.id, c.x, c.y, c.w, c.h, c.pxDatInactive, c.pxDatActive);
            updateCellList(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display a button
     * - Convert the framework type data to the HW layer type data
     *
     * @param id
     * @param x
     * @param y
     * @param inactive
     * @param active
     */
    public void displayButton(int id, int x, int y, HmiPaintBuffer inactive, HmiPaintBuffer active) {
        x = rotate ? 240 - x - inactive.getWidth() : x;
        y = rotate ? 128 - y - inactive.getHeight() : y;

        // The active image may be null. Width, height and the rotated position come from the
        // inactive image only.
        HmiButtonCell buttonCell = new HmiButtonCell(id, x, y, inactive.getWidth(), inactive.getHeight(),
                HmiComponent.getPixelArray(inactive, rotate), (active == null) ? null : HmiComponent.getPixelArray(active, rotate));

        displayButton(buttonCell);
    }

    /**
     * Display an animation
     *
     * @param c
     */
    private void displayAnimation(HmiAnimationCell c) {
        try {
            hardware.displayAnimation(c.id, c.x, c.y, c.w, c.h, c.msInterval, c.loop, c.pxDat);
            updateCellList(c);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Display an animation
     *
     * @param id
     * @param x
     * @param y
     * @param msInterval   // Switching interval between the frames
     * @param loop         //If true the animation will not end
     * @param frames       // One element is one full image for one pane of animation
     */
    public void displayAnimation(int id, int x, int y, int msInterval, boolean loop, HmiPaintBuffer... frames) {
        // Check the array
        if (frames.length == 0) {
            throw new RuntimeException("Empty animation");
        }

        // Change the position if the display is rotated
        x = rotate ? 240 - x - frames[0].getWidth() : x;
        y = rotate ? 128 - y - frames[0].getHeight() : y;

        // Now send the animation cell to the display
        int[][] pxDat = new int[frames.length][0];
        // Every frame is converted on its own. Position, width and height are taken from the first
        // frame only.
        for (int i = 0; i < pxDat.length; i++) {
            pxDat[i] = HmiComponent.getPixelArray(frames[i], rotate);
        }
        HmiAnimationCell animationCell = new HmiAnimationCell(id, x, y, frames[0].getWidth(), frames[0].getHeight(), msInterval, loop, pxDat);
        displayAnimation(animationCell);
    }

    /**
     * Display a cell according to the type of cell stored
     *
     * @param cell
     */
    private void display(HmiCell cell) {
        switch (cell.type) {
        case SIMPLE:
            displaySimpleCell((HmiSimpleCell) cell);
            break;

        case BUTTON:
            displayButton((HmiButtonCell) cell);
            break;

        case ANIMATION:
            displayAnimation((HmiAnimationCell) cell);
            break;
        default:
            break;
        }
    }

    // --------------- Management of cell id's ---------------

    /**
     * Request a cell id for a graphic component.
     *
     * @param requester Requesting component
     *
     * @return cell id for the requesting component
     */
    public int requestCellId(final HmiComponent requester) {
        // A new id is only taken once a cell with it is displayed and stored in cellList. Repeated
        // requests without a display return the same id.
        int newId = getNextCellId();

        CellRange prevRange = rangeMap.get(requester);
        // A component keeps the start of its first request, while the end grows to the latest id.
        // Its range covers every id it requested since its last release.
        int start = prevRange != null ? prevRange.startCellId : newId;
        rangeMap.put(requester, new CellRange(start, newId));

        return newId;
    }

    /**
     * Get the next, free cell id
     *
     * @return next free cell id
     */
    public int getNextCellId() {
        // Ids run densely from 1 to the list size, so the next free id is one above the count.
        // With 5 stored cells it is 6.
        return cellList.size() + 1;
    }

    /**
     * Get the base cell id for a graphic component.
     * The cell id must have already been requested by the given component.
     *
     * @param comp requesting component.
     *
     * @return base cell id for the requesting component or -1 if no cell id was
     *         previously requested.
     */
    public int getBaseCellId(final HmiComponent comp) {
        CellRange range = rangeMap.get(comp);

        return (range == null) ? -1 : range.startCellId;
    }

    /**
     * Release all HmiCells previously requested from a requester component
     * and refresh the screen contents accordingly
     *
     * @param requester graphic component
     * @param refresh   if true, the display is updated
     */
    public void releaseAllCells(final HmiComponent requester, final boolean refresh) {
        CellRange toRelease = rangeMap.get(requester);
        if (toRelease == null) {
            return;
        }

        rangeMap.remove(requester);

        // List cell content starts with "1" so it can be referenced by the id
        cellList.subList(toRelease.startCellId - 1, Math.min(toRelease.endCellId, cellList.size())).clear();

        if (refresh) {
            // The hardware drops every cell from the start id upwards before the shifted cells are
            // sent again. The redraw below then fills the freed ids in order.
            this.deleteTopCells(toRelease.startCellId);
        }

        // This is the number of released ids, counting both ends. For [3,5] it is 3, so the former
        // id 6 becomes id 3.
        int shift = toRelease.endCellId - toRelease.startCellId + 1;
        // Since cellList is an ordered list, all cells after startCellId in
        // cellList and in all rangeMap values need to have their ID
        // decremented by the number of released cells
        for (int index = toRelease.startCellId - 1; index < cellList.size(); index++) {
            HmiCell cell = cellList.get(index);
            // The id is decremented before display, so each cell is resent under its new id.
            cell.id -= shift;

            // Shifted cells are only sent to the display again when refreshing
            if (refresh) {
                display(cell);
            }
        }

        for (CellRange range : rangeMap.values()) {
            // Only ranges behind the released one move. Ranges with a lower start keep their ids.
            if (range.startCellId > toRelease.startCellId) {
                range.startCellId -= shift;
                range.endCellId -= shift;
            }
        }
    }

    // ---------------
    // inner classes
    // ---------------

    /**
     * Map entry for cell range of a component
     *
     */
    private static class CellRange {

        public int startCellId;
        public int endCellId;

        /**
         * @param startCellId
         * @param endCellId
         */
        public CellRange(int startCellId, int endCellId) {
            this.startCellId = startCellId;
            this.endCellId = endCellId;
        }

        @Override
        public String toString() {
            return (new StringBuilder("[")).append(startCellId).append(",").append(endCellId).append("]").toString();
        }
    }

    private enum HmiCellType {
        SIMPLE, BUTTON, ANIMATION
    }

    // Types of cells, derived classes must have this common attributes
    private static abstract class HmiCell {

        /**
         * This is the only mutable field, because releasing cells renumbers every cell behind
         * them.
         */
        public int id;
        public final HmiCellType type;
        public final int x;
        public final int y;
        public final int w;
        public final int h;

        public HmiCell(HmiCellType type, int id, int x, int y, int w, int h) {
            this.type = type;
            this.id = id;
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
        }

        @Override
        public String toString() {
            return (new StringBuilder("Cell: ")).append(id).append("(").append(type).append(")").toString();
        }
    }

    private static class HmiSimpleCell extends HmiCell {

        public final int[] pxDat;

        public HmiSimpleCell(int id, int x, int y, int w, int h, int[] pxDat) {
            super(HmiCellType.SIMPLE, id, x, y, w, h);

            this.pxDat = pxDat;
        }
    }

    private static class HmiButtonCell extends HmiCell {

        // One active picture and one inactive picture per button
        public final int[] pxDatInactive;
        public final int[] pxDatActive;

        public HmiButtonCell(int id, int x, int y, int w, int h, int[] pxDatInactive, int[] pxDatActive) {
            super(HmiCellType.BUTTON, id, x, y, w, h);
            this.pxDatInactive = pxDatInactive;
            this.pxDatActive = pxDatActive;
        }
    }

    private static class HmiAnimationCell extends HmiCell {

        public final int msInterval;
        public final int[][] pxDat;
        public final boolean loop;

        public HmiAnimationCell(int id, int x, int y, int w, int h, int msInterval, boolean loop, int[][] pxDat) {
            super(HmiCellType.ANIMATION, id, x, y, w, h);

            this.pxDat = pxDat;
            this.loop = loop;
            this.msInterval = msInterval;
        }
    }
}
