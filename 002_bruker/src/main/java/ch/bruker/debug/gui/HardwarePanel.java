package ch.bruker.debug.gui;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Tells whether a board of one type is connected.
 */
public class HardwarePanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private final String boardName;
	private final JLabel state;

	public HardwarePanel(String boardName) {
		super(new BorderLayout());
		this.boardName = boardName;
		state = new JLabel(boardName + ": not connected");
		add(state, BorderLayout.NORTH);
	}

	public void hardwareInitialized() {
		SwingUtilities.invokeLater(() -> state.setText(boardName + ": connected"));
	}

	public void hardwareRemoved() {
		SwingUtilities.invokeLater(() -> state.setText(boardName + ": not connected"));
	}
}
