/*
 * Hosts the graph tab: a navigation panel on top and a split pane below, with the data-row
 * selection list on the left and a timeline without scrollbars on the right. Each of these panels
 * receives this tab when it is created. Panel actions come back through package methods that
 * change row state, then rebuild the timeline buffer, reset or set the axis labels and rearrange
 * the range labels. Cursor-time and time-window changes go to a registered manager if there is
 * one; otherwise they are applied here directly. It also prints the timeline, scaled to fit the
 * page, above a legend of the displayed rows.
 */
package ch.bruker.jac.servicegui.graphical;

import ch.bruker.jac.logger.ValueRange;
import ch.bruker.jac.servicegui.CursorTimeChanger;
import ch.bruker.jac.servicegui.CursorTimeListener;
import ch.bruker.jac.servicegui.DataManager;
import ch.bruker.jac.servicegui.JacServiceGui;
import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.util.UserSettings;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ScrollPaneConstants;

/**
 * Graphical display of datarows
 * 
 */
public class GraphicalDataTab extends JPanel implements CursorTimeChanger, CursorTimeListener, Printable {
	private static final long serialVersionUID = -7035930063990141760L;
	/**
	 * Used for the base/div range text: the span of a range is split into this many divisions.
	 */
	protected static final int NR_OF_DIVISIONS = 10;

	private CursorTimeListener cursorTimeManager;
	private Date cursorTime;

	/**
	 * Counts displayed discrete rows; in this class only setSelected changes it.
	 */
	protected int nrOfPiledGraphs;

	private NavigationPanel navigationPanel;
	private DataRowSelectionPanel dataRowSelectionPanel;
	private TimelinePanel timelinePanel;
	protected DataManager dataManager;
	
	public GraphicalDataTab(DataManager dataManager) {
		this.dataManager = dataManager;
		// All three panels are created before layout because each is given this tab, and they are
		// placed afterwards.
		timelinePanel = new TimelinePanel(this);
		navigationPanel = new NavigationPanel(this);
		dataRowSelectionPanel = new DataRowSelectionPanel(this);
		this.setLayout(new GridBagLayout());
		this.add(navigationPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, 
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 10, 10));
		JScrollPane timelineScrollPane = new JScrollPane(timelinePanel, 
				ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER, 
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, dataRowSelectionPanel, timelineScrollPane);
		splitPane.setOneTouchExpandable(true);
		this.add(splitPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, 
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 10, 10));
		
	}

	public void reload() {
		// Both axes are reset to empty label arrays (true for the left axis, as in autoAxis), then
		// the buffer is rebuilt with null instead of one row, and the row list is rearranged with
		// true.
		timelinePanel.setAxis(true, new String[0]);
		timelinePanel.setAxis(false, new String[0]);
		timelinePanel.updateBuffer(null);
		dataRowSelectionPanel.rearrange(true);
	}

	public void setSelected(DisplayableDataRow dataRow, boolean selected) {
		// The early return keeps nrOfPiledGraphs balanced; without it, selecting an already
		// selected discrete row would count it twice.
		if(dataRow.isDisplayed() == selected) {
			return; // nothing changed
		} else {
			if(dataRow.isPiledType()) {
				nrOfPiledGraphs += selected ? 1 : -1;
			}
			dataRow.setDisplayed(selected);
			timelinePanel.updateBuffer(dataRow);
		}
	}
		
	@Override
	public void registerCursorTimeManager(CursorTimeListener cursorTimeManager) {
		this.cursorTimeManager = cursorTimeManager;
	}

	/**
	 * With no manager registered, the change is applied locally through cursorTimeChanged, so the
	 * tab still works on its own.
	 */
	void fireCursorTimeChanged(Date newCursorTime) {
		if(cursorTimeManager != null) {
			cursorTimeManager.cursorTimeChanged(newCursorTime);
		} else {
			// not registered, do it locally
			cursorTimeChanged(newCursorTime);
		}
	}

	@Override
	public void cursorTimeChanged(Date newCursorTime) {
		// The time is stored first, then pushed to both panels, before the range labels and the
		// buffer are refreshed and the tab is repainted.
		this.cursorTime = newCursorTime;
		navigationPanel.setCursorTime(newCursorTime);
		timelinePanel.setCursorTime(newCursorTime);
		dataRowSelectionPanel.rearrange(false);
		timelinePanel.updateBuffer(null);
		repaint();
	}

	@Override
	public void timeWindowChanged(Date newStartTime, Date newEndTime) {
		timelinePanel.setTimeWindow(newStartTime, newEndTime);
	}
	
	public Date getCursorTime() {
		return cursorTime;
	}

	/**
	 * Fire a time window change event
	 * 
	 * @param newStartTime
	 * @param newEndTime
	 */
	void fireTimeWindowChanged(Date newStartTime, Date newEndTime) {
		if(cursorTimeManager != null) {
			cursorTimeManager.timeWindowChanged(newStartTime, newEndTime);
		} else {
			// not registered, do it locally
			timeWindowChanged(newStartTime, newEndTime);
		}
	}

	/**
	 * Returns start or end of time window
	 * 
	 * @param start true for the start, false for the end
	 */
	Date getTimeWindow(boolean start) {
		return start ? timelinePanel.getTimeWindowStart() : timelinePanel.getTimeWindowEnd();
	}
	
	void updateTimelineBuffer(DisplayableDataRow dataRowToUpdate) {
		timelinePanel.updateBuffer(dataRowToUpdate);
	}

	void autoScale() {
		// Temporarily switches auto range on for every displayed row with a range, rebuilds the
		// buffer once, and then restores each row's own flag from this map, so the user's per-row
		// setting survives. The map is keyed through compareTo, and the second loop must select
		// the same rows as the first.
		Map<DisplayableDataRow,Boolean> originalState = new TreeMap<DisplayableDataRow,Boolean>();
		for(DisplayableDataRow dataRow : getSortedDataRows()) {
			if(dataRow.isDisplayed() && dataRow.hasDisplayRange()) {
				originalState.put(dataRow, dataRow.isAutoRange());
				dataRow.setAutoRange(true);
			}
		}
		timelinePanel.updateBuffer(null);
		for(DisplayableDataRow dataRow : getSortedDataRows()) {
			if(dataRow.isDisplayed() && dataRow.hasDisplayRange()) {
				dataRow.setAutoRange(originalState.get(dataRow));
			}
		}
		timelinePanel.setAxis(true, new String[0]);
		timelinePanel.setAxis(false, new String[0]);
		dataRowSelectionPanel.rearrange(false);
		timelinePanel.repaint();
	}

	void normalScale() {
		// Copies each displayed row's nominal range back into its effective range, undoing any
		// auto scaling.
		for(DisplayableDataRow dataRow : getSortedDataRows()) {
			if(dataRow.isDisplayed() && dataRow.hasDisplayRange()) {
				dataRow.setEffDisplayRange(dataRow.getNomDisplayRange());
			}
		}
		timelinePanel.setAxis(true, new String[0]);
		timelinePanel.setAxis(false, new String[0]);
		timelinePanel.updateBuffer(null);
	}

	void autoAxis() {
		// The left and right axis labels are derived from the current row list.
		AutoAxisFeature autoAxisFeature = new AutoAxisFeature(getSortedDataRows());
		timelinePanel.setAxis(true, autoAxisFeature.getLeftAxisLabels());
		timelinePanel.setAxis(false, autoAxisFeature.getRightAxisLabels());
		timelinePanel.repaint();
		timelinePanel.updateBuffer(null);
	}
	
	void updateRangeLabels() {
		dataRowSelectionPanel.rearrange(false);
	}

	@Override
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) throws PrinterException {
		final int LEGEND_LINE_HEIGHT = 20;
		final int MARGIN = 25;
		final int MIN_PAGE_BORDERS = 35;
		SimpleDateFormat dateFormat = dataManager.getDefaultDateFormat();

		// The whole printout fits on one page; every later page index is reported as missing.
		if(pageIndex > 0) {
			return Printable.NO_SUCH_PAGE;
		} else {
			// build your graphics and send them to the device...
			Graphics2D g2d = (Graphics2D)g;
			double xTrans = pageFormat.getImageableX();
			double yTrans = pageFormat.getImageableY();
			double pageWidth = pageFormat.getImageableWidth();
			double pageHeight = pageFormat.getImageableHeight();
			// If both imageable offsets are below 35, the margins are widened to 35 on each side.
			// For an offset of 18, the width changes by 36 - 70 = -34.
			if(xTrans < MIN_PAGE_BORDERS && yTrans < MIN_PAGE_BORDERS) {
				pageWidth += 2 * xTrans - 2 * MIN_PAGE_BORDERS;
				pageHeight += 2 * yTrans - 2 * MIN_PAGE_BORDERS;
				xTrans = MIN_PAGE_BORDERS;
				yTrans = MIN_PAGE_BORDERS;
			}
			g2d.translate(xTrans, yTrans);

			int numOfSelectedDataRows = 0;
			for(DisplayableDataRow dataRow : getSortedDataRows()) {
				if(dataRow.isDisplayed()) {
					numOfSelectedDataRows++;
				}
			}
			// Reserves 20 units per displayed row plus 150 for the headings and footnote; four
			// displayed rows give 230.
			int legendHeight = LEGEND_LINE_HEIGHT * numOfSelectedDataRows + 150;
			double xScale = pageWidth / timelinePanel.getWidth();
			double yScale = pageHeight / (timelinePanel.getHeight() + legendHeight);
			// A single scale keeps the aspect ratio. For a page 500 wide and a timeline 1000 wide,
			// xScale is 0.5; for a page 700 high and a timeline 600 high plus 230, yScale is about
			// 0.84. The scale is then 0.5, giving a 500 x 300 graphic.
			double minScale = Math.min(xScale, yScale);
			int graphicWidth = (int)(timelinePanel.getWidth() * minScale);
			int graphicHeight = (int)(timelinePanel.getHeight() * minScale);

			// temporarily apply transformations for displaying the graph
			Shape originalClip = g2d.getClip();
			AffineTransform originalTransform = g2d.getTransform();
			g2d.scale(minScale, minScale);
			// Double buffering and the cursor are switched off only while painting into the
			// printer graphics. The transform and clip are restored afterwards, so the legend is
			// drawn unscaled.
			timelinePanel.setDoubleBuffered(false);
			timelinePanel.setDrawCursor(false);
			timelinePanel.paint(g2d);
			timelinePanel.setDoubleBuffered(true);
			timelinePanel.setDrawCursor(true);
			g2d.setTransform(originalTransform);
			g2d.setClip(originalClip);
			g2d.setStroke(new BasicStroke());
			g2d.drawRect(0, 0, graphicWidth, graphicHeight);
			
			// paint legend
			int offset = graphicHeight + MARGIN + g2d.getFontMetrics().getHeight();
			FontMetrics fm = g2d.getFontMetrics();
			// Colored boxes are ascent minus descent wide and high and are drawn upward from each
			// text baseline.
			final int LEGEND_BOX_SIZE = fm.getAscent() - fm.getDescent();
			String startTime = dateFormat.format(timelinePanel.getTimeWindowStart());
			String endTime = dateFormat.format(timelinePanel.getTimeWindowEnd());
			g2d.drawString(new StringBuilder("Data range:   ").append(startTime).append(" ... ").append(endTime).toString(), 
					0, offset);
			offset += 25;
			g2d.drawString("Legend", 0, offset);
			offset += 25;
			for(DisplayableDataRow dataRow : getSortedDataRows()) {
				if(dataRow.isDisplayed()) {
					g2d.setColor(dataRow.getGraphColor());
					g2d.fillRect(0, offset - LEGEND_BOX_SIZE, LEGEND_BOX_SIZE, LEGEND_BOX_SIZE);
					g2d.setColor(Color.black);
					g2d.drawString(dataRow.getName(), 2 * LEGEND_BOX_SIZE, offset);
					String rangeText = getRangeText(dataRow);
					int alignRight = (int) fm.getStringBounds(rangeText, g2d).getWidth();
					// The range text is right-aligned with the right edge of the printed graphic.
					g2d.drawString(rangeText, graphicWidth - alignRight, offset);
					offset += LEGEND_LINE_HEIGHT;
				}
			}
			// print footnote
			String printedBy = new StringBuilder("Printed by JAC service tool ").append(SGUtils.getVersion()).toString();
			g2d.setFont(g2d.getFont().deriveFont(Font.ITALIC, 8));
			g2d.setColor(Color.gray);
			// The footnote baseline is the bottom of the printable area, after any margin
			// adjustment.
			g2d.drawString(new StringBuilder(printedBy).append("    ").append(new java.util.Date()).toString(), 
					0, (int) pageHeight);
			
			return Printable.PAGE_EXISTS;
		}
	}

	/**
	 * Rows whose effective range is null (discrete rows) show " - ". Otherwise the text is the
	 * range's own string, unless the user setting selects BASE_DIV. Then it shows the minimum plus
	 * one tenth of the span per division, each with at most one decimal place: for min 0, max 50
	 * and unit bar, the text is "0 bar + 5 bar/div".
	 */
	private String getRangeText(DisplayableDataRow dataRow) {
		ValueRange displayRange = dataRow.getEffDisplayRange();
		if(displayRange == null) {
			return " - ";
		} else {
			double minValue = displayRange.min;
			double maxValue = displayRange.max;
			String range = displayRange.toString();
			UserSettings userSettings = JacServiceGui.getCurrentUserSettings();
		
			UserSettings.Option graphScalingMethod = (UserSettings.Option) userSettings.get(UserSettings.Type.GRAPH_SCALING_METHOD);
			if(graphScalingMethod == UserSettings.Option.BASE_DIV) {
				DecimalFormat decimalFormat = new DecimalFormat("#.#");
				double division = (maxValue - minValue) / NR_OF_DIVISIONS;
				range = new StringBuilder(decimalFormat.format(minValue)).append(" ").
						append(dataRow.getUnit()).append(" + ").
						append(decimalFormat.format(division)).append(" ").
						append(dataRow.getUnit()).append("/div").toString();
			}

			return range;
		}
	}
	
	public List<DisplayableDataRow> getSortedDataRows() {
		// Returns the data manager's list as it is; any ordering comes from there.
		return dataManager.getDisplayableDataRows();
	}
}
