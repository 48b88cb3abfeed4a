package ch.bruker.jac.hmidriver;

/**
 * A message over the whole display with an OK button, or a question with Yes and No. A button
 * closes it: its cells are taken off the display and getReturnState tells which button it was.
 */
public class HmiDialog extends HmiPanel {

    public static enum MsgType {
        INFORMATION, QUESTION
    }

    private static final int BUTTON_WIDTH = 60;
    private static final int BUTTON_HEIGHT = 24;

    private boolean returnState = false;
    private HmiGraphics graphics;

    public HmiDialog(final String message, final MsgType messageType) {
        super(HmiController.DISPLAY_WIDTH, HmiController.DISPLAY_HEIGHT);
        setBorder(BorderType.SIMPLE_BORDER);
        setOpaque(true);
        HmiLabel label = new HmiLabel(message, getWidth() - 8, 20);
        label.setVerticalAlignment(VAlignment.CENTER);
        add(label, 4, 30);
        int buttonY = getHeight() - BUTTON_HEIGHT - 10;
        if (messageType == MsgType.QUESTION) {
            add(button("Yes", true), getWidth() / 2 - BUTTON_WIDTH - 10, buttonY);
            add(button("No", false), getWidth() / 2 + 10, buttonY);
        } else {
            add(button("OK", true), (getWidth() - BUTTON_WIDTH) / 2, buttonY);
        }
    }

    private HmiButton button(final String label, final boolean state) {
        HmiButton button = new HmiButton(label, BUTTON_WIDTH, BUTTON_HEIGHT);
        button.setActionListener(() -> close(state));
        return button;
    }

    @Override
    public void paint(final HmiGraphics graphics) {
        this.graphics = graphics;
        super.paint(graphics);
    }

    /**
     * The dialog's cells are the top ones: its components' cells go first, then its own, which
     * deletes them on the display.
     */
    private void close(final boolean state) {
        returnState = state;
        for (HmiComponent component : getComponents()) {
            graphics.releaseAllCells(component, false);
        }
        graphics.releaseAllCells(this, true);
        setVisible(false);
    }

    /**
     * @return true for OK and Yes
     */
    public boolean getReturnState() {
        return returnState;
    }
}
