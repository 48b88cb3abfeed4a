package ch.bruker.jac.servicegui.graphical;

import ch.bruker.jac.logger.LoggedNumericParam;
import ch.bruker.jac.logger.ValueRange;
import ch.bruker.jac.servicegui.DataManager;
import ch.bruker.util.Utils;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.Date;
import java.util.List;
import java.util.Vector;

// renders the data values of a DisplayableDataRow into shapes, using the data provided by the DataManager
public class RenderingMachine {
  private DataManager dataManager;

  public RenderingMachine(DataManager dataManager) {
    this.dataManager = dataManager;
  }

  // obtain list of ranges where paramID has dead times (blackouts) for time window of width w pixels, beginning at start
  // returns list pixelPositions: even entries show start of dead range, odd entries end of dead range
  public List<Integer> getDeadRanges(String paramID, long start, long end, int w) {
    List<Integer> pixels = new Vector<Integer>();
    // calculate the resolution needed for rendering
    // TODO: this sounds suspicious
    boolean highRes = isFullResolution(end - start, w);
    int connectThreshold = getConnectThreshold(highRes);
    // scale of data points needed for this time span
    // obtain data values and other info for rendering one pixel per datapoint
    // obtain area around visible window to connect displayed values to invisible values
    // but restrict length of obtained data to avoid obtaining and rendering too much data
    int overshoot = (int) Math.min(0.09 * (end - start), connectThreshold);
    double reqRes = w / (double) (end - start);
    double[][] valueAndPeaks = (highRes)
        ? dataManager.getAllFullResDataValuesInRange(paramID, new Date(start - overshoot),
                                                     new Date(end + overshoot))
        : dataManager.getAllDataValuesAndPeaksInRange(paramID, new Date(start - overshoot),
                                                      new Date(end + overshoot), reqRes);
    
    if (valueAndPeaks.length == 0) { // no values at all - everything is blacked out!
      pixels.add(Integer.valueOf(-10));
      pixels.add(Integer.valueOf(w+10));
      return pixels;
    }
    pixels.add(Integer.valueOf(-10));
    // Pairs are [start, end] pixels of dead ranges. The first pair runs from left of the window to
    // the first sample.
    pixels.add(Integer.valueOf((int) ((valueAndPeaks[0][3]-start)* w /(end-start))));
    for (int i=1; i<valueAndPeaks.length; ++i) {
      int timeDiff = (int) (valueAndPeaks[i][3]-valueAndPeaks[i-1][3]);
      if (timeDiff >= connectThreshold) { // dead time range
        pixels.add(Integer.valueOf((int)((valueAndPeaks[i-1][3]-start)* w /(end-start))));
        pixels.add(Integer.valueOf((int)((valueAndPeaks[i][3]-start)* w /(end-start))));
      }
    }
    pixels.add(Integer.valueOf((int) ((valueAndPeaks[valueAndPeaks.length-1][3]-start)* w /(end-start))));  
    pixels.add(Integer.valueOf(w+10));
    
    // shorten the list - it should begin and end outside visible window!
    for (int i=1; i<pixels.size(); i+=2) {
      // Pairs lying wholly left of 0 or right of w are removed. Stepping i back by 2 rechecks the
      // pair that moved into this slot.
      if ((pixels.get(i-1)<0 && pixels.get(i)<0)
          || (pixels.get(i-1)>w && pixels.get(i)>w)){
        pixels.remove(i);
        pixels.remove(i-1);
        i-=2;
      }
    }
    return pixels;
  }

  
  // renders the data values of row in the interval from timeWindowStart to timeWindowEnd
  // into shapes for an area of width w and height h in pixels
  public Shape[] renderValues(DisplayableDataRow row, Date timeWindowStart, Date timeWindowEnd, int w, int h) {
    long start = timeWindowStart.getTime();
    long end = timeWindowEnd.getTime();
    double reqRes = w / (double) (end - start);
    
    Shape[] values = (Shape[])null;
    if (row.getType() instanceof LoggedNumericParam) {
      values = renderContinuousSignal(row, start, end, w, h,reqRes);
    } else {
      values = renderDiscreteSignal(row, start, end, w, h, reqRes);
    }
    return values;
  }
  
  // TODO: try out if this threshold is something that should be fixed or could be made configurable
  public static boolean isFullResolution(long time, int w) {
    final double RESOLUTION_THRESHOLD = 0.3;
    // The span is in milliseconds, so this compares seconds per pixel against 0.3. For example,
    // 60000 ms over 400 px is 0.15, so full resolution is used; 600000 ms over 400 px is 1.5, so
    // it is not.
    if (time/(1000.0 * w) < RESOLUTION_THRESHOLD) return true;
    return false;  
  }
  
  private int getConnectThreshold(boolean highRes) {
    // Gap in milliseconds above which two samples are not joined. It is 2000 divided by the
    // resolution of the chosen source, e.g. a resolution of 10 gives 200.
    return (int) (2000.0 / (highRes 
          ? dataManager.getFullResolution() :  dataManager.getCacheResolution()));
  }
  
  private Shape[] renderContinuousSignal(DisplayableDataRow row, long start, long end, int w, int h, double reqRes) {
    Path2D.Float peakPath  = new Path2D.Float();
    Path2D.Float graphPath = new Path2D.Float();
    double totalMin = Double.POSITIVE_INFINITY;
    double totalMax = Double.NEGATIVE_INFINITY;

    // calculate the resolution needed for rendering
    // TODO: this sounds suspicious
    boolean highRes = isFullResolution(end - start, w);
    int connectThreshold = getConnectThreshold(highRes);    
    
    // scale of data points needed for this time span
    // obtain data values and other info for rendering one pixel per datapoint
    // obtain area around visible window to connect displayed values to invisible values
    // but restrict length of obtained data to avoid obtaining and rendering too much data
    int overshoot = (int) Math.min(0.09 * (end - start), connectThreshold);
    double[][] valueAndPeaks = (highRes)
        ? dataManager.getAllFullResDataValuesInRange(row.getType().getID(), new Date(start - overshoot),
                                                     new Date(end + overshoot))
        : dataManager.getAllDataValuesAndPeaksInRange(row.getType().getID(), new Date(start - overshoot),
                                                      new Date(end + overshoot), reqRes);
    if (valueAndPeaks.length == 0) { // no values at all - everything is blacked out!
      return new Shape[]{new Path2D.Float(), new Path2D.Float(), new Path2D.Float()};
    }
    Vector<Point2D.Float> peakBuffer = new Vector<Point2D.Float>(2*w, 20);
    // Columns used here: 0 is the minimum, 1 the drawn value, 2 the maximum and 3 the time in
    // milliseconds.
    double min = valueAndPeaks[0][0]; 
    double max = valueAndPeaks[0][2];
    int lastPixel = -1;
    boolean connect;
    for (int i = 0; i < valueAndPeaks.length; ++i) {
      min = Utils.min(min, valueAndPeaks[i][0]);
      max = Utils.max(max, valueAndPeaks[i][2]);
      // In reduced resolution each column's band also includes the next sample's extremes, so
      // neighbouring bands overlap instead of leaving gaps.
      if (!highRes && i < valueAndPeaks.length - 1) {  // account for discretization
        min = Utils.min(min, valueAndPeaks[i+1][0]);
        max = Utils.max(max, valueAndPeaks[i+1][2]);
      }
      int pixel = (int)((valueAndPeaks[i][3]-start)* w /(end-start));
      // Only samples strictly inside the window feed the auto range; pixel 0 and the overshoot
      // samples are excluded.
      if (pixel > 0 && pixel < w) {
        totalMin = Utils.min(totalMin, valueAndPeaks[i][0]);
        totalMax = Utils.max(totalMax, valueAndPeaks[i][2]);
      }
      connect = false;
      if (i != 0) {
        boolean isToFarApart = (int)(valueAndPeaks[i][3]-valueAndPeaks[i-1][3]) > connectThreshold;
        boolean isSpecialValue = Double.isInfinite(valueAndPeaks[i][1]) || Double.isInfinite(valueAndPeaks[i-1][1])
            || Double.isNaN(valueAndPeaks[i][1]) || Double.isNaN(valueAndPeaks[i-1][1]);
        connect = !( isToFarApart || isSpecialValue);
      }
      // Only the first sample per pixel column is drawn. Extremes of later samples in the same
      // column keep accumulating in min/max and are attributed to the next drawn column.
      if (i == 0 || pixel != lastPixel) { // draw between first and next datapoint
                                            // that corresponds to difference pixels
        if (connect)
          graphPath.lineTo(pixel, (float) valueAndPeaks[i][1]);
        else
          graphPath.moveTo(pixel, (float) valueAndPeaks[i][1]);
        // A break in the line also ends the current peak polygon, so peak areas never bridge gaps
        // or NaN/infinite values.
        if (!connect && ! peakBuffer.isEmpty()) {
          Path2D.Float partPath = Utils.pointListToPath2D(peakBuffer);
          partPath.closePath();
          peakBuffer.clear();
          peakPath.append(partPath, false);
        }
        // Minima are prepended and maxima appended, giving [min_n..min_1, max_1..max_n]. This
        // outline closes into one polygon around the band.
        peakBuffer.add(0, new Point2D.Float(pixel, (float) min));
        peakBuffer.add(new Point2D.Float(pixel, (float) max));
        min = Double.POSITIVE_INFINITY;
        max = Double.NEGATIVE_INFINITY;
        lastPixel = pixel;
      }
    }

    // draw peak area points
    Path2D.Float partPath = Utils.pointListToPath2D(peakBuffer);
    partPath.closePath();
    peakPath.append(partPath.getPathIterator(null), false);

    if(row.isAutoRange()) {
      // widen a flat range slightly so it can be displayed
      double delta = (totalMax == totalMin) ? (totalMax == 0 ? 0.01 : 0.01 * totalMax) : 0.0;
      row.setEffDisplayRange(new ValueRange(totalMin - delta, totalMax + delta)); 
    }
    // ranges may have been changed, adjust if necessary
    ValueRange range = row.getEffDisplayRange();

    // The transforms apply last-to-first: subtract range.min, scale by -h/(max-min), then shift
    // down by h. With min 0, max 10 and h 100, value 10 maps to y 0 and value 0 to y h.
    AffineTransform transform = new AffineTransform();
    transform.translate(0, h);
    transform.scale(1, -h/(range.max - range.min));
    transform.translate(0, -range.min);
    
    // Callers get three shapes: peak area, graph line, and an empty text shape.
    Shape[] toReturn = new Shape[]{ transform.createTransformedShape(peakPath),
        transform.createTransformedShape(graphPath), new Path2D.Float()}; 
    
    if (highRes)  // draw thicker line for high resolutions
      toReturn[1] = new Utils.PointedStroke(new BasicStroke(0), 1.5f).createStrokedShape(toReturn[1]);
    
    return toReturn;
  }

  // discrete values: rendered as boxes with the state and its text as label
  // TODO: get rid of 'magic numbers'!
  private Shape[] renderDiscreteSignal(DisplayableDataRow row,
                                              long start, long end, int w, int h, double reqRes) {
    Path2D.Float textPath  = new Path2D.Float();
    Path2D.Float boxPath = new Path2D.Float();

    // calculate the resolution needed for rendering
    // TODO: this sounds suspicious
    boolean highRes = isFullResolution(end - start, w);
    int connectThreshold = getConnectThreshold(highRes);    
    
    // scale of data points needed for this time span
    // obtain data values and other info for rendering one pixel per datapoint
    // obtain area around visible window to connect displayed values to invisible values
    // but restrict length of obtained data to avoid obtaining and rendering too much data
    int overshoot = (int) Math.max(15.400000000000002 / w * (end - start), connectThreshold);
    overshoot = (int) Math.min(0.09 * (end - start), overshoot);
    double[][] valueAndPeaks = (highRes)
        ? dataManager.getAllFullResDataValuesInRange(row.getType().getID(), new Date(start - overshoot),
                                                     new Date(end + overshoot))
        : dataManager.getAllDataValuesAndPeaksInRange(row.getType().getID(), new Date(start - overshoot),
                                                      new Date(end + overshoot), reqRes);
    if (valueAndPeaks.length == 0) { // no values at all - everything is blacked out!
      return new Shape[]{new Path2D.Float(), new Path2D.Float(), new Path2D.Float()};
    }
    
    int oldState;
    
    Vector<Box> boxes = new Vector<Box>(20, 20);
    Vector<Glitch> glitches = new Vector<Glitch>();
    
    // States are the drawn value truncated to int.
    oldState = (int) valueAndPeaks[0][1];
    
    // handle first displayed value
    int firstPixel = (int)((valueAndPeaks[0][3]-start)* w/(end-start));
    // The first box starts with a vertical edge, as no earlier state is known.
    BoxTransition prevTransition = new BoxTransition(firstPixel, true); // first is broken until connected
    
    // iterate over transitions, skipping the first (always start from oldState)
    for (int i = 1; i < valueAndPeaks.length; ++i) {
      int timeDiff = (int) (valueAndPeaks[i][3]-valueAndPeaks[i-1][3]);
      int posXPixel1 = (int)((valueAndPeaks[i-1][3]-start)* w /(end-start));
      int posXPixel2 = (int)((valueAndPeaks[i][3]-start)* w /(end-start));
      boolean isBreak = timeDiff >= connectThreshold;
      int newState = (int) valueAndPeaks[i][1];
      boolean isTransition = newState != oldState;
      BoxTransition transition;

      // On a gap the current box is closed at the previous sample and a new one starts at this
      // sample, leaving the gap empty.
      if (isBreak) {  // interrupted plot for the value 'oldState' is sufficient
        transition = new BoxTransition(posXPixel1, true); 
        boxes.add(new Box(prevTransition, transition, oldState));
        transition = new BoxTransition(posXPixel2, true); 
        prevTransition = transition;
      } else if (isTransition) {  // a transition has occured - its time must be displayed    
       
        transition = new BoxTransition(posXPixel2, false); 
        boxes.add(new Box(prevTransition, transition, oldState));
        prevTransition = transition;
      }

      if (!highRes) {
        // Glitch marks are drawn only in reduced resolution and never across a gap.
        if (!isBreak && Glitch.isGlitch(valueAndPeaks[i - 1], valueAndPeaks[i])) {
          glitches.add(new Glitch(posXPixel1, posXPixel2, h));
        }
      }
      oldState = newState;
    }
    // handle last segment
    int pixel = (int)((valueAndPeaks[valueAndPeaks.length - 1][3]-start)* w/(end-start));
    BoxTransition lastTransition = new BoxTransition(pixel, true); 
    boxes.add(new Box(prevTransition, lastTransition, oldState));

    for (Box box : boxes) {
      boxPath.append(box.getShape(), false);
      Shape labelShape = box.getLabelShape(row, h);
      if (labelShape != null)
        textPath.append(labelShape, false);
    }
    for (Glitch glitch : glitches) {
      boxPath.append(glitch.getShape(), false);
    }
    
    AffineTransform transform = new AffineTransform();
    // Boxes and glitches are built with y in 0..1 and scaled to h with the axis flipped. The text
    // path is already in pixels and is left untransformed.
    transform.translate(0, h);
    transform.scale(1, -h);
    return new Shape[]{transform.createTransformedShape(boxPath),
        transform.createTransformedShape(boxPath), textPath };
  }
   

  private static class Glitch {
    public final int xPosPixelStart;
    public final int xPosPixelEnd;
    public final int height;
    public Glitch(int xPosPixelStart, int xPosPixelEnd, int height) {
      this.xPosPixelStart = xPosPixelStart;
      this.xPosPixelEnd = xPosPixelEnd;
      this.height = height;
    }
    
    public static boolean isGlitch(double[] p1, double[] p2) {
      // && binds tighter than ||. True when the state changed and column 2 of p2 exceeds 1, or the
      // state is unchanged and it exceeds 0.
      if (p1[1] != p2[1] && p2[2] > 1 || p1[1] == p2[1] && p2[2] > 0) {
        return true;
      }
      return false;
    }
    
    public Shape getShape() {
      Path2D.Float path = new Path2D.Float();
      int xMid = (xPosPixelStart + xPosPixelEnd) / 2;
      // The mark is at most h/15 wide on each side and fits within the interval: h 150 with a 40
      // px interval gives min(10, 20) = 10.
      int halfwidth = Math.min(height / 15, (xPosPixelEnd - xPosPixelStart) / 2);
      int start = xMid - halfwidth;
      int end = xMid + halfwidth;
      path.moveTo(start, (float) 0.2);
      path.lineTo(end  , (float) 0.48);
      path.moveTo(start, (float) 0.52);
      path.lineTo(end  , (float) 0.48);
      path.moveTo(start, (float) 0.52);
      path.lineTo(end  , (float) 0.8);
      return path;
    }
  }
  
  private static class BoxTransition {
    public final boolean isBreak;
    public final int xPosPixel;
    public BoxTransition(int xPosPixel, boolean isBreak) {
      this.xPosPixel =  xPosPixel;
      this.isBreak = isBreak;
    }
  }
  
  /**
   * Represents the box for one discrete interval
   */
  private static class Box {
    public static final int MAX_SLOPE = 14;
    public static final int MIN_BODY = 6;
    private final BoxTransition start;
    private final BoxTransition end;
    private final int state;
    
    public Box(BoxTransition start, BoxTransition end, int state) {
      this.start = start;
      this.end = end;
      this.state = state;
    }

    public int getLength() {
      return end.xPosPixel - start.xPosPixel;
    }

    public int getSlopeLength() {
      // Half the length beyond the minimum body, clamped to 0..14. Length 20 gives 7, length 40
      // gives 14, and length 5 gives 0.
      return Math.min(MAX_SLOPE, Math.max(0, (int)(0.5 * (getLength()-MIN_BODY))));
    }
    
    public Shape getShape() {
      Path2D.Float path = new Path2D.Float();
      int s = getSlopeLength();
      // Break ends are vertical edges. Transition ends come to a point at mid height, so adjacent
      // boxes meet in a crossing shape.
      if (start.isBreak) {
        path.moveTo(start.xPosPixel, (float) 0);
        path.lineTo(start.xPosPixel, (float) 1);
      } else {
        path.moveTo(start.xPosPixel + s, (float) 0);
        path.lineTo(start.xPosPixel, (float) 0.5);
        path.lineTo(start.xPosPixel + s, (float) 1);
      }
      if (end.isBreak) {
        path.lineTo(end.xPosPixel, (float) 1);
        path.lineTo(end.xPosPixel, (float) 0);
      } else {
        path.lineTo(end.xPosPixel - s, (float) 1);
        path.lineTo(end.xPosPixel, (float) 0.5);
        path.lineTo(end.xPosPixel - s, (float) 0);
      }
      path.closePath();
      return path;
    }
    
    public Shape getLabelShape(DisplayableDataRow row, int h) {
      Font font = new Font(Font.MONOSPACED, Font.PLAIN, 14); // TODO: add fallback if no monospaced font
      int labelBegin = start.xPosPixel + getSlopeLength();
      int labelEnd = end.xPosPixel - getSlopeLength();
      int labelMaxLength = labelEnd - labelBegin;
      String text = row.valueToString(state);
      FontRenderContext frc = Toolkit.getDefaultToolkit().getFontMetrics(font).getFontRenderContext();
      Shape shortLabel = new TextLayout(state + "", font, frc).getOutline(null);
      Shape longLabel = new TextLayout(state + ": " + text, font, frc).getOutline(null);
      // The label "state: text" is used if it fits between the slopes, otherwise only the state
      // number. If neither fits, null is returned and the caller skips the label.
      if (labelMaxLength >= shortLabel.getBounds().width) {
        Shape labelShape = (labelMaxLength >= longLabel.getBounds().width)? longLabel : shortLabel;
        // this affine transformation places and centers the text
        double xTranslation = labelBegin + (labelMaxLength - labelShape.getBounds().width) / 2;
        // The outline's baseline is at y 0, so this offset centres the glyph height vertically
        // within h.
        double yTranslation = (h + labelShape.getBounds().height) / 2.0;
        AffineTransform transform = new AffineTransform();
        transform.translate(xTranslation, yTranslation);
        return transform.createTransformedShape(labelShape);
      } else { // no space for label
        return null;
      }
    }
  }
}
