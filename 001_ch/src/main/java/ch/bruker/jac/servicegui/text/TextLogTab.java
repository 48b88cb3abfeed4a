/*
 * Holds the text log, with the navigation panel on top taking no extra height and the message list
 * below taking the rest. It keeps the cursor time and the graph's time window. Cursor changes go
 * to a registered cursor-time manager if there is one, otherwise straight to cursorTimeChanged,
 * which refreshes both child panels. The shown range is either the graph's window or all cached
 * data, as chosen through setViewMode.
 */
package ch.bruker.jac.servicegui.text;

import ch.bruker.jac.servicegui.Application;
import ch.bruker.jac.servicegui.CursorTimeChanger;
import ch.bruker.jac.servicegui.CursorTimeListener;
import ch.bruker.jac.servicegui.DataManager;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JPanel;

public class TextLogTab extends JPanel implements CursorTimeChanger, CursorTimeListener {

	private static final long serialVersionUID = 3265103346642726180L;

	private CursorTimeListener cursorTimeManager;
	private Date cursorTime;
	private Date timeWindowStart;
	private Date timeWindowEnd;

	private NavigationPanel navigationPanel;
	private TextLogPanel textLogPanel;
	protected DataManager dataManager;
	protected Application application;


	public TextLogTab(DataManager dataManager, Application application) {
		this.dataManager = dataManager;
		this.application = application;
		// NavigationPanel's constructor reads dataManager through this tab, so both fields must be
		// set before the children are built.
		textLogPanel = new TextLogPanel(this);
		navigationPanel = new NavigationPanel(this);

		setLayout(new GridBagLayout());
		add(navigationPanel,	new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 10, 10));
		add(textLogPanel,		new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 10, 10));
	}

	public Date getCursorTime() {
		return cursorTime;
	}

	public void registerCursorTimeManager(CursorTimeListener cursorTimeManager) {
		this.cursorTimeManager = cursorTimeManager;
	}

	/**
	 * With a registered manager the change is handed to it; without one it is applied directly to
	 * this tab.
	 */
	void fireCursorTimeChanged(Date newCursorTime) {
		if (cursorTimeManager != null) {
			cursorTimeManager.cursorTimeChanged(newCursorTime);
		} else {
			cursorTimeChanged(newCursorTime);
		}
	}

	/**
	 * Stores the time, updates the navigation field and label, then reloads the list and reselects
	 * around the new time.
	 */
	public void cursorTimeChanged(Date newCursorTime) {
		cursorTime = newCursorTime;
		navigationPanel.setCursorTime(newCursorTime);
		textLogPanel.updateListSelection(newCursorTime);
	}

	public void timeWindowChanged(Date newStartTime, Date newEndTime) {
		this.timeWindowStart = newStartTime;
		this.timeWindowEnd = newEndTime;
		updateTimeWindow();
	}


	/**
	 * true follows the graph's time window and false shows all cached data, matching the combo
	 * box's index-0 check.
	 */
	private boolean currentViewOption = true;

	void setViewMode(boolean currentViewOption) {
		this.currentViewOption = currentViewOption;
		updateTimeWindow();
	}

	void setRangeInfo(String rangeInfo) {
		navigationPanel.setRangeInfo(rangeInfo);
	}

	/**
	 * The range label is set before the bounds reach the list, so a display-limit notice written
	 * during the list's model rebuild replaces the range text rather than being overwritten by it.
	 */
	private void updateTimeWindow() {
		Date rangeStart, rangeEnd;
		if (currentViewOption) {
			rangeStart = timeWindowStart;
			rangeEnd = timeWindowEnd;
			
			SimpleDateFormat timeFormat = dataManager.getDefaultDateFormat();
			String rangeStartText = timeFormat.format(rangeStart);
			String rangeEndText = timeFormat.format(rangeEnd);
			setRangeInfo(rangeStartText + " - " + rangeEndText);
		} else {
			rangeStart = dataManager.getEarliestEntryDate();
			rangeEnd = dataManager.getLatestEntryDate();
			setRangeInfo("[all cached data]");
		}
		textLogPanel.setTimeWindow(rangeStart, rangeEnd);
	}
}
