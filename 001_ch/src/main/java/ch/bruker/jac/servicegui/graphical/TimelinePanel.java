package ch.bruker.jac.servicegui.graphical;

import ch.bruker.jac.servicegui.JacServiceGui;
import ch.bruker.jac.servicegui.SGUtils;
import ch.bruker.jac.servicegui.SystemTiming;
import ch.bruker.util.UserSettings;
import ch.bruker.util.Utils;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.TexturePaint;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.apache.commons.lang3.time.DateUtils;

/**
 * GUI component showing data rows along a timeline.
 */
class TimelinePanel extends JPanel {
	private static final long serialVersionUID = 1185896757494633743L;

	private final GraphicalDataTab graphicalDataTab;
	private final RenderingMachine renderer;

	// User interaction parameters

	/** The minimum number of pile slots */
	private static final int MIN_PILE_NR = 5;
	
	/** The shortest valid time window in milliseconds.   */
	private static final int MIN_WINDOW_MS = 60000;

	/** Margin around the graph area */
	private static final int MARGIN = 2;
	
	// Switches
	
	/** A switch for drawing the lines marking system start-ups */
	private static final boolean DRAW_SYSTEM_STARTUPS = false;
	
	// Colors
	
	private final static Color BACKGROUND_COLOR = (new JLabel()).getBackground();	
	private final static TexturePaint HATCHED_PATTERN = Utils.hatchedPattern(BACKGROUND_COLOR, Color.LIGHT_GRAY);
	
	// Formats
	
	private final SimpleDateFormat secTimeFormat = new SimpleDateFormat("HH:mm:ss", SGUtils.getLocale());
	private final SimpleDateFormat minTimeFormat = new SimpleDateFormat("HH:mm", SGUtils.getLocale());
	private final SimpleDateFormat noTimeFormat = new SimpleDateFormat("", SGUtils.getLocale());
	private final SimpleDateFormat dayDateFormat = new SimpleDateFormat("MMM d", SGUtils.getLocale());
	private final SimpleDateFormat sMonthDateFormat = new SimpleDateFormat("MMM yyyy", SGUtils.getLocale());
	private final SimpleDateFormat lMonthDateFormat = new SimpleDateFormat("MMMM yyyy", SGUtils.getLocale());
	private final SimpleDateFormat yearDateFormat = new SimpleDateFormat("yyyy", SGUtils.getLocale());

	// General parameters

	/** The font of axis labels printed on the timeline */
	private final Font LABEL_FONT;
	
	/** The font height */
	private final int FONT_HEIGHT;
	
	/** The height of the timeline in pixels */
	private final int TIMELINE_HEIGHT;

	// Fields

	/** The time window start value */
	private long timeWindowStart;
	
	/** The time window end value */
	private long timeWindowEnd;
	
	/** Time of the time cursor */
	private long cursorTime; 
	
	// Mouse interaction parameters
	
	/** A global switch deciding on time window vs. pan and zoom behavior */
	private static final boolean ZOOM_ON_MOUSE_WHEEL_MOVED = true;
	
	/** Shall zooming keep the time at the location of the mouse cursor unchanged */
	private static final boolean ZOOM_AROUND_MOUSE_CURSOR = true;
	
	// Mouse interaction fields

	/** The horizontal position of the mouse/touchpad cursor */
	private int lastMouseX;
	
	/** The position from where the user started to select the time window */
	private int dragStartMouseX;

	/** The position of the mouse cursor show when the time window selection ends */
	private int mouseCursorPos;

	/** A switch determines if the vertical line mouse cursor is shown */
	private boolean drawCursor = true;
	
	/** A switch determines if the left mouse button is pressed or not */
	private boolean isLeftMouseButtonDown;

	/** A switch determines if the right mouse button is pressed or not */
	private boolean isRightMouseButtonDown;
	
	/** The escape dragging switch */
	private boolean escDrag = false;
	
	/** The open hand cursor */
	private Cursor openHandCursor;
	
	/** The closed hand cursor shown while panning */
	private Cursor closedHandCursor;
	
	/** The data paths buffered for rendering */
	private Map<DisplayableDataRow, Shape[]> buffer = new TreeMap<DisplayableDataRow, Shape[]>();

	/** Pixel positions of the ranges without data, as start/end pairs */
	private List<Integer> noDataIntervals = new Vector<Integer>();
	
	/** The transform applied while panning or zooming is in progress */
	private AffineTransform affineTransform = new AffineTransform();

	/** The timer responsible for for calling data update routines */
	private Timer resizeTimer;

	/** The timer responsible for for calling data update routines */
	private Timer panTimer;

	/** The  number of resent scroll notches */
	private int notchSum = 0;

	private String[] leftAxisLabels = new String[] {};

	private String[] rightAxisLabels = new String[] {};

	/**
	 * Creates the timeline panel.
	 * @param dialog the parent dialog
	 */
	public TimelinePanel(final GraphicalDataTab dialog) {
		super();
		this.graphicalDataTab = dialog;
		renderer = new RenderingMachine(graphicalDataTab.dataManager);
		setBackground(Color.white);
		
		ImageIcon icon;
		
		// The aperture of the hand is big, the cursor arrow must point
		// contemporaneously at the clicked point:
		icon = new ImageIcon(getClass().getResource("OpenHand32x32.png"));
		// The hotspot at (12, 11) places the click point inside the drawn hand image instead of at
		// its corner.
		openHandCursor = getToolkit().createCustomCursor(icon.getImage(), new Point(12, 11), "OPEN_HAND_CURSOR");
		icon = new ImageIcon(getClass().getResource("ClosedHand32x32.png"));
		closedHandCursor = getToolkit().createCustomCursor(icon.getImage(), new Point(12, 11), "CLOSED_HAND_CURSOR");
		// A non-null tooltip text registers the panel with the tooltip manager, which then asks
		// getToolTipText(MouseEvent) for the text at each position.
		setToolTipText("");
		
		addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				if (isOtherMouseButtonAlreadyActive(e)) {
					return;
				}
				super.mouseClicked(e);
				// Rounding the time to seconds
				long timeX = Math.round((1d * e.getX() / getWidth() * (timeWindowEnd - timeWindowStart) + timeWindowStart) / 1000.0) * 1000L;
				graphicalDataTab.fireCursorTimeChanged(new Date(timeX));
			}

			public void mousePressed(MouseEvent e) {
				if (isOtherMouseButtonAlreadyActive(e)) {
					return;
				}
				super.mousePressed(e);
				escDrag = false;
				dragStartMouseX = e.getX();
				if (SwingUtilities.isLeftMouseButton(e)) {
					repaint();					
				} else if (SwingUtilities.isRightMouseButton(e)) {
					setCursor(closedHandCursor);
				}
			}

			public void mouseReleased(MouseEvent e) {

				// Accuracy of the right button click in pixels
				final int IGNORE_TOLERANCE = 3;
				
				if (isOtherMouseButtonAlreadyActive(e)) {
					return;
				}
				super.mouseReleased(e);
				if (SwingUtilities.isLeftMouseButton(e)) {
					// Moves of 3 px or less count as a click, not a selection. A drag cancelled by
					// leaving the panel (escDrag) is also ignored.
					if (Math.abs(dragStartMouseX - e.getX()) > IGNORE_TOLERANCE  && !escDrag) {
						long startTime = Math.round(1d * dragStartMouseX / getWidth() * 
								(timeWindowEnd - timeWindowStart) + timeWindowStart);
						long endTime = Math.round(1d * e.getX() / getWidth() * 
								(timeWindowEnd - timeWindowStart) + timeWindowStart);
						// Dragging leftward yields start > end, so the bounds are swapped before
						// use.
						if (endTime < startTime) {
							// Swapping the values
							long temp = startTime;
							startTime = endTime;
							endTime = temp;
						}
						
						updateTimeWindow(startTime, endTime);
					}
				} else if (SwingUtilities.isRightMouseButton(e)) {
					setCursor(null);
					// The preview translation is discarded before the real pan, so the redraw
					// shows the reloaded window rather than a shifted picture.
					affineTransform = new AffineTransform();									
					if (ZOOM_ON_MOUSE_WHEEL_MOVED && Math.abs(dragStartMouseX - e.getX()) > IGNORE_TOLERANCE && !escDrag) {
						// Dragging right makes the factor negative and moves the window earlier:
						// 100 px right on a 1000 px panel shifts it back by 10% of its length.
						pan(1d * (dragStartMouseX - e.getX()) / getWidth());
						mouseCursorPos = e.getX();
					}					
				}
				// -1 marks that no drag is in progress, which paint() checks before drawing the
				// selection rectangle.
				dragStartMouseX = -1;
				repaint();
			}
			
			public void mouseExited(MouseEvent e) {

				// Leaving the panel with the left button held cancels the selection; escDrag
				// blocks further drag updates and the release until the next press.
				if (SwingUtilities.isLeftMouseButton(e)) {
					escDrag = true;
					setCursor(null);
					// Removing all the zooming
					affineTransform = new AffineTransform();
					dragStartMouseX = -1;
					repaint();
				}
			}
		});

		addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				super.mouseMoved(e);
				lastMouseX = e.getX();
				mouseCursorPos = lastMouseX;
				repaint();
			}
			
			public void mouseDragged(MouseEvent e) {
				if (!escDrag) {
					super.mouseDragged(e);
					if (SwingUtilities.isLeftMouseButton(e)) {
						lastMouseX = e.getX();
						repaint();
					} else if (SwingUtilities.isRightMouseButton(e)) {
						// The preview translation follows the mouse by the pixels moved since the
						// last event.
						affineTransform.translate(-1d * (lastMouseX - e.getX()),  0);
						lastMouseX = e.getX();
						repaint();
					}
				}
			}
		});

		addMouseWheelListener(new MouseWheelListener() {

			@Override
			public void mouseWheelMoved(final MouseWheelEvent e) {
				if (isOtherMouseButtonAlreadyActive(e)) {
					return;
				}
				// Negative value means rotation away from the user 
				int notches = e.getWheelRotation();
				
				/* Zoom factor base reflecting 10% change of the width per notch */ 
				double factor = 0.1;
				// The preview scale is 1.1^(-notches): one notch away from the user (-1) enlarges
				// the drawing by 10%, one notch toward the user shrinks it to about 0.91.
				double zoomFactor = Math.pow(1d + factor, -1 * notches);
				
				// Preview by scaling the drawing around the mouse position
				double zoomCenter = e.getX();
				// Translating by (1 - f) * c before scaling by f maps x to (1 - f) * c + f * x,
				// which leaves pixel c fixed; repeated notches compose around each event's
				// position.
				affineTransform.translate((1 - zoomFactor) * zoomCenter, 0); 
				affineTransform.scale(zoomFactor, 1);
				notchSum += notches;
				repaint();
				
				// Using delay to update data after zooming has completed
				final int DELAY = 100;
				
				// Data is reloaded only 100 ms after the last notch; each further notch restarts
				// the timer and adds to notchSum.
				if (panTimer == null) {					
					panTimer = new Timer(DELAY, new ActionListener(){
						public synchronized void actionPerformed(ActionEvent ae) {
							// One timer run is enough
							panTimer.stop();
							panTimer = null;
							long zoomCenter;
							if (ZOOM_AROUND_MOUSE_CURSOR) {
								// e is the event that created the timer; later notches in the same
								// burst only restart it, so the center comes from the first
								// notch's position.
								zoomCenter = Math.round(1d * e.getX() / getWidth() * 
									(timeWindowEnd - timeWindowStart) + timeWindowStart);
							} else {
								zoomCenter = cursorTime;
							}
							// The window factor is the inverse of the preview scale: notchSum = -2
							// gives 1.1^-2 ≈ 0.83, so the window shrinks while the preview grew by
							// 1.21.
							double zoomFactor = Math.pow(1d + factor, (double) notchSum);
							zoom(zoomCenter, zoomFactor);
							// Eliminating the preview transform
							affineTransform = new AffineTransform();
							notchSum = 0;
							repaint();
						}
					});
					panTimer.start();
				} else {
					// If a timer is running, let it survive and update data only
					// after the zooming is completed
					panTimer.restart();
				}
			}
		});

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				// Using delay to update data after resizing
				final int DELAY = 500;
				super.componentResized(e);
				// Resizes are debounced by 500 ms; the buffered shapes are in pixels of the old
				// size, so the whole buffer is rebuilt once resizing stops.
				if (resizeTimer == null) {					
					resizeTimer = new Timer(DELAY, new ActionListener(){
						public void actionPerformed(ActionEvent ae) {
							// One timer run is enough
							resizeTimer.stop();
							resizeTimer = null;
							updateBuffer(null);
						}
					});
					resizeTimer.start();
				} else {
					// If a timer is running, let it survive and update data only
					// after the resizing is completed
					resizeTimer.restart();
				}
			}
		});
		LABEL_FONT = new Font("Dialog", Font.PLAIN, 12);
		
		FONT_HEIGHT = getFontMetrics(LABEL_FONT).getHeight();
		// The timeline strip is 1.4 font heights tall, leaving room for one label line and its
		// tick.
		TIMELINE_HEIGHT = (int) (1.4 * FONT_HEIGHT);
		
	}
	
	/**
	 * Checks if any other mouse button than the one given is already active.
	 * @param e the mouse event
	 * @return the flag
	 */
	private boolean isOtherMouseButtonAlreadyActive(final MouseEvent e) {
		
		// Protecting input from breaking the panning and zooming machinery
		if (isRightMouseButtonDown && !SwingUtilities.isRightMouseButton(e) ||
			isLeftMouseButtonDown && !SwingUtilities.isLeftMouseButton(e)) {
			return true;
		}		
		
		if (e instanceof MouseWheelEvent && (isLeftMouseButtonDown || isRightMouseButtonDown)) {
			return true;
		}
		
		// Memorizing the button state at the beginning
		if (SwingUtilities.isRightMouseButton(e)) {
			if (e.getID() == MouseEvent.MOUSE_PRESSED) {
				isRightMouseButtonDown = true;
			} else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
				isRightMouseButtonDown = false;
			}
		} else if (SwingUtilities.isLeftMouseButton(e)) {
			if (e.getID() == MouseEvent.MOUSE_PRESSED) {
				isLeftMouseButtonDown = true;
			} else if (e.getID() == MouseEvent.MOUSE_RELEASED) {
				isLeftMouseButtonDown = false;
			}
		}
		return false;
	}

	@Override
	public void paint(Graphics g1d) {
		super.paint(g1d);
		
		Graphics2D g = (Graphics2D) g1d;
		Shape originalClip = g.getClip();
		
		// The preview transform is applied first, so the clip set next is the panel rectangle in
		// preview coordinates and everything up to the inverse below pans and scales with the drag
		// or wheel preview.
		g.transform(affineTransform);
		g.setClip(0, 0, getWidth(), getHeight());

		// Drawing the component
		drawBufferedDeadRanges(g);
		if (DRAW_SYSTEM_STARTUPS) {
			drawSystemStartups(g);
		}
		drawDivision(g);
		for (DisplayableDataRow dataRow: graphicalDataTab.getSortedDataRows()) {
			if (dataRow.isDisplayed()) {
				drawBufferedDataRow(g, dataRow);
			}
		}
		// The drag rectangle shows only while the left button is held; a start of -1 set on
		// release or exit hides it, and so does a drag started at x = 0.
		if (isLeftMouseButtonDown && dragStartMouseX > 0) {
			drawDraggingRect(g, dragStartMouseX, lastMouseX);			
		} else if (drawCursor) {
			drawMouseCursor(g, mouseCursorPos);
		}
		// The timeline is painted after the graphs so its background box covers any graph that
		// reaches into it.
		drawTimeline(g);
		drawMissingTimingMarks(g);
		drawTimeCursor(g, cursorTime);

		// Undoing the preview transform keeps the ordinate axes fixed while the graphs move. The
		// scale factor is a power of 1.1, never zero, so the inverse exists.
		try { g.transform(affineTransform.createInverse()); } catch (NoninvertibleTransformException e) {}
		g.setClip(originalClip);
		drawOrdinateAxis(g, true, leftAxisLabels);
		drawOrdinateAxis(g, false, rightAxisLabels);
	}
	
	@Override
	public String getToolTipText(MouseEvent event) {
		
		final int TOL = 3;
		
		DisplayableDataRow hoveredDataRow = null;
		// Fist attempt on graph lines
		for (DisplayableDataRow dataRow: buffer.keySet()) {
			// Lines are tested with a 2 px stroke and a 6 px square around the mouse so thin lines
			// can be hit.
			Shape lineShape = new BasicStroke(2f)
										.createStrokedShape(buffer.get(dataRow)[1]);
			// NaN cannot be drawn, must have negative or infinite coordinates
			boolean realIntersection = lineShape.intersects(event.getX() - TOL, event.getY() - TOL, 2 * TOL, 2 * TOL);
			// A hit is rejected where the same shape also reaches Double.MAX_VALUE at this x,
			// which is how undrawable values are placed.
			boolean nanIntersection = lineShape.intersects(event.getX(), Double.MAX_VALUE, 1, 1);
			if (realIntersection && !nanIntersection) {
				hoveredDataRow = dataRow;
				break;
			}			
		}
		
		// Second attempt on peak areas
		if (hoveredDataRow == null) {
			// Peak areas are tried only when no line was hit; in both passes the first row in the
			// buffer's sort order wins.
			for (DisplayableDataRow dataRow: buffer.keySet()) {
				Shape areaShape = buffer.get(dataRow)[0];
				// NaN cannot be drawn, must have negative or infinite coordinates
				boolean realIntersection = areaShape.intersects(event.getX(), event.getY(), 1, 1);
				boolean nanIntersection = areaShape.intersects(event.getX(), Double.MAX_VALUE, 1, 1);
				if (realIntersection && !nanIntersection) {
					hoveredDataRow = dataRow;
					break;
				}			
			}			
		}
		if (hoveredDataRow == null) {
			return null;
		}

		// Rounding the time to seconds
		long timeX = Math.round((1d * event.getX() / getWidth() * (timeWindowEnd - timeWindowStart) + timeWindowStart) / 1000.0) * 1000L;
		Date cursorTime = new Date(timeX);
		SimpleDateFormat dateFormat = graphicalDataTab.dataManager.getDefaultDateFormat();
		String cursorTimeText = dateFormat.format(cursorTime);
		double numValue = graphicalDataTab.dataManager.getFullResDataAt(hoveredDataRow.getType(), cursorTime);
		
		// Some values may be not available
		String dataValueAtCursor = "-";
		// NaN means no value at that time and shows as "-".
		if (!Double.isNaN(numValue)) {
			dataValueAtCursor = hoveredDataRow.valueToString(numValue) + " " + hoveredDataRow.getUnit();
		}
		
		return "<html>" +
				hoveredDataRow.getName() + "<br/>" +
				cursorTimeText + "<br/>" +
				dataValueAtCursor + 
				"</html>";		
	}

	/**
	 * Sets the time window start and end.
	 * @param start the start date
	 * @param end the end date
	 */
	public void setTimeWindow(Date start, Date end) {
		// Unlike updateTimeWindow, no minimum length is enforced here. In the code shown, this is
		// the only place the window fields are assigned.
		this.timeWindowStart = start.getTime();
		this.timeWindowEnd = end.getTime();
		updateBuffer(null);
	}
	
	/**
	 * Requests a new time window, enforcing the minimum window length.
	 *
	 * @param start starting time of the window
	 * @param end ending time of the window
	 */
	private void updateTimeWindow(long start, long end) {
		/**
		 * Prevent too short intervals
		 */
		if (end - start < MIN_WINDOW_MS) {
			// Expanding the time window symmetrically
			start = (end + start - MIN_WINDOW_MS) / 2;
			end = start + MIN_WINDOW_MS;
		}
		// The new window is only announced here; the fields change only when setTimeWindow is
		// called.
		graphicalDataTab.fireTimeWindowChanged(new Date(start), new Date(end));
	}

	/**
	 * Returns the maximum height of graphs avoiding the overlap
	 * with the timeline.
	 * @return the height in pixels
	 */
	private int getMaxGraphHeight() {
		// A 500 px panel with a 22 px timeline leaves 500 - 22 - 4 = 474 px for graphs.
		return getHeight() - TIMELINE_HEIGHT - 2 * MARGIN;
	}
	
	/**
	 * Re-calculates the paths for the given  data row or for all data
	 * rows if the argument is <code>null</code> and updates the buffer
	 * accordingly. If the given data row is <code>null</code>, the buffer rebuilt
	 * completely. The given data row is rebuilt if it is displayed and
	 * removed from it buffer if it is not displayed.
	 * @param dataRowToUpdate the data row to update
	 */
	public void updateBuffer(final DisplayableDataRow dataRowToUpdate) {
		// At least 5 slots, so a few piled graphs do not each take a very tall slot.
		int nrOfPiledGraphs = Math.max(graphicalDataTab.nrOfPiledGraphs, MIN_PILE_NR);
		// Changing one piled row can shift the pile index of every row below it, so the whole
		// buffer is rebuilt.
		if (dataRowToUpdate == null || dataRowToUpdate.isPiledType()) {			
			buffer.clear();
			int pileIndex = 0;
			for (DisplayableDataRow displayableDataRow : graphicalDataTab.getSortedDataRows()) {
				if (displayableDataRow.isDisplayed()) {
					// Each piled graph gets its slot height divided by 1.05, leaving a gap: 500 px
					// and 5 slots give 100 px slots holding 95 px graphs.
					int piledHeight =  displayableDataRow.isPiledType() ?
							(int) ((double) getMaxGraphHeight() / 1.05 / nrOfPiledGraphs) :  
							getMaxGraphHeight();
					Shape[] values = renderer.renderValues(displayableDataRow, 
							new Date(timeWindowStart), new Date(timeWindowEnd), 
							getWidth(), piledHeight);

					// Vertical shift foe the piled graphs
					double pileOffset = displayableDataRow.isPiledType() ?
							MARGIN + pileIndex * getMaxGraphHeight() / nrOfPiledGraphs : 
							MARGIN;

					AffineTransform transform = new AffineTransform();
					// Shapes are rendered from y = 0 and shifted down here to their pile slot plus
					// the margin.
					transform.translate(0, pileOffset);

					Shape[] transformed = new Shape[] {
							transform.createTransformedShape(values[0]),
							transform.createTransformedShape(values[1]),
							transform.createTransformedShape(values[2])
							};

					buffer.put(displayableDataRow, transformed);
					if (displayableDataRow.isPiledType()) {
						pileIndex++;
					}
				}
			}
		} else {
			if (dataRowToUpdate.isDisplayed()) {
				// Only non-piled rows reach this branch, so the height is the full graph height,
				// and the shapes are shifted down by the margin as in the full rebuild.
				int height =  dataRowToUpdate.isPiledType() ?
						getMaxGraphHeight() / nrOfPiledGraphs :  
						getMaxGraphHeight();				
				Shape[] values = renderer.renderValues(dataRowToUpdate, 
						new Date(timeWindowStart), new Date(timeWindowEnd), 
						getWidth(), height);				
				AffineTransform transform = AffineTransform.getTranslateInstance(0, MARGIN);
				buffer.put(dataRowToUpdate, new Shape[] {
						transform.createTransformedShape(values[0]),
						transform.createTransformedShape(values[1]),
						transform.createTransformedShape(values[2])
						});
			} else {
				buffer.remove(dataRowToUpdate);
			}
		}
		final String DEAD_TIME_ROW_NAME = "JAC_SUPPLY_VOLTAGE";
		// Dead ranges come back as pixel start/end pairs and are refreshed on every rebuild,
		// together with the data.
		noDataIntervals = renderer.getDeadRanges(DEAD_TIME_ROW_NAME, timeWindowStart, timeWindowEnd, getWidth());
		
		// Shall be called after every re-bufferring as not only the displayed row set changes
		graphicalDataTab.updateRangeLabels();		
	}

	/**
	 * Returns the length of the current time window.
	 * @return the duration in milliseconds
	 */
	public long getTimeWindowLength() {
		return timeWindowEnd - timeWindowStart;
	}
	
	/**
	 * Returns the start of the current time window.
	 * @return the date
	 */
	public Date getTimeWindowStart() {
		return new Date(this.timeWindowStart);
	}

	/**
	 * Returns the end of the current time window.
	 * @return the date
	 */
	public Date getTimeWindowEnd() {
		return new Date(this.timeWindowEnd);
	}

	/**
	 * Sets the time cursor to the new position.
	 * @param newCursorTime the new time cursor position
	 */
	public void setCursorTime(Date newCursorTime) {
		this.cursorTime = newCursorTime.getTime();
	}

	/**
	 * Sets whether the cursor should be visible or not.
	 * @param drawCursor the cursor drawing switch
	 */
	public void setDrawCursor(boolean drawCursor) {
		this.drawCursor = drawCursor;
	}

	/**
	 * Sets the axis labels for the right or the left side of the component.
	 * There must be no labels or at least two labels.
	 *
	 * @param left <code>true</code> for the left axis
	 * @param labels the axis labels
	 */
	public void setAxis(boolean left, String[] labels) {
		// At least two labels are needed because drawOrdinateAxis divides the height by
		// labels.length - 1.
		if (labels.length == 1 || labels.length < 0) {
			throw new IllegalArgumentException("Invalid axis label array length");
		}
		if (left) {
			// The labels are copied so that later changes to the caller's array do not change the
			// axis.
			leftAxisLabels = new String[labels.length];
			System.arraycopy(labels, 0, leftAxisLabels, 0, labels.length);
		} else {
			rightAxisLabels = new String[labels.length];
			System.arraycopy(labels, 0, rightAxisLabels, 0, labels.length);
		}
	}
	
	/**
	 * Zooms the time window around the given center.
	 * @param center the center of the time window
	 * @param factor the ratio by which the time window is contracted or expanded
	 */
	private void zoom(long center, double factor) {
		// Center 500 in window 0..1000 with factor 0.5 gives 250..750; the center keeps its
		// relative position.
		long newStart = center - (long) ((center - timeWindowStart) * factor);
		long newEnd = center + (long) ((timeWindowEnd - center) * factor);
		updateTimeWindow(newStart, newEnd);
	}

	/**
	 * Pans the component horizontally.
	 * @param factor the number showing how much the time window shifts
	 * 	relatively to its length
	 */
	private void pan(double factor) {
		// Factor 0.1 on a 10 min window shifts both ends 1 min later.
		long offset = (long) ((timeWindowEnd - timeWindowStart) * factor);
		updateTimeWindow(timeWindowStart + offset, timeWindowEnd + offset);
	}

	/**
	 * Divides graphs by lines.
	 * @param g the graphics context
	 */
	private void drawDivision(Graphics g) {
		final Color DIVISION_COLOR = Color.LIGHT_GRAY;
		UserSettings u = JacServiceGui.getCurrentUserSettings();
		UserSettings.Option graphScalingMethod = (UserSettings.Option) u.get(UserSettings.Type.GRAPH_SCALING_METHOD);
		if (graphScalingMethod == UserSettings.Option.BASE_DIV) {
			g.setColor(DIVISION_COLOR);
			int y;
			// Nine lines divide the graph height into tenths, but only with the BASE_DIV scaling
			// method.
			for (int i = 1; i < 10; i++) {
				y = getMaxGraphHeight() * i / 10;
				g.drawLine(0, y, getWidth(), y);
			}			
		}
	}
	
	/**
	 * Renders the buffered data row on the given graphics object.
	 * @param g the graphics
	 * @param dataRow the data row to draw
	 */
	private void drawBufferedDataRow(Graphics g, DisplayableDataRow dataRow) {
		
		Graphics2D g2d = (Graphics2D) g;
		Shape peaks = buffer.get(dataRow)[0];
		Shape values = buffer.get(dataRow)[1];
		Shape text = buffer.get(dataRow)[2];

		Color c = dataRow.getGraphColor();
		Color semitransp = new Color(c.getRed(), c.getGreen(), c.getBlue(), 40);
		Color darker = c.darker();

		// Values are antialiased only below full resolution. The text is always antialiased, and
		// antialiasing is left off afterwards.
		if (!RenderingMachine.isFullResolution(getTimeWindowLength(), getWidth())) {
			g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		}
		
		UserSettings u = JacServiceGui.getCurrentUserSettings();
		UserSettings.Option peakDetectionOption = (UserSettings.Option) u.get(UserSettings.Type.ENABLE_PEAK_DETECTION);
		
		// Peak areas are filled for discrete types even when peak detection is off.
		if (dataRow.getType().isDiscrete() || peakDetectionOption == UserSettings.Option.ON) {
			g2d.setColor(semitransp);
			g2d.fill(peaks);
		} 
		g2d.setColor(c);
		g2d.draw(values);

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setColor(darker);
		g2d.fill(text);

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		
	}
	
	/**
	 * Draws ordinate axis titles and ticks.
	 *
	 * @param g the graphics context
	 * @param left <code>true</code> for the left axis
	 * @param labels the axis labels
	 */
	private void drawOrdinateAxis(Graphics g, boolean left, String[] labels) {
		
		if (labels.length == 0) {
			return;
		}
		final Color ORDINATE_AXIS_COLOR = Color.black;
		
		/** The length of the ordinate tick mark */
		final int TICK_WIDTH = 6;
		
		/** The tick label Y-offset coefficient (as part of the font height and descent) */  
		final int LABEL_Y_OFFSET = (int) Math.round(FONT_HEIGHT * 0.25);
		
		/** The tick label  X-offset */  
		final int LABEL_X_OFFSET = 3 * TICK_WIDTH / 2;
		
		/** The Y-offset for the top label */
		final int TOP_LABEL_Y_OFFSET = 7;
		
		/** The Y-offset for the bottom label */
		final int BOTTOM_LABEL_Y_OFFSET = -4;
		
		int h = getMaxGraphHeight();
		// The left axis is at x = 1 and the right one at width - 1; dir points the ticks and
		// labels into the panel.
		int x = left ? MARGIN - 1 : getWidth() - MARGIN + 1;
		int dir = left ? +1 : -1;
		FontMetrics fm = getFontMetrics(LABEL_FONT);
		g.setFont(LABEL_FONT);
		g.setColor(ORDINATE_AXIS_COLOR);
		
		// Drawing axis
		g.drawLine(x, 0, x, h);
		
		for (int i = 0; i < labels.length; i++) {
			// The bottom label is moved up and the top label down so both stay inside the graph
			// area.
			int labelYOffset = (i == 0) ?
					BOTTOM_LABEL_Y_OFFSET : 
					(i == labels.length - 1 ? TOP_LABEL_Y_OFFSET :0);			
			int labelXOffset = left ? 0 : fm.stringWidth(labels[i]);			
			// Labels are evenly spaced from bottom to top: h = 400 with 5 labels gives y = 400,
			// 300, 200, 100, 0.
			int y = (int) (h - (double) h / (labels.length - 1) * i);
			
			g.drawString(labels[i], x + dir * (LABEL_X_OFFSET + labelXOffset), y + LABEL_Y_OFFSET + labelYOffset);
			g.drawLine(x, y, x + dir * TICK_WIDTH, y);
		}	
	}
	
	/**
	 * Draws the timeline.
	 * @param g the graphics
	 */
	private void drawTimeline(Graphics g) {
		
		/** Durations of the first 14 calendar fields (0..13) */
		final long[] DURATIONS = new long[] {
				-1,				// ERA
				365 * 24 * 3600 * 1000l,	// YEAR
				30 * 24 * 3600 * 1000l, 	// MONTH
				-1,				// WEEK_OF_YEAR
				7 * 24 * 3600 * 1000l,	// WEEK_OF_MONTH
				24 * 3600 * 1000l,		// DATE
				-1, 			// DAY_OF_YEAR
				-1,				// DAY_OF_WEEK
				-1, 			// DAY_OF_WEEK_IN_MONTH
				-1, 			// AM_PM
				-1, 			// HOUR
				3600 * 1000l,	// HOUR_OF_DAY
				60 * 1000l,		// MINUTE
				1000l			// SECOND
		};
		
		final int MAJOR = 0;
		final int VALUE = 1;
		final int MINOR = 2;
		final int TFORMAT = 3;
		final int DFORMAT = 4;
		final int CENTER = 5;

		/**
		 * This table defines minor and major ticks on the time line.
		 * One can defines also for how many unites of a major calendar field
		 * the tick is displayed.
		 * The time when the time stamp is repeated depends on 
		 * the major calendar field. 
		 */
		final Object[][] table = new Object[][] {
				{Calendar.SECOND, 1, Calendar.SECOND, secTimeFormat, dayDateFormat, false},
				{Calendar.SECOND, 2, Calendar.SECOND, secTimeFormat, dayDateFormat, false},
				{Calendar.SECOND, 5, Calendar.SECOND, secTimeFormat, dayDateFormat, false},
				{Calendar.SECOND, 10, Calendar.SECOND, secTimeFormat, dayDateFormat, false},
				{Calendar.SECOND, 30, Calendar.SECOND, secTimeFormat, dayDateFormat, false},
				{Calendar.MINUTE, 1, Calendar.MINUTE, minTimeFormat, dayDateFormat, false},
				{Calendar.MINUTE, 2, Calendar.MINUTE, minTimeFormat, dayDateFormat, false},
				{Calendar.MINUTE, 5, Calendar.MINUTE, minTimeFormat, dayDateFormat, false},
				{Calendar.MINUTE, 10, Calendar.MINUTE, minTimeFormat, dayDateFormat, false},
				{Calendar.MINUTE, 30, Calendar.MINUTE, minTimeFormat, dayDateFormat, false},
				{Calendar.HOUR_OF_DAY, 1, Calendar.HOUR_OF_DAY, minTimeFormat, dayDateFormat, false},
				{Calendar.HOUR_OF_DAY, 2, Calendar.HOUR_OF_DAY, minTimeFormat, dayDateFormat, false},
				{Calendar.HOUR_OF_DAY, 4, Calendar.HOUR_OF_DAY, minTimeFormat, dayDateFormat, false},
				{Calendar.HOUR_OF_DAY, 6, Calendar.HOUR_OF_DAY, minTimeFormat, dayDateFormat, false},
				{Calendar.HOUR_OF_DAY, 12, Calendar.HOUR_OF_DAY, minTimeFormat, dayDateFormat, false},
				{Calendar.DATE, -1, Calendar.HOUR_OF_DAY, noTimeFormat, dayDateFormat, true},
				{Calendar.MONTH, -1, Calendar.DATE, noTimeFormat, lMonthDateFormat, true},
				{Calendar.MONTH, -1, Calendar.DATE, noTimeFormat, sMonthDateFormat, true},
				{Calendar.YEAR, -1, Calendar.MONTH, noTimeFormat, yearDateFormat, true},
		};

		// This fixed instant is used only to measure how wide the formatted labels are.
		final Date sampleDate = new Date(978206399757l); 
		final int LABEL_OFFSET_Y = FONT_HEIGHT;
		final int TICK_HEIGHT = FONT_HEIGHT;
		final int MINOR_TICK_HEIGHT = 2;
		final Color TIMELINE_COLOR = Color.black;
		
		int w = getWidth();
		int h = getHeight();

		g.setColor(getBackground());
		g.fillRect(0, h - TIMELINE_HEIGHT, w, TIMELINE_HEIGHT);
		g.setFont(LABEL_FONT);

		g.setColor(TIMELINE_COLOR);
		g.drawLine(0, h - TIMELINE_HEIGHT, w, h - TIMELINE_HEIGHT);

		long majorInterval = 0;
		long minorInterval = 0;
		int  majorField = 0;
		int  minorField = 0;
		int value = 0;
		boolean centeredLabel = false;
		SimpleDateFormat timeFormat = null;
		SimpleDateFormat dateFormat = null;

		int i = 0;
		// The first row whose major interval spans enough pixels wins. If none does, the loop ends
		// with the last row's values, the yearly one.
		for (i = 0; i < table.length; i++) {
			value = (Integer) table[i][VALUE];
			majorField = (Integer) table[i][MAJOR];
			minorField = (Integer) table[i][MINOR];
			// DURATIONS is indexed by Calendar field constants; only fields with a positive
			// duration appear in the table. Value -1 counts as one unit, so HOUR_OF_DAY with 4
			// gives 14400000 ms.
			majorInterval = DURATIONS[majorField] * Math.abs(value);
			minorInterval = DURATIONS[minorField];			
			timeFormat = (SimpleDateFormat) table[i][TFORMAT];
			dateFormat = (SimpleDateFormat) table[i][DFORMAT];
			centeredLabel =  (Boolean) table[i][CENTER];
			// A one-hour major interval on a 1000 px panel showing 10 h gives 100 px.
			int pxInterval = (int) (majorInterval * w / (timeWindowEnd - timeWindowStart));
			
			// Allowing some space for label overleaf 
			int minPxInterval = (int) (1.2 * getFontMetrics(LABEL_FONT).stringWidth(timeFormat.format(sampleDate)))
									+ (int) (1.2 * getFontMetrics(LABEL_FONT).stringWidth(dateFormat.format(sampleDate)));
			if (pxInterval >= minPxInterval) {
				break;
			}
		}
		// The shared formats get the configured zone on every paint, so their labels follow
		// changes to the setting.
		timeFormat.setTimeZone(graphicalDataTab.dataManager.getConfiguredTimeZone());
		dateFormat.setTimeZone(graphicalDataTab.dataManager.getConfiguredTimeZone());
				
		// Starting 2 major ticks before the actual time window.
		// Major tick is always at the time rounded to major/minor tick
		long currentTick = timeWindowStart - (2 * majorInterval);
		Calendar c = SGUtils.getGmtCalendar();
		// Using configured time zone for all the labels
		c.setTimeZone(graphicalDataTab.dataManager.getConfiguredTimeZone());
		do {
			// Adding some extra to eliminate accumulating errors due to rounding
			long nextTickApprox = currentTick + (long) (1.4 * minorInterval);
			c.setTimeInMillis(nextTickApprox);
			c = DateUtils.truncate(c, minorField);
			currentTick = c.getTimeInMillis();	
			double prop = (double) w / (timeWindowEnd - timeWindowStart);
			int tickX = (int) (prop * (currentTick - timeWindowStart));
			
			// With value -1, a tick is major when the minor field is at its minimum, e.g. hour 0
			// starts a day. Otherwise it is major every value-th unit, e.g. hours 0, 6, 12, 18 for
			// value 6.
			if ((value < 0 && c.get(minorField) == c.getMinimum(minorField))
					|| (value > 0 &&
							// Major tick at every 'value'-th occurrence 
							c.get(majorField) % value == 0)){
				Date tickTime = new Date(currentTick);
				String dateLabel = dateFormat.format(tickTime);
				String timeLabel = timeFormat.format(tickTime);
				
				// Centered labels sit in the middle of the major interval after the tick.
				// Otherwise the date ends just left of the tick and the time starts just right of
				// it.
				int dateLabelOffset = !centeredLabel ?
						(int) (-1.1 * g.getFontMetrics().stringWidth(dateLabel)) :
						(int) ((prop * majorInterval - g.getFontMetrics().stringWidth(dateLabel)) / 2);
				int timeLabelOffset = (int) (0.1 * g.getFontMetrics().stringWidth(timeLabel));
						
				g.drawLine(tickX, h - TIMELINE_HEIGHT, 
						tickX, h - TIMELINE_HEIGHT + TICK_HEIGHT);				
				g.drawString(dateLabel,
						tickX + dateLabelOffset, 
						h - TIMELINE_HEIGHT + LABEL_OFFSET_Y);
				g.drawString(timeLabel,
						tickX + timeLabelOffset, 
						h - TIMELINE_HEIGHT + LABEL_OFFSET_Y);
			} else {
				g.drawLine(tickX, h - TIMELINE_HEIGHT, 
						tickX, h - TIMELINE_HEIGHT + MINOR_TICK_HEIGHT);
			}

		} while (currentTick < timeWindowEnd);
	}
	
	private void drawMissingTimingMarks(Graphics g) {
		final Color MISSING_COLOR = new Color(255, 0, 0, 20);
		final Color PRESENT_COLOR = new Color(0, 255, 0, 0);
		final int OFFSET = 0;
		final int HEIGHT = TIMELINE_HEIGHT ;
		Vector<SystemTiming.LiveRange> liveRanges = new Vector<SystemTiming.LiveRange>();
		Vector<Integer> positions = new Vector<Integer>();
		SystemTiming.LiveRange firstLiveRange = null;
		int firstPos = -1;
		for (SystemTiming.LiveRange liveRange : graphicalDataTab.dataManager.getLiveRanges()) {
			// Only the last range starting before the window is kept, to cover the left edge; each
			// range then spans to the next start or to the right edge.
			int pos = (int) Math.round(1d * (liveRange.getStartupGmt().getTime() - timeWindowStart) / (timeWindowEnd - timeWindowStart) * getWidth());
			if (pos < 0) {
				firstPos = pos;
				firstLiveRange = liveRange;
			} else if (pos <= getWidth()) {
				positions.add(pos);
				liveRanges.add(liveRange);
			}
		}
		if (firstLiveRange != null) {
			positions.add(0, firstPos);
			liveRanges.add(0, firstLiveRange);
		}
		positions.add(getWidth());
		for (int i = 0; i < liveRanges.size(); i++) {
			g.setColor(liveRanges.get(i).hasOriginalTimingInfo ? PRESENT_COLOR : MISSING_COLOR);
			g.fillRect(positions.get(i), getHeight() - OFFSET - HEIGHT, positions.get(i + 1) - positions.get(i), HEIGHT);
		}
	}
	
	private void drawBufferedDeadRanges(Graphics g) {
		((Graphics2D)g).setPaint(HATCHED_PATTERN);
		// Values are read as start/end pairs; a trailing odd value is ignored.
		for (int i = 1; i < noDataIntervals.size(); i+=2) {
			long start = noDataIntervals.get(i - 1);
			long end = noDataIntervals.get(i);
			g.fillRect((int) start, 0, (int) (end - start), getHeight());
		}
	}
	
	private void drawSystemStartups(Graphics g) {
		final Color SYSTEM_STARTUP_COLOR = Color.lightGray;	
		g.setColor(SYSTEM_STARTUP_COLOR);
		List<SystemTiming.LiveRange> liveRanges = graphicalDataTab.dataManager.getLiveRanges();
		for (SystemTiming.LiveRange liveRange : liveRanges) {
			int pos = (int) Math.round(1d * (liveRange.getStartupGmt().getTime() - timeWindowStart) / (timeWindowEnd - timeWindowStart) * getWidth());
			g.drawLine(pos, 0, pos, getHeight());
		}
	}
	
	/**
	 * Draws mouse cursor.
	 * @param g the graphics context
	 * @param pos the cursor position
	 */
	private void drawMouseCursor(Graphics g, int pos) {
		final Color MOUSE_CURSOR_COLOR = Color.black;	
		g.setColor(MOUSE_CURSOR_COLOR);
		g.drawLine(pos, 0, pos, getHeight() - TIMELINE_HEIGHT);
	}
	
	/**
	 * Draws the dotted time cursor line.
	 * @param g the graphics
	 * @param time the cursor time
	 */
	private void drawTimeCursor(Graphics g, long time) {
		final Color TIME_CURSOR_COLOR = Color.black;	
		g.setColor(TIME_CURSOR_COLOR);
		// Time to pixel: time 150000 in window 0..600000 on 1000 px gives x = 250.
		int pos = (int) Math.round(1d * (time - timeWindowStart) / (timeWindowEnd - timeWindowStart) * getWidth());
		Graphics2D g2d = (Graphics2D) g;
		BasicStroke stroke = new BasicStroke(2f,	// Line width
				BasicStroke.CAP_SQUARE,	// Cap 
				BasicStroke.JOIN_BEVEL, // Join
				0f,						// Miter limit, unused		
				new float[] {1f, 3f},	// Dash array
				1f);					// Dash phase
		g2d.setStroke(stroke);
		g2d.drawLine(pos, 0, pos, getHeight() - TIMELINE_HEIGHT);
		// The default stroke is restored so the dashed stroke does not affect later drawing.
		g2d.setStroke(new BasicStroke()); // Defaults
	}
	
	/**
	 * Draws a rectangle showing target of the dragging
	 * mouse cursor.
	 * @param g the graphics context
	 * @param startPos the start position
	 * @param currentPos the current position
	 */
	private void drawDraggingRect(Graphics g, int startPos, int currentPos) {
		final Color DRAGGING_CURSOR_COLOR = new Color(128, 128, 128, 128);
		final Color DRAGGING_AREA_COLOR = new Color(192, 192, 192, 128);
		g.setColor(DRAGGING_AREA_COLOR);
		// min and abs let the rectangle be drawn for a drag in either direction.
		g.fillRect(Math.min(startPos, currentPos), 0, 
				Math.abs(currentPos - startPos), getHeight() - TIMELINE_HEIGHT);
		g.setColor(DRAGGING_CURSOR_COLOR);
		g.drawLine(startPos, 0, startPos, getHeight() - TIMELINE_HEIGHT);
		g.drawLine(currentPos, 0, currentPos, getHeight() - TIMELINE_HEIGHT);
	}
	
}
