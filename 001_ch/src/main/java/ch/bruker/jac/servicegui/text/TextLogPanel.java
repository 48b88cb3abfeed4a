/*
 * Lists up to 500 error messages that the data manager returns for the current range, each shown
 * as a timestamp in the configured zone followed by its text. TextLogTab drives it through
 * setTimeWindow and updateListSelection; both rebuild the model and then select the last message
 * at or before the cursor time. Copy puts the selected line on the clipboard through the transfer
 * handler, while double-click or the menu item moves the cursor to the message's time and brings
 * the graph tab forward.
 */
package ch.bruker.jac.servicegui.text;

import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.data.ErrorMessage;
import ch.bruker.util.PopupListener;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

public class TextLogPanel extends JPanel {

	private static final long serialVersionUID = -422483507221898242L;
	private static final int MAX_NR_OF_ERROR_MSGS = 500;


	/**
	 * Renders ErrorMessage entries with the same formatting used for clipboard export; any other
	 * value keeps the default text.
	 */
	private class ErrMsgCellRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 8781758159231615379L;

		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Component cmp = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			DefaultListCellRenderer cell = (DefaultListCellRenderer) cmp;
			if (value instanceof ErrorMessage) {
				cell.setText(formatErrorMessage((ErrorMessage) value));
			}
			return cell;
		}
	}

	/**
	 * Exports only the single selected message as plain text, offers copy only, and creates no
	 * transferable when nothing is selected.
	 */
	private class ErrMsgTransferHandler extends TransferHandler {

		private static final long serialVersionUID = 8703393873202425824L;

		protected Transferable createTransferable(JComponent comp) {
			JList list = (JList) comp;
			ErrorMessage msg = (ErrorMessage) list.getSelectedValue();
			if (msg == null)
				return null;
			return new StringSelection(formatErrorMessage(msg));
		}

		public int getSourceActions(JComponent c) {
			return COPY;
		}
	}


	public TextLogPanel(TextLogTab textLogTab) {
		this.textLogTab = textLogTab;

		setLayout(new GridBagLayout());

		JScrollPane scrollPane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		add(scrollPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 5, 5));

		list.setCellRenderer(new ErrMsgCellRenderer());
		list.setTransferHandler(new ErrMsgTransferHandler());
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JPopupMenu menu = new JPopupMenu();
		JMenuItem menuItemCopy = new JMenuItem("Copy");
		menuItemCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, ActionEvent.CTRL_MASK));
		menuItemCopy.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				list.getTransferHandler().exportToClipboard(list, Toolkit.getDefaultToolkit().getSystemClipboard(), TransferHandler.COPY);
			}
		});
		menu.add(menuItemCopy);
		JMenuItem menuItemShowInGraph = new JMenuItem("Show in Graph Tab");
		menuItemShowInGraph.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				jumpToErrorInGraphicalDataTab();
			}
		});
		menu.add(menuItemShowInGraph);
		list.add(menu);
		list.addMouseListener(new PopupListener(menu));			// show popup menu on right click
		list.addMouseListener(new MouseAdapter() {				// show error in gui on double left click

			public void mousePressed(MouseEvent e) {
				// Any button press selects the row under the pointer, so the right-click popup
				// acts on the clicked row; below the last row Swing returns the nearest index, so
				// the last row gets selected.
				list.setSelectedIndex(list.locationToIndex(e.getPoint()));
				if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
					jumpToErrorInGraphicalDataTab();
				}
			}
		});
	}

	/**
	 * Converts the message's hardware timestamp to GMT through the system timing, moves the shared
	 * cursor there, and then brings the graphical tab to the front; does nothing without a
	 * selection.
	 */
	private void jumpToErrorInGraphicalDataTab() {
		ErrorMessage errorMsg = (ErrorMessage) list.getSelectedValue();
		if (errorMsg == null)
			return;

		long hwTime = errorMsg.getHardwareTimestamp();
		Date gmt = textLogTab.dataManager.getSystemTiming().hwTimeToGmt(hwTime);
		textLogTab.fireCursorTimeChanged(gmt);
		textLogTab.application.bringGraphicalDataTabToFront();
	}


	private String formatErrorMessage(ErrorMessage msg) {
		if (msg == null)
			return null;
		Date gmt = textLogTab.dataManager.getSystemTiming().hwTimeToGmt(msg.getHardwareTimestamp());
		TimeZone configuredTimeZone = textLogTab.dataManager.getConfiguredTimeZone();
		// The renderer and clipboard export share this formatter, so its zone is reset on each
		// call to follow the configured setting.
		dateFormat.setTimeZone(configuredTimeZone);
		return dateFormat.format(gmt)  + ":     " + msg.getErrorMessage();
	}

	/**
	 * The selection is read before the model is rebuilt because clearing the model drops it.
	 */
	public void updateListSelection(Date newCursorTime) {
		long newHwTime = textLogTab.dataManager.getSystemTiming().gmtToHwTime(newCursorTime);
		ErrorMessage previousSelection = (ErrorMessage) list.getSelectedValue();
		updateModel();
		selectItem(newHwTime, previousSelection);
	}

	/**
	 * Fetches at most MAX_NR_OF_ERROR_MSGS between rangeStart and rangeEnd; exactly that many
	 * returned is taken as hitting the limit, and the range text in the navigation panel is
	 * replaced with a notice.
	 */
	private void updateModel() {
		List<ErrorMessage> errorMessages = textLogTab.dataManager.getAllErrorMessagesInRange(rangeStart, rangeEnd, MAX_NR_OF_ERROR_MSGS);
		model.clear();
		for (ErrorMessage errMsg : errorMessages) {
			model.addElement(errMsg);
		}

		if (errorMessages.size() == MAX_NR_OF_ERROR_MSGS) {
			textLogTab.setRangeInfo("[Display limit of " + MAX_NR_OF_ERROR_MSGS + " entries reached]");
		}
	}

	/**
	 * Keeps the previous selection if its timestamp equals hwTime exactly. Otherwise it walks the
	 * model, which must be in ascending timestamp order for the early break, and selects and
	 * scrolls to the last message with a timestamp ≤ hwTime; e.g. with timestamps 10, 20, 30, an
	 * hwTime of 25 selects 20 and an hwTime of 5 finds none.
	 */
	private void selectItem(long hwTime, ErrorMessage previousSelection) {
		if (previousSelection != null && previousSelection.getHardwareTimestamp() == hwTime) {
			list.setSelectedValue(previousSelection, true);
			return;
		}

		ErrorMessage matchingMsg = null;
		for (int i = 0; i < model.getSize(); i++) {
			ErrorMessage errMsg = (ErrorMessage) model.get(i);
			if (errMsg.getHardwareTimestamp() > hwTime)
				break;
			matchingMsg = errMsg;
		}
		list.clearSelection();
		list.setSelectedValue(matchingMsg, true);
	}

	/**
	 * Stores the new bounds and rebuilds at once, reselecting around the tab's current cursor
	 * time.
	 */
	public void setTimeWindow(Date rangeStart, Date rangeEnd) {
		this.rangeStart = rangeStart;
		this.rangeEnd = rangeEnd;
		updateListSelection(textLogTab.getCursorTime());		// update the error selection
	}


	private final SimpleDateFormat dateFormat = SGUtils.getDefaultLongDateFormat();
	private final TextLogTab textLogTab;
	private DefaultListModel model = new DefaultListModel();
	private JList list = new JList(model);

	/**
	 * Both bounds hold the construction time until setTimeWindow supplies real ones.
	 */
	private Date rangeStart = new Date();
	private Date rangeEnd = new Date();
}
