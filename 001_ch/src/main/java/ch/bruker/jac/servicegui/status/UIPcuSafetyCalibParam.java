package ch.bruker.jac.servicegui.status;

import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.server.corba.ifc.jac.JacControl;
import ch.bruker.jac.server.corba.ifc.jac.JacControlPackage.JacPropertyExt;
import ch.bruker.jac.server.corba.ifc.jac.JacParamNotAvailable;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacProperty;
import ch.bruker.jac.server.corba.ifc.jacCommon.JacValueType;
import ch.bruker.jac.servicegui.DataManager;

import de.lorneno.nmr.sc.bsms.BsmsControl;
import de.lorneno.nmr.sc.bsms.BsmsControlPackage.BsmsPropertyExt;
import de.lorneno.nmr.sc.bsms.BsmsParamNotAvailable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

/**
 * This class implements a parameter with a calibrate button that reads
 * the VTC safety temperature from the BSMS and writes it to the PCU
 * heater safety temperature parameter.<br>
 * 
 */
public class UIPcuSafetyCalibParam extends UINumericParam {

	private static final String PCU_HEATER_SAFETY_TEMP_CAL_PARAM = "PCU_HEATER_SAFETY_TEMP_CAL";
	private static final String BSMS_DEF_VTC_SAFETY_TEMPERATURE  = "VTC_SAFE_TEMP_CRP";
	/** The BSMS hosts, tried in turn; the system property bsms.hosts (comma separated) names others. */
	private static final String HOST_NAMES[] = System.getProperty("bsms.hosts", "203.0.113.20,203.0.113.21").split(",");
	private static final String CORBA_SERVER_NAME = "BsmsControlServer";
	private static final int CORBA_SERVER_PORT = 5500;

	/**
	 * Stands in for the value column, so the inherited text field is built but never shown.
	 */
	private static final JLabel EMPTY_LABEL = new JLabel();

	/** Button to calibrate this safety */
	private final JButton calibrateButton = new BoundedButton("Calibrate");

	/** Could be one of HOST_NAMES */
	BsmsControlConnection bsmsControlConnection;

	/** null if not connected to BSMS */
	BsmsControl            bsmsControl = null;

	/**
	 * Constructor
	 * @param dataManager The DataManager that has configured us
	 */
	public UIPcuSafetyCalibParam(final DataManager dataManager, final JacPublicDefinitions.UserLevel userLevel) {
		super(PCU_HEATER_SAFETY_TEMP_CAL_PARAM, dataManager, userLevel);
		calibrateButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				// Disabled while calibrate() runs so a second click cannot start another
				// calibration.
				calibrateButton.setEnabled(false);
				calibrate();
				calibrateButton.setEnabled(true);
			}
		});
	}

	/**
	 * Performs the actual calibration. 
	 */
	private synchronized void calibrate() {
		double bsmsSafetyTemperature = 0.0;
		try {
			bsmsSafetyTemperature = getBsmsSafetyTemperature();
		} catch (Exception e) {
			String message = "Could not obtain VTC safety temperature from BSMS: "+e.getMessage();
			JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
			calibrateButton.setEnabled(true);
			return;
		}
		try {
			// Each failure shows its own dialog and returns, so the success message appears only
			// when both the read and the push succeed.
			pushJacParam(bsmsSafetyTemperature);
		} catch (Exception e) {
			String message = "Could not write VTC safety temperature to PCU:\n" +
					e.getMessage() + "\n" +
					"Make sure the probehead is connected.";
			JOptionPane.showMessageDialog(null, message, "Error", JOptionPane.ERROR_MESSAGE);
			calibrateButton.setEnabled(true);
			return;
		}
		String message = "Calibration successful!";
		JOptionPane.showMessageDialog(null, message, "Calibration successful", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Gets the VTC safety temperature from the BSMS.
	 */
	public double getBsmsSafetyTemperature() throws Exception {
		// Connect to the BSMS
		boolean success = connectToBsms();
		if (!success) {
			throw new Exception("Could not connect to BSMS.");
		}
		float temperature = 0;
		// Get the BSMS parameter VTC_SAFE_TEMP_CRP
		try {
			// The connection is released in the finally block on success and on failure, so each
			// calibration opens a fresh one.
			BsmsPropertyExt[] param = bsmsControl.getParameters(new String[] {BSMS_DEF_VTC_SAFETY_TEMPERATURE});
			if (param.length != 1) {
				throw new Exception("Unexpected answer when asking the BSMS for parameter '"+BSMS_DEF_VTC_SAFETY_TEMPERATURE+"'.");
			}
			temperature = param[0].value.FloatVal();
			// Zero or below is treated as an unset safety temperature and aborts the calibration.
			if (temperature <= 0) {
				throw new Exception("Parameter safety temperature is undefined.");
			}
		} catch (BsmsParamNotAvailable pnae) {
			throw new Exception("BSMS parameter '"+BSMS_DEF_VTC_SAFETY_TEMPERATURE+"' is not available.");
		} catch (Exception e) {
			throw e;
		} finally {
			// Disconnect from the BSMS
			disconnectFromBsms();
		}
		return temperature;
	}

	/**
	 * Connects to one of the BSMS.
	 * @return true if the connection was successful
	 * @throws Exception throws and exception if the connection to the BSMS is not available
	 */
	private boolean connectToBsms() throws Exception {
		// Check if one of the BSMS backends is available
		for (String hostName : HOST_NAMES) {
			// Hosts are tried in order. The first that yields a control object is kept connected
			// for the caller, and a failed host is disconnected before the next is tried.
			bsmsControlConnection = new BsmsControlConnection(hostName, CORBA_SERVER_NAME, CORBA_SERVER_PORT);
			try {
				bsmsControl = bsmsControlConnection.connect();
			} catch (Exception e) {
				bsmsControl = null;
			}
			if (bsmsControl != null) {
				return true;
			}
			bsmsControlConnection.disconnect();
		}
		return false;
	}

	/**
	 * Disconnects from a BSMS.
	 */
	private void disconnectFromBsms() {
		bsmsControl = null;
		if (bsmsControlConnection != null) {
			bsmsControlConnection.disconnect();
		}
	}

	/**
	 * Sets a numeric JAC parameter
	 * @param numericValue the numeric value
	 * @throws Exception throws an exception when setting the parameter
	 */
	private void pushJacParam(double numericValue) throws Exception {
		JacControl jacControl = getControlConnection();
		if (jacControl == null) {
			throw new Exception("No connection to JAC");
		}
		JacValueType value = new JacValueType();
		// Sent as a Float, narrowing the double back to the float width it was read with from the
		// BSMS.
		value.FloatVal((float)numericValue);
		JacProperty jacProperty = new JacProperty(this.paramId, value);
		// Unlike the inherited push, failures are thrown so calibrate() can show a probe-specific
		// message, and no update() follows.
		try {
			jacControl.pushParameters(dataManager.getControlConnectionKey(), new JacProperty[] {jacProperty});
		} catch (JacParamNotAvailable jpna) {
			throw new Exception(jpna.statement);
		}
	}

	@Override
	public JComponent getActionComponent() {
		return calibrateButton;
	}

	@Override
	public JComponent getValueComponent() {
		return EMPTY_LABEL;
	}

	@Override
	public String jacParamToString(JacPropertyExt parameter) {
		// Empty text and zero width, because the value column shows EMPTY_LABEL instead of a text
		// field.
		return "";
	}

	@Override
	protected int getLongestTextWidth() {
		return 0;
	}

}
