/*
 * Builds a Swing panel with a prompt, a single-selection list, a status label and a Re-Scan
 * button, and shows it in an OK/Cancel option dialog through JOptionPaneTB. Entries come from
 * three sources: the constructor's list, the NewOptionsListener callbacks, and files dropped on
 * the panel. The listener callbacks queue every list and label change on the event dispatch
 * thread, so they can be called from any thread. A double-click or a file drop sets doubleClicked
 * and closes the window, so show() returns the selection even though OK was never pressed.
 */
package ch.bruker.util;

import ch.bruker.jac.servicegui.FileDropHandler;
import ch.bruker.jac.servicegui.net.JacDeviceScanner;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

/**
 * Selection dialog with a dynamically growing list. New elements can be added via the {@link NewOptionsListener} interface that is implemented by this class.
 */
public class DynamicSelectionDialog implements NewOptionsListener
{
	/**
	 * clear() keeps this entry when the list holds it, so it is the only option that survives a
	 * clear.
	 */
	public static final String LOCAL_LOGFILE_STRING = "Local Log File\u2026";
	
	private final JPanel selectionPanel;
	private final JLabel state;
	private final JList selection;
	private final DefaultListModel listModel;
	private final JButton reScan;
	/**
	 * Set by a double-click or a file drop; it lets show() accept the selection although the
	 * window was closed instead of confirmed.
	 */
	private boolean doubleClicked;
	
	public DynamicSelectionDialog(String text, List<?> options, final JacDeviceScanner scanner)
	{
		if (text == null)
		{
			// A null prompt falls back to this default text.
			text = "Please choose from the following options:";
		}
		selectionPanel = new JPanel();
		selectionPanel.setLayout(new GridBagLayout());
		
		JLabel description = new JLabel(text);
		selectionPanel.add(description, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		
		listModel=new DefaultListModel();
		if (options!=null)
			for (Object option: options)
				listModel.addElement(option);
		
		// Line height in pixels, used as the unit for the cell height and the panel size.
		int rem = selectionPanel.getFontMetrics(selectionPanel.getFont()).getHeight();
		
		selection = new JList(listModel);
		// With an empty model this selects nothing, and show() then returns null even on OK.
		selection.setSelectedIndex(0);
		selection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		selection.setLayoutOrientation(JList.VERTICAL);
		selection.setVisibleRowCount(4);
		selection.setFixedCellHeight(rem);
		
		selection.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				// Sends WINDOW_CLOSING to the enclosing JDialog, the same event as the close
				// button. The flag makes show() treat it as a confirmed choice; the cast assumes
				// the panel sits in a JDialog.
				if (evt.getClickCount() == 2) {
					doubleClicked = true;
					final JDialog dialog=(JDialog)SwingUtilities.getWindowAncestor(selectionPanel);
					dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING));
		        }
		    }
		});
		
		JScrollPane scrollPane = new JScrollPane(selection);
		selectionPanel.add(scrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 5, 5, 5), 0, 0));
		
		state = new JLabel("");
		selectionPanel.add(state, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 5, 0, 5), 0, 0));
		
		reScan = new JButton("Re-Scan");
		reScan.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				scanner.reScan();
			}
		});
		selectionPanel.add(reScan, new GridBagConstraints(0, 3, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		
		selectionPanel.setTransferHandler(new FileDropHandler(new FileDropHandler.FileDropCallback() {
			@Override
			public void process(File f)
			{
				// The dropped file is appended and selected, so show() returns it. Disposing the
				// window is queued on the event thread rather than done inside the drop callback.
				listModel.addElement(f);
				selection.setSelectedIndex(listModel.getSize()-1);
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run()
					{
						doubleClicked = true;
						SwingUtilities.windowForComponent(selectionPanel).dispose();
					}
				});
			}
		}));
		
		// For example, a 16-pixel line height gives a preferred size of 288 by 416 pixels.
		selectionPanel.setPreferredSize(new Dimension(18*rem, 26*rem));
	}
	
	@Override
	public void started(final String message)
	{
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run()
			{
				state.setText(message);
			}
		});
	}
	
	@Override
	public void newOptionAvailable(final Object newOption)
	{
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run()
			{
				// New options are appended at the end, and the current selection stays where it
				// is.
				listModel.addElement(newOption);
			}
		});
	}
	
	@Override
	public void done(final String message)
	{
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run()
			{
				state.setText(message);
			}
		});
	}
	
	@Override
	public void clear(final String message)
	{
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run()
			{
				state.setText(message);
				// The local log entry is checked before everything is removed, so it can be put
				// back. contains compares with equals, so any equal String counts.
				boolean containsLocal = listModel.contains(LOCAL_LOGFILE_STRING);
				listModel.removeAllElements();
				if (containsLocal)
					listModel.addElement(LOCAL_LOGFILE_STRING);
			}
		});
	}
	
	public Object show(Component parent, List<? extends Image> iconImages)
	{
		int status = JOptionPaneTB.showOptionDialog(parent,
				selectionPanel,
				"Please Choose",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null, null, null, iconImages);
		
		// OK or a double-click or drop returns the selected value, which is null when nothing is
		// selected; cancel or close returns null.
		if (status == JOptionPane.OK_OPTION || doubleClicked)
		{
			Object ret = selection.getSelectedValue();
			return ret;
		}
		return null;
	}
	
	public void addPanel(JPanel jPanel)
	{
		// Each call uses grid row 4, below the Re-Scan button.
		selectionPanel.add(jPanel, new GridBagConstraints(0, 4, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(5, 5, 15, 5), 0, 0));
	}
}
