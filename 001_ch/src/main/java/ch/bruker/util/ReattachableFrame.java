/*
 * A frame that shows a component lifted out of a JTabbedPane and puts it back when the window is
 * closed or its File > Detached menu item is clicked. Both paths call reattach. It inserts the
 * component as a tab titled with the frame's title at its alphabetical position, selects that tab
 * and disposes the frame.
 */
package ch.bruker.util;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTabbedPane;

public class ReattachableFrame extends JFrame {
	private static final long serialVersionUID = 518648526480459419L;

	private JTabbedPane detachedFrom;
	private JComponent detachedComponent;

	public ReattachableFrame(String title, JComponent detachedComponent,
			JTabbedPane detachedFrom) {
		super(title);
		this.detachedFrom = detachedFrom;
		this.detachedComponent = detachedComponent;

		createMenu();

		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				reattach();
			}
		});
	}

	private void createMenu() {
		// Create menu
		JMenuBar menuBar = new JMenuBar();

		// Create "File" menu
		JMenu fileMenu = new JMenu("File");
		menuBar.add(fileMenu);

		// Create menu checkbox "Detached"
		JCheckBoxMenuItem attachMenuItem = new JCheckBoxMenuItem("Detached",
				true);
		fileMenu.add(attachMenuItem);
		attachMenuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				reattach();
			}
		});

		setJMenuBar(menuBar);
	}

	public void reattach() {
		// Uses String.compareTo, so the order is case-sensitive. For example, with tabs Alpha and
		// Gamma, the title Beta goes to index 1 and Zeta goes to index 2, the end.
		int alphabeticalIndex = getAlphabeticalIndex(detachedFrom, getTitle());
		detachedFrom.add(detachedComponent, getTitle(), alphabeticalIndex);
		detachedFrom.setSelectedComponent(detachedComponent);

		remove(detachedComponent);
		dispose();
	}

	private static int getAlphabeticalIndex(JTabbedPane pane, String title) {
		for (int i = 0; i < pane.getTabCount(); i++) {
			if (title.compareTo(pane.getTitleAt(i)) < 0)
				return i;
		}
		return pane.getTabCount();
	}
}
