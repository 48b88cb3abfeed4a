package ch.bruker.debug.gui;

import ch.bruker.jac.main.JFramework;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The window of the BFB debug GUI. Closing it shuts the program down.
 */
public class MainFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	private final MainPanel mainPanel = new MainPanel();

	public MainFrame() {
		super(JFramework.PROGRAM_NAME + " " + JFramework.PROGRAM_VERSION + " BFB debug");
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				JFramework.shutdownLater();
			}
		});
		getContentPane().add(mainPanel);
	}

	/**
	 * Fills the panels from the node tree manager given to GUIMain and shows the frame.
	 */
	public void initialize() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				mainPanel.initialize(GUIMain.getBfbNodeTreeManager());
				setSize(700, 450);
				setVisible(true);
			}
		});
	}

	public MainPanel getMainPanel() {
		return mainPanel;
	}
}
