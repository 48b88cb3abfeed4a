package ch.bruker.cmu.hal.bsms;

import ch.bruker.jac.ThreadPriority;
import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleBooleanParameter;
import ch.bruker.jac.logic.ApplicationSupervision;
import ch.bruker.util.BUtil;

import de.lorneno.nmr.sc.bsms.BsmsControl;
import de.lorneno.nmr.sc.bsms.BsmsControlPackage.BsmsPropertyExt;
import de.lorneno.nmr.sc.bsms.BsmsParamNotAvailable;

import java.util.Vector;

/**
 * Abstract class that communicates with the BSMS server and retrieves
 * information from it. Content is defined by implementing the two
 * abstract methods.
 * @see #useProperties
 * @see #getParameterNames
 */
public abstract class BsmsClient extends Thread {

	/**
	 * Milliseconds after retrieving values from corba interface
	 */
	private static long UPDATE_INTERVAL = 60000L;

	/**
	 * Has to be set to IDFW date for firmware
	 */
	private static int MIN_REQUIRED_ELCB_FIRMWARE_DATE = 121101;

	/**
	 * Manages the connection to the BSMS server
	 */
	private BsmsConnectionManager bsmsConnectionManager = null;

	/**
	 * Running status
	 */
	private volatile boolean running = false;

	/**
	 * Whether the installed ELCB board firmware is greater than specified
	 */
	private BooleanParameter elcbFirmwareOk = null;

	/**
	 * Whether the BSMS can be used at all
	 */
	private BooleanParameter bsmsAvailable = null;

	/**
	 * run() uses CMU_BSMS_AVAILABLE without a null check, so it must already be registered in the
	 * configuration as a BooleanParameter.
	 */
	public BsmsClient(Configuration config) {
		setName("BsmsClient");
		setDaemon(true);
		// This replaces the process-wide System.err and wraps whatever stream is current, so every
		// further instance adds another wrapper.
		System.setErr(new ErrorStream(System.err));
		setPriority(ThreadPriority.CMU_CONTROLLER.priority - 1);
		this.bsmsConnectionManager = new BsmsConnectionManager(config);
		this.elcbFirmwareOk = new SimpleBooleanParameter(false, "ok", "too old",
				Parameter.ParameterStorageClass.VOLATILE,
				Parameter.ParameterAccessLevel.PAR_READ_ONLY);
		config.addParameter("CMU_ELCB_FIRMWARE_OK", this.elcbFirmwareOk, "BSMS ELCB firmware ok", "");
		this.bsmsAvailable = (BooleanParameter) config.getParameter("CMU_BSMS_AVAILABLE");
	}

	/**
	 * run() is synchronized so that this.wait(sleepTime) owns the monitor. A notify on this object
	 * starts the next cycle early, and an interrupt ends the loop.
	 */
	@Override
	public synchronized void run() {
		this.running = true;
		ch.bruker.jac.logic.ApplicationSupervision.registerThread(Thread.currentThread());
		while (this.running) {
			BsmsControl bsms = null;
			try {
				long lastStartTime = System.currentTimeMillis();
				// There are at most two attempts per cycle. Only an ERROR on the first attempt
				// leads to a disconnect and a second read; every other outcome breaks out.
				for (int i = 0; i < 2; i++) {
					boolean done = true;
					bsms = this.bsmsConnectionManager.connect();
					if (bsms != null) {
						ReadState state = this.readValues(bsms);
						switch (state) {
						case BSMS_AVAILABLE:
							this.bsmsAvailable.setValue(true);
							this.elcbFirmwareOk.setValue(false);
							done = true;
							break;
						case FIRMWARE_OK:
							this.bsmsAvailable.setValue(true);
							this.elcbFirmwareOk.setValue(true);
							done = true;
							break;
						case ERROR:
							if (i == 0) {
								// try reading once more
								done = false;
								break;
							}
							this.bsmsAvailable.setValue(false);
							this.elcbFirmwareOk.setValue(false);
							done = true;
							break;
						case ALL_FINE:
							this.bsmsAvailable.setValue(true);
							this.elcbFirmwareOk.setValue(true);
							done = true;
							break;
						default:
							done = true;
							BUtil.println("BsmsClient: Unknown read state: " + state);
						}
					} else {
						this.bsmsConnectionManager.disconnect();
						this.bsmsAvailable.setValueAndUpdate(false);
						this.elcbFirmwareOk.setValue(false);
						done = true;
					}
					if (done) {
						break;
					}
					this.bsmsConnectionManager.disconnect();
				}

				// Only a direct BSMS connection is dropped between cycles; a proxy connection is
				// kept for the next one.
				this.bsmsConnectionManager.optionallyDisconnect();
				// The wait is the rest of the interval, clamped to 1000..60000 ms. A cycle that
				// took 7000 ms waits 53000 ms; one that took 65000 ms waits 1000 ms.
				long sleepTime = Math.min(
						UPDATE_INTERVAL,
						Math.max(1000, lastStartTime + UPDATE_INTERVAL
								- System.currentTimeMillis()));
				this.wait(sleepTime);
			} catch (InterruptedException e) {
				this.running = false;
				// ignore this exception
			} catch (Exception e) {
				// after disconnecting we should raise an alarm here...
				this.bsmsConnectionManager.disconnect();
				e.printStackTrace();
			}
		}
		ApplicationSupervision.unregisterThread(Thread.currentThread());
	}

	/**
	 * Processes the properties read from the BSMS
	 * @param props one entry per parameter list, null if not available
	 */
	protected abstract void useProperties(Vector<BsmsPropertyExt[]> props);

	/**
	 * Abstract method to specify concrete strings
	 * Each subclass should have an own list of parameters to be read out from the bsms
	 * @return the lists of parameter names to read
	 */
	protected abstract Vector<String[]> getParameterNames();



	/**
	 * Read values from BSMS
	 * @param bsms
	 * @return the state reached while reading the values
	 */
	private ReadState readValues(BsmsControl bsms) {
		ReadState readState = ReadState.ERROR;
		BsmsPropertyExt[] props = (BsmsPropertyExt[]) null;
		Vector<String[]> allParams = this.getParameterNames();
		Vector<BsmsPropertyExt[]> readProps = new Vector<BsmsPropertyExt[]>();
		try {
			// check first if the ELCB firmware is available and the right value
			// This also checks if a BSMS is available!
			props = bsms.getParameters(new String[] { BsmsDef.BSMS_DEF_ELCB_FIRMWARE });
			readState = ReadState.BSMS_AVAILABLE;
			// use only the value for the date of IDFW update
			String[] elcbFirmware = props[0].value.StringVal().split("\\s+");
			if (Integer.parseInt(elcbFirmware[1]) >= MIN_REQUIRED_ELCB_FIRMWARE_DATE) {
				readState = ReadState.FIRMWARE_OK;
				// now read the given parameters in the subclass
				if (allParams != null) {
					for (String[] params : allParams) {
						try {
							props = bsms.getParameters(params);
							readProps.add(props);
						} catch (BsmsParamNotAvailable e) {
							readProps.add(null);
						}
					}
					BUtil.println("BSMS properties read.");
					// Any exception thrown by useProperties also ends up as ERROR.
					this.useProperties(readProps);
					readState = ReadState.ALL_FINE;
					return readState;
				}
			}
		} catch (BsmsParamNotAvailable e) {
			readState = ReadState.ERROR;
			e.printStackTrace();
		} catch (Exception e) {
			readState = ReadState.ERROR;
		}
		return readState;
	}


	private enum ReadState {
		BSMS_AVAILABLE, FIRMWARE_OK, ERROR, ALL_FINE;
	}
}
