package ch.bruker.debug.gui;

import java.awt.BorderLayout;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Tells whether a board of one type is connected; below, the rows that a subclass shows for it,
 * which go when the board does.
 */
public class HardwarePanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private final String boardName;
	private final JLabel state;
	protected final JPanel rows = new JPanel();

	public HardwarePanel(String boardName) {
		super(new BorderLayout());
		this.boardName = boardName;
		state = new JLabel(boardName + ": not connected");
		add(state, BorderLayout.NORTH);
		rows.setLayout(new BoxLayout(rows, BoxLayout.Y_AXIS));
		JPanel top = new JPanel(new BorderLayout());
		top.add(rows, BorderLayout.NORTH);
		add(top, BorderLayout.CENTER);
	}

	public void hardwareInitialized() {
		SwingUtilities.invokeLater(() -> state.setText(boardName + ": connected"));
	}

	public void hardwareRemoved() {
		SwingUtilities.invokeLater(() -> {
			state.setText(boardName + ": not connected");
			rows.removeAll();
			revalidate();
			repaint();
		});
	}
}
