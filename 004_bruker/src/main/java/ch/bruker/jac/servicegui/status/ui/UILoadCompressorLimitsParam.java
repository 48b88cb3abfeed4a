/*
 * Shows a compressor-limits parameter as a grid row with a label, a "Show limit" button and an
 * optional "Load new limits" button. Showing the limits reads the model, current flow, current
 * temperature and optional shift values from the connection. It then pulls the parameter's XML
 * bytes, checks their size and MD5 checksum, unmarshals them with JAXB and picks the limit polygon
 * for the model into the flows/temps arrays. Finally it plots that polygon, an optional shifted
 * polygon and the current operating point in one PlotFrame that is reused across clicks. Loading
 * writes the raw bytes of a chosen file to the parameter.
 */
package ch.bruker.jac.servicegui.status.ui;

import ch.bruker.compr.xml.CompressorLimits;
import ch.bruker.compr.xml.CompressorLimitsXml;
import ch.bruker.jac.servicegui.AppState;
import ch.bruker.jac.servicegui.api.JacCommon;
import ch.bruker.jac.servicegui.api.JacControl;
import ch.bruker.jac.servicegui.data.io.Source;
import ch.bruker.util.BFileUtil;
import ch.bruker.util.BUtil;
import ch.bruker.util.PlotFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.StringReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

public class UILoadCompressorLimitsParam extends UIParam {

	/**
	 * Parallel arrays of polygon vertices (flow and temperature at the same index), filled by
	 * generateArrays just before each plot.
	 */
	private float[] flows;
	private float[] temps;

	/**
	 * Created on the first show and then cleared and retitled on later shows, so one window is
	 * reused.
	 */
	private PlotFrame plot = null;

	private final JLabel labelComponent;
	private final JButton showButton;
	private final JButton loadButton;
	/**
	 * Order must match the ID enum, because showLimits maps the i-th returned property to
	 * ID.values()[i].
	 */
	private String[] ids;
	private boolean showShiftedCurve;

	/**
	 * Declaration order is the index order of ids; reordering either one breaks the mapping in
	 * showLimits.
	 */
	enum ID {

		MODEL, FLOW, TEMP, FLOW_LOW, FLOW_HIGH, TEMP_LOW, TEMP_HIGH

	}

	public UILoadCompressorLimitsParam(String parId, String modelParamId, String flowParamId, String tempParamId) {

		// Passing null shift ids with showShiftedCurve false draws only the approved polygon and
		// never reads the shift values.
		this(parId, modelParamId, flowParamId, tempParamId, null, null, null, null, false, true);
	}

	public UILoadCompressorLimitsParam(String parId, String modelParamId, String flowParamId, String tempParamId, boolean showLoadButton) {
		this(parId, modelParamId, flowParamId, tempParamId, null, null, null, null, false, showLoadButton);
	}

	public UILoadCompressorLimitsParam(String parId, String modelParamId, String flowParamId, String tempParamId,
			String flowLowShiftId, String flowHighShiftId, String tmepLowShiftId, String tmepHighShiftId, boolean showShiftedCurve,
			boolean showLoadButton) {
		super(parId, Controls.PRESENT);

		ids = new String[] { modelParamId, flowParamId, tempParamId, flowLowShiftId, flowHighShiftId, tmepLowShiftId, tmepHighShiftId };
		this.showShiftedCurve = showShiftedCurve;

		// The show button is always created. The load button may be null, so bind checks it before
		// adding a listener.
		showButton = new UIField.BoundedButton("Show limit");
		if (showLoadButton) {
			loadButton = new UIField.BoundedButton("Load new limits");
		} else {
			loadButton = null;
		}

		labelComponent = new JLabel();
	}

	@Override
	protected void populateComponents(boolean hasControls) {
		// Only records the flag, because the components are already built in the constructor.
		this.hasControls = hasControls;
	}

	@Override
	public void bind(Source source, AppState appState) {
		super.bind(source, appState);

		if (loadButton != null) {
			loadButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ae) {
					// uploadFile runs on the listener thread with a modal chooser, and both
					// buttons are re-enabled when it returns, whether or not a file was chosen.
					loadButton.setEnabled(false);
					showButton.setEnabled(false);
					uploadFile();
					loadButton.setEnabled(true);
					showButton.setEnabled(true);
				}
			});
		}

		showButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				showLimits();
			}
		});
	}

	@Override
	Component[] getLabelComponents() {
		return new Component[] { labelComponent };
	}

	@Override
	Component[] getValueComponents() {
		return new Component[] { showButton };
	}

	@Override
	Component[] getControlComponents() {
		return new Component[] { showButton, loadButton };
	}

	@Override
	void updateValue() {

	}

	@Override
	void updateLabel() {
		labelComponent.setText(par.getName());
	}

	/**
	 * Synchronized on this object, so a show and an upload of the same row never run at the same
	 * time.
	 */
	private synchronized void showLimits() {

		HashMap<ID, JacCommon.JacValueType> pars = new HashMap<>();
		try {
			// i advances for every returned entry, including null ones, so indexes stay aligned
			// with ID. A null entry leaves its key absent, and a later pars.get(...) call on that
			// key then fails with a NullPointerException that reaches a catch block below.
			int i = 0;
			for (JacControl.JacPropertyExt prop : source.api.getConnection().getParameters(ids)) {
				if (prop != null) {
					pars.put(ID.values()[i], prop.value);
				}
				i++;
			}
		} catch (JacControl.JacParamNotAvailable e) {
			e.printStackTrace();
			return;
		}

		// A null pull ends the method silently.
		JacControl.JacPropertyExt xmlParam = par.pull();

		if (xmlParam != null) {
			byte[] arr = xmlParam.value.ByteArrayVal();
			try {

				// Any array of more than 1,000,000 bytes is rejected before it is decoded or
				// hashed.
				if (arr.length > 1e6) {
					JOptionPane.showMessageDialog(getOwningWindow(), "Xml lenght above 1e6!", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}

				String xmlString = new String(arr, "UTF-8");

				// The checksum is verified on the raw text before unmarshalling. A missing
				// Checksum element makes substring throw, and the outer catch then reports "Xml
				// parse error!".
				if (!checkChecksum(xmlString)) {
					JOptionPane.showMessageDialog(getOwningWindow(), "Xml checksum error!", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}

				StringReader reader = new StringReader(xmlString);

				JAXBContext jaxbContext = JAXBContext.newInstance(CompressorLimitsXml.class);

				Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();
				// parse without DTDs and external entities
				XMLInputFactory xmlInputFactory = XMLInputFactory.newInstance();
				xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
				XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(reader);
				CompressorLimitsXml compressorLimits = (CompressorLimitsXml) unmarshaller.unmarshal(xmlReader);

				// The model value selects which limit block of the XML is plotted.
				int model = pars.get(ID.MODEL).Int32Val();
				if (!generateArrays(compressorLimits, model)) {
					JOptionPane.showMessageDialog(getOwningWindow(), "Compressor type not found in xml!", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}

				float actFlow = pars.get(ID.FLOW).FloatVal();
				float actTemp = pars.get(ID.TEMP).FloatVal();

				String date = Integer.toString(compressorLimits.getDate());
				try {

					String title = "Approved range, xml date: " + date;
					if (showShiftedCurve) {
						title = "Approved (inner) and operative (outer) range, xml date: " + date;
					}

					if (plot == null) {
						plot = new PlotFrame((Frame) getOwningWindow(), title, "Flow [lpm]", "Temp [K]");
					} else {
						plot.setTitle(title);
						plot.clear();
					}
					plot.setParent(getOwningWindow());

					plot.strokeWidth = 2;
					plot.strokeColor = Color.BLACK;
					plot.markerSize = 5;
					plot.markerColor = Color.BLACK;

					// The first vertex is added again after the loop so that the outline is drawn
					// closed.
					for (int i = 0; i < flows.length; i++) {
						plot.add(flows[i], temps[i]);
					}
					// closing point
					plot.add(flows[0], temps[0]);
					plot.fill = true;
					plot.fillColor = new Color(255, 255, 153);

					plot.draw();

					// Each edge is moved sideways along its normal (-dy, dx). The offset is
					// flowHigh or flowLow on the flow axis, or tempHigh or tempLow on the
					// temperature axis, chosen by the sign of each normal component. Each shifted
					// vertex is then the intersection of two neighbouring shifted edges.
					if (showShiftedCurve) {

						float[] flowsShifted = new float[flows.length];
						float[] tempsShifted = new float[flows.length];

						try {
							float flowLow = pars.get(ID.FLOW_LOW).FloatVal();
							float flowHigh = pars.get(ID.FLOW_HIGH).FloatVal();
							float tempLow = pars.get(ID.TEMP_LOW).FloatVal();
							float tempHigh = pars.get(ID.TEMP_HIGH).FloatVal();

							Point2D.Float[] newPoints = new Point2D.Float[flows.length];
							Point2D.Float[] newDirs = new Point2D.Float[flows.length];

							for (int i = 0; i < flows.length; i++) {
								int ip = (i + 1) % flows.length;

								float dx = flows[ip] - flows[i];
								float dy = temps[ip] - temps[i];

								// Edge (0,0)->(10,0) with tempHigh 5: sigY is 1 and sigX is 0, so
								// the y shift wins and the offset line passes through (0,5).
								float sigX = Math.signum(-dy);
								float sigY = Math.signum(dx);

								float sigHx = sigX * (sigX > 0 ? flowHigh : flowLow);
								float sigHy = sigY * (sigY > 0 ? tempHigh : tempLow);

								// Moves the point along the single axis whose shift projects
								// further onto the edge normal, weighted by the edge length. The
								// point still lies on the offset line.
								boolean useHx = Math.abs(-dy * sigHx) > Math.abs(dx * sigHy);

								newPoints[i] = new Point2D.Float();
								if (useHx) {
									newPoints[i].setLocation(flows[i] + sigHx, temps[i]);
								} else {
									newPoints[i].setLocation(flows[i], temps[i] + sigHy);
								}

								newDirs[i] = new Point2D.Float();
								newDirs[i].setLocation(dx, dy);
							}

							for (int i = 0; i < newPoints.length; i++) {
								int im = (i + newPoints.length - 1) % newPoints.length;

								// Writes each shifted edge as the line a*x + b*y + c = 0, with (a,
								// b) = (dy, -dx) passing through newPoints. Vertex i is the
								// meeting point of edge i and the previous edge im.
								double a1 = newDirs[i].getY();
								double b1 = -newDirs[i].getX();
								double c1 = newPoints[i].getY() * newDirs[i].getX() - newPoints[i].getX() * newDirs[i].getY();

								double a2 = newDirs[im].getY();
								double b2 = -newDirs[im].getX();
								double c2 = newPoints[im].getY() * newDirs[im].getX() - newPoints[im].getX() * newDirs[im].getY();

								// Cramer's rule
								double det = a1 * b2 - a2 * b1;
								// A zero determinant means the neighbouring edges are parallel,
								// which includes collinear vertices and zero-length edges. The
								// intersection is then undefined.
								if (det == 0) {
									throw new ArithmeticException("Parallel adjacent edges");
								}
								flowsShifted[i] = (float) ((1 / det) * (b1 * c2 - b2 * c1));
								tempsShifted[i] = (float) ((1 / det) * (a2 * c1 - a1 * c2));
							}

						} catch (Exception ex) {
							JOptionPane.showMessageDialog(getOwningWindow(), "Operative range could not be calculated!", "Error", JOptionPane.ERROR_MESSAGE);
							flowsShifted = flows;
							tempsShifted = temps;
						}

						// The second outline is drawn unfilled with smaller red markers, so it is
						// set apart from the filled approved area.
						plot.strokeWidth = 2;
						plot.strokeColor = Color.BLACK;
						plot.markerSize = 4;
						plot.markerColor = Color.RED;
						plot.fill = false;

						for (int i = 0; i < flowsShifted.length; i++) {
							plot.add(flowsShifted[i], tempsShifted[i]);
						}
						// closing point
						plot.add(flowsShifted[0], tempsShifted[0]);

						plot.draw();
					}

					// The operating point is added only when both the flow and the temperature are
					// real numbers. draw and finish still run when it is skipped, so the limit
					// curves stay visible.
					plot.markerSize = 8;
					plot.markerColor = Color.BLUE;

					if (BUtil.isUnReal(actFlow)) {
						JOptionPane.showMessageDialog(getOwningWindow(), "Current flow is missing!", "Error", JOptionPane.ERROR_MESSAGE);
					} else if (BUtil.isUnReal(actTemp)) {
						JOptionPane.showMessageDialog(getOwningWindow(), "Current temp is missing!", "Error", JOptionPane.ERROR_MESSAGE);
					} else {
						plot.add(actFlow, actTemp);
					}

					plot.draw();

					plot.finish(true);
				} catch (Exception e) {
					e.printStackTrace();
					JOptionPane.showMessageDialog(getOwningWindow(), "Plot exception!", "Error", JOptionPane.ERROR_MESSAGE);
					return;
				}

			} catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(getOwningWindow(), "Xml parse error!", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
		}
	}

	/**
	 * The first limit block whose compressor map contains the model id wins, and only its
	 * getLimit1 curve is used. Returning false leaves flows and temps as they were.
	 */
	private boolean generateArrays(CompressorLimitsXml compressorLimits, int compressorId) {

		boolean found = false;
		for (CompressorLimits limit : compressorLimits.getLimits()) {
			Map<Integer, String> compressorIdMap = limit.getCompressorsAsMap();

			if (compressorIdMap.containsKey(compressorId)) {
				found = true;
				flows = limit.getLimit1().getLimitFlowArray();
				temps = limit.getLimit1().getLimitTempArray();
				break;
			}
		}
		return found;


	}

	private boolean checkChecksum(String xml) throws NoSuchAlgorithmException {
		String calculatedChecksum = getXmlChecksum(xml);

		// The offset 10 is the length of "<Checksum>". The stored value is the text between the
		// first opening tag and the first closing tag.
		int indexOfChecksum = xml.indexOf("<Checksum>") + 10;
		int indexOfChecksumEnd = xml.indexOf("</Checksum>", 0);
		String xmlChecksum = xml.substring(indexOfChecksum, indexOfChecksumEnd);

		return calculatedChecksum.equals(xmlChecksum);
	}

	/**
	 * Computes an uppercase hex MD5 over a reduced form of the XML. First the Checksum element is
	 * removed; the regex dot stops at line breaks, so this works only when the element sits on one
	 * line. Then only the tags and the text of leaf elements are kept. For example, "<a>
	 * <b>5</b>\n</a>" reduces to "<a><b>5</b></a>". The bytes are taken in the platform default
	 * charset.
	 */
	private String getXmlChecksum(String xml) throws NoSuchAlgorithmException {

		boolean ignore = true;
		boolean endtag = false;

		String xmlNoChecksum = xml.replaceAll("<Checksum>.*<.Checksum>", "");

		StringBuffer buf = new StringBuffer();

		// keep tags and leaf values, drop whitespace and text between tags
		for (int i = 0; i < xmlNoChecksum.length(); i++) {
			char c = xmlNoChecksum.charAt(i);

			if (c == '>') {
				buf.append(c);
				int nextStart = xmlNoChecksum.indexOf('<', i);
				// After a '>', the text that follows is kept only if the next '<' opens a closing
				// tag and the tag that just ended was not itself a closing tag. That text is a
				// leaf value.
				if ((nextStart < 0) || (xmlNoChecksum.charAt(nextStart + 1) != '/') || endtag) {
					ignore = true;
				}
			} else if (!ignore) {
				buf.append(c);
				if ((c == '/') && (xmlNoChecksum.charAt(i - 1) == '<')) {
					endtag = true;
				}
			} else if (ignore && (c == '<')) {
				buf.append(c);
				ignore = false;
				endtag = false;
			}
		}

		MessageDigest messageDigest = MessageDigest.getInstance("MD5");
		messageDigest.update(buf.toString().getBytes());
		byte[] hash = messageDigest.digest();
		String md5Hash = DatatypeConverter.printHexBinary(hash).toUpperCase();

		return md5Hash;
	}

	/**
	 * Reads the whole chosen .xml file and writes its bytes to the parameter as they are, with no
	 * checksum or size check. On a read error only the stack trace is printed, and the parameter
	 * is unchanged.
	 */
	private synchronized void uploadFile() {

		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		FileNameExtensionFilter xmlfilter = new FileNameExtensionFilter("xml files (*.xml)", "xml");
		fileChooser.addChoosableFileFilter(xmlfilter);
		fileChooser.setAcceptAllFileFilterUsed(false);
		fileChooser.setDialogTitle("Please chose the limits file to load");
		int returnVal = fileChooser.showOpenDialog(loadButton);

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File f = fileChooser.getSelectedFile();
			byte[] bytes = null;
			try {
				bytes = BFileUtil.readFile(f);
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			par.setValue(bytes);
		}

	}

	@Override
	public String format(JacControl.JacPropertyExt prop) {
		return "";
	}

	@Override
	public String formatDefaultValue(JacControl.JacPropertyExt prop) {
		return null;
	}

	@Override
	protected int getLongestTextWidth() {
		return 0;
	}

	@Override
	public GridBagConstraints[] getComponentGBCs(int gridy) {
		return new GridBagConstraints[] {// Label
				new GridBagConstraints(0, gridy, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 5, 3,
						5), 0, 0),
				// Value
				new GridBagConstraints(1, gridy, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 5, 3,
						5), 0, 0),
				// Button
				new GridBagConstraints(2, gridy, 1, 1, 1.0, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 5, 3,
						5), 0, 0) };
	}

}
