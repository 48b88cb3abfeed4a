/*
 * Holds child components at given positions and paints them after its own optional border or
 * background cells. A child added after the panel has been painted is drawn at once. Removing a
 * child releases its cells through HmiGraphics. Visibility set on the panel is pushed down to
 * every current child. setBorder and setOpaque only take effect on the next paint.
 */
package ch.bruker.jac.hmidriver;

import java.util.List;
import java.util.Vector;

public class HmiPanel extends HmiComponent {

    private BorderType borderType = BorderType.NO_BORDER;
    private boolean opaque = false;

    /**
     * The number of cells the panel itself used in its last paint, not counting children. It is 0
     * before the first paint.
     */
    private int nrOfCells;

    private final List<HmiComponent> components = new Vector<HmiComponent>();

    /**
     * Null until the first paint. Until then, add and remove change only the list, not the
     * display.
     */
    private HmiGraphics updateGraphics;

    public HmiPanel(final int width, final int height) {
        super(width, height);
    }

    public void add(final HmiComponent component, final int x, final int y) {
        components.add(component);
        component.setPosition(x, y);
        // The child takes the panel's current visibility, whatever it had before.
        component.setVisible(isVisible());
        if (component.isVisible() && updateGraphics != null) {
            component.paint(updateGraphics);
        }
    }

    public void remove(final HmiComponent component) {
        remove(component, true);
    }

    private void remove(final HmiComponent component, boolean refresh) {
        components.remove(component);
        component.setVisible(false);
        if (isVisible() && updateGraphics != null) {
            updateGraphics.releaseAllCells(component, refresh);
        }
    }

    public void removeAll() {
        // Each pass removes index 0 because remove shrinks the list. Only the last removal passes
        // refresh = true, so the display is redrawn once at the end instead of once per child.
        for (int i = components.size(); i > 0; i--) {
            boolean refresh = (i == 1);
            remove(components.get(0), refresh);
        }
    }

    public boolean contains(final HmiComponent component) {
        return components.contains(component);
    }

    @Override
    public List<HmiComponent> getComponents() {
        return components;
    }

    @Override
    protected int getNumberOfCells() {
        // Counts the panel's own cells plus, recursively, the cells of visible children.
        int sum = nrOfCells;
        for (HmiComponent component : components) {
            if (component.isVisible()) {
                sum += component.getNumberOfCells();
            }
        }
        return sum;
    }

    @Override
    public void setVisible(final boolean isVisible) {
        super.setVisible(isVisible);
        for (HmiComponent component : components) {
            component.setVisible(isVisible);
        }
    }

    @Override
    public void paint(final HmiGraphics graphics) {
        updateGraphics = graphics;
        switch (borderType) {
        case SIMPLE_BORDER:
            // An opaque bordered panel is a single full-size cell with a one-pixel rectangle
            // outline.
            if (opaque) {
                HmiPaintBuffer buffer = getPaintBuffer();
                buffer.getGraphics().drawRect(0, 0, getWidth() - 1, getHeight() - 1);
                // Each requestCellId call extends this panel's cell range, so all of its cells are
                // released together.
                graphics.displaySimpleCell(graphics.requestCellId(this), getX(), getY(), buffer);
                nrOfCells = 1;
                break;
            } else {
                // Otherwise four one-pixel-wide cells are used, so the interior stays free. For a
                // panel at (10,5), 50 wide and 20 high, the vertical lines sit at x = 10 and x =
                // 59, and the horizontal lines at y = 5 and y = 24. Each buffer is reused for both
                // lines of its pair.
                HmiPaintBuffer vBuffer = getPaintBuffer(1, getHeight());
                vBuffer.getGraphics().drawLine(0, 0, 0, getHeight());
                graphics.displaySimpleCell(graphics.requestCellId(this), getX(), getY(), vBuffer);
                graphics.displaySimpleCell(graphics.requestCellId(this), getX() + getWidth() - 1, getY(), vBuffer);
                HmiPaintBuffer hBuffer = getPaintBuffer(getWidth(), 1);
                hBuffer.getGraphics().drawLine(0, 0, getWidth(), 0);
                graphics.displaySimpleCell(graphics.requestCellId(this), getX(), getY(), hBuffer);
                graphics.displaySimpleCell(graphics.requestCellId(this), getX(), getY() + getHeight() - 1, hBuffer);

                nrOfCells = 4;
                break;
            }

        case NO_BORDER:
        default:
            if (opaque) {
                // A blank full-size buffer fills the panel's area as its background.
                graphics.displaySimpleCell(graphics.requestCellId(this), getX(), getY(), getPaintBuffer());
                nrOfCells = 1;
                break;
            } else {
                nrOfCells = 0;
                break;
            }
        }

        // Children are painted after the panel's own cells, so their cell ids follow the panel's.
        for (HmiComponent hmiComponent : components) {
            if (hmiComponent.isVisible()) {
                hmiComponent.paint(graphics);
            }
        }
    }

    public void setBorder(final BorderType borderType) {
        this.borderType = borderType;
    }

    public void setOpaque(boolean opaque) {
        this.opaque = opaque;
    }

    public static enum BorderType {
        NO_BORDER, SIMPLE_BORDER
    }
}
