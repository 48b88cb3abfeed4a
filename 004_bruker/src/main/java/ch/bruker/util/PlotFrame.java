/*
 * A dialog that builds a GRAL XY plot in steps. add() collects points into a pending table. draw()
 * adds that table as one series, styled by the public marker, stroke and fill fields as they are
 * at that moment, and starts a new table. The returned table is the handle erase() needs. label()
 * adds single-point text series. finish() pads the axes, puts a fresh panel for the current plot
 * into the dialog and shows it. clear() swaps in an empty plot that keeps the title and axis
 * labels.
 */
package ch.bruker.util;

import ch.bruker.jac.servicegui.SGUtils;

import de.erichseifert.gral.data.DataSource;
import de.erichseifert.gral.data.DataTable;
import de.erichseifert.gral.graphics.Insets2D;
import de.erichseifert.gral.plots.XYPlot;
import de.erichseifert.gral.plots.areas.AreaRenderer;
import de.erichseifert.gral.plots.areas.DefaultAreaRenderer2D;
import de.erichseifert.gral.plots.axes.Axis;
import de.erichseifert.gral.plots.axes.AxisRenderer;
import de.erichseifert.gral.plots.lines.DefaultLineRenderer2D;
import de.erichseifert.gral.plots.lines.LineRenderer;
import de.erichseifert.gral.plots.points.DefaultPointRenderer2D;
import de.erichseifert.gral.plots.points.LabelPointRenderer;
import de.erichseifert.gral.plots.points.PointRenderer;
import de.erichseifert.gral.ui.DrawablePanel;
import de.erichseifert.gral.ui.InteractivePanel;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.geom.Ellipse2D;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Random;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class PlotFrame extends JDialog {
	private final JPanel contentPane;
	/**
	 * Replaced by clear(); a panel built by an earlier finish() still draws the old plot.
	 */
	private XYPlot plot;
	/**
	 * The pending series: add() writes to it, and draw() hands it to the plot.
	 */
	private DataTable data;
	/**
	 * Marker radius; 0 or less means no markers. A value of 5 gives a circle 10 units wide,
	 * centered on the point.
	 */
	public int markerSize=0;
	public Color markerColor=Color.BLACK;
	public int strokeWidth=2;
	public Color strokeColor=Color.BLACK;
	/**
	 * Only read by draw(), so it affects just the series drawn while it is true.
	 */
	public boolean fill=false;
	/**
	 * Translucent yellow-orange, alpha 0.4.
	 */
	public Color fillColor=new Color(1f, 0.8f, 0.1f, 0.4f);

	/**
	 * Demo: queues plot steps on the AWT event thread with two-second pauses. It draws a filled
	 * line and a point cloud, then erases the cloud and adds a line, then clears, then draws a
	 * four-point polyline.
	 */
	public static void main(String[] args) throws InterruptedException {
		final PlotFrame xy = new PlotFrame(null, "Test plot", "asdf", "qwer");
		// A one-element array lets one Runnable store the cloud's series for a later Runnable to
		// erase.
		final DataSource[] wolke=new DataTable[1];
		
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					Random r = new Random();
					for (int i = 10; i >= 0; i--) {
						xy.add(r.nextDouble(),r.nextDouble()*23);
					}
					// Fill is switched on just for this draw, so the following cloud series has no
					// area.
					xy.fill = true;
					xy.draw();
					xy.fill = false;

					for (int i = 200; i >= 0; i--) {
						xy.add(r.nextGaussian() / 2 + 0.5, r.nextGaussian() + 1);
					}
					xy.strokeWidth=0;
					xy.markerSize=5;
					xy.markerColor=new Color(136,228,0,107);
					wolke[0] = xy.draw();
					xy.finish(true);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		Thread.sleep(2000);
		System.out.println("ändern!");
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				// Only the cloud is removed; the first series stays. The style fields keep their
				// last values, so this line also gets green markers.
				xy.erase(wolke[0]);
				xy.setTitle("müesli");
				xy.strokeWidth=5;
				xy.add(0,0);
				xy.add(3,10);
				xy.draw();
				xy.finish(true);
			}
		});
		
		Thread.sleep(2000);
		System.out.println("löschen!");
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				xy.clear();
			}
		});
		
		Thread.sleep(2000);
		System.out.println("Neu!");
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				xy.clear();
				xy.setTitle("Vier Punkte, drei Kanten");
				xy.strokeWidth=3;
				xy.markerColor=Color.CYAN;
				xy.add(1,1);
				xy.add(2,1);
				xy.add(2,2);
				xy.add(1,2);
				xy.draw();
				xy.finish(true);
			}
		});
	}
	
	private Component parent;

	public PlotFrame(Frame owner, String title, String xLabel, String yLabel) {
		super(owner);
		// The dialog is hidden, not disposed, so a later finish() can show it again.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
		setBounds(100, 100, 672, 567);
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		contentPane.setLayout(new BorderLayout(0, 0));
		setContentPane(contentPane);
		
		setTitle(title);
		setIconImages(SGUtils.PROGRAM_ICONS);
		
		plot = new XYPlot();
		plot.getAxisRenderer(XYPlot.AXIS_X).getLabel().setText(xLabel);
		plot.getAxisRenderer(XYPlot.AXIS_Y).getLabel().setText(yLabel);
		plot.getTitle().setText(title);
		// Two Double columns, x then y.
		data = new DataTable(Double.class, Double.class);
	}
	
	public DataSource draw() {
		plot.add(data);
		PointRenderer points = new DefaultPointRenderer2D();
		if(markerSize>0) {
			// The ellipse's box runs from -markerSize to +markerSize, centering the circle on the
			// data point.
			points.setShape(new Ellipse2D.Float(-markerSize,-markerSize,markerSize*2,markerSize*2));
			points.setColor(markerColor);
		} else {
			points.setShape(null);
		}
		plot.setPointRenderers(data, points);
		
		LineRenderer lines = new DefaultLineRenderer2D();
		lines.setStroke(new BasicStroke(strokeWidth));
		lines.setColor(strokeColor);
		plot.setLineRenderers(data, lines);
		
		if(fill) {
			AreaRenderer areas = new DefaultAreaRenderer2D();
			areas.setColor(fillColor);
			plot.setAreaRenderers(data, areas);
		}
		
		DataTable ret = data;
		// A fresh table makes later add() calls start a new series instead of growing the drawn
		// one.
		data = new DataTable(Double.class, Double.class);
		
		return ret;
	}
	
	public void label(double x, double y, final String label, double alignment) {
		// This local table shadows the field, so the label's point never joins the pending series.
		DataTable data = new DataTable(Double.class, Double.class);
		data.add(x, y);
		plot.add(data);
		LabelPointRenderer labelPointRenderer = new LabelPointRenderer();
		labelPointRenderer.setAlignmentX(alignment);
		// The format ignores the value and always writes the fixed label text; parsing is
		// unsupported and returns null.
		labelPointRenderer.setFormat(new Format() {
			@Override
			public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
				return toAppendTo.append(label);
			}
			@Override
			public Object parseObject(String source, ParsePosition pos) {
				return null;
			}
		});
		plot.setPointRenderers(data, labelPointRenderer);
	}
	
	public void finish(boolean interactive) {
		// Default margins are applied only while the insets are all zero. setMargins(0, 0, 0, 0)
		// is therefore replaced by 20/60/60/60.
		if(plot.getInsets().equals(new Insets2D.Double(0.0))) {
			plot.setInsets(new Insets2D.Double(20.0, 60.0, 60.0, 60.0));
		}
		
		Axis x = plot.getAxis(XYPlot.AXIS_X);
		Axis y = plot.getAxis(XYPlot.AXIS_Y);
		// Make the axes a bit bigger than our points
		addPadding(x, 5);
		addPadding(y, 5);
		
		// An InteractivePanel adds mouse zooming and panning; a plain DrawablePanel only renders.
		DrawablePanel drawablePanel = interactive ? new InteractivePanel(plot) : new DrawablePanel(plot);
		// Removing the old panel keeps repeated finish() calls from stacking panels. revalidate
		// and repaint make the visible dialog show the swap.
		this.contentPane.removeAll();
		this.contentPane.add(drawablePanel);
		this.contentPane.revalidate();
		this.contentPane.repaint();
		
		// With a null parent the dialog is centered on the screen.
		setLocationRelativeTo(parent);
		setVisible(true);
	}
	
	public void setMargins(int top, int left, int bottom, int right) {
		plot.setInsets(new Insets2D.Double(top, left, bottom, right));
	}
	
	private void addPadding(Axis axis, int percent) {
		// Pads both ends by a share of the span. For example, a range of 0 to 20 at 5% gives
		// padding 1, so the axis becomes -1 to 21.
		double padding = (float)(axis.getRange()*percent/100.0);
		axis.setRange(axis.getMin().doubleValue()-padding, axis.getMax().doubleValue()+padding);
	}
	
	public void erase(DataSource data) {
		// Takes a table returned by draw() or its series off the current plot.
		plot.remove(data);
	}
	
	public void add(double x, double y) {
		// Points are not shown until draw() and then finish() run.
		data.add(x, y);
	}
	
	@Override
	public void setTitle(String title) {
		super.setTitle(title);
		// The constructor calls setTitle before it creates plot, so plot can still be null here.
		if(plot!=null)
			plot.getTitle().setText(title);
	}
	
	public void clear() {
		// Title and labels are read before the plot is replaced so they carry over. Series,
		// labels, renderers and margins are dropped.
		String xLabel = plot.getAxisRenderer(XYPlot.AXIS_X).getLabel().getText();
		String yLabel = plot.getAxisRenderer(XYPlot.AXIS_Y).getLabel().getText();
		String title = plot.getTitle().getText();
		
		plot = new XYPlot();
		plot.getAxisRenderer(XYPlot.AXIS_X).getLabel().setText(xLabel);
		plot.getAxisRenderer(XYPlot.AXIS_Y).getLabel().setText(yLabel);
		plot.getTitle().setText(title);
		data = new DataTable(Double.class, Double.class);
	}
	
	public void setParent(Component parent) {
		// Positions the dialog now and keeps the parent so finish() can position it again.
		setLocationRelativeTo(parent);
		this.parent = parent;
	}
	
	public AxisRenderer getAxisRenderer(String axis) {
		// Returns the renderer of the current plot; after clear() a renderer obtained earlier
		// belongs to the discarded plot.
		return plot.getAxisRenderer(axis);
	}
}
