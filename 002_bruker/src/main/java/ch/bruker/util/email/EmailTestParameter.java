/*
 * A boolean parameter that sends a test email through EmailSender when it is updated. The first
 * call to updateRelatedObjects only marks the parameter as initialized. Every later call builds an
 * HTML message from the system name, sender and outgoing server parameters and sends it. The
 * outcome of each call is recorded in a BooleanAndTime, which EmailSender.lastTesMailSucessful
 * returns.
 */
package ch.bruker.util.email;

import ch.bruker.jac.config.BooleanParameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.StringParameter;
import ch.bruker.util.BUtil;

public class EmailTestParameter extends BooleanParameter {

	private final EmailSender emailSender;
	private final StringParameter systemName;
	private final StringParameter from;
	private final StringParameter outgoingServer;
	/**
	 * Stays false until the first updateRelatedObjects call, which sends nothing.
	 */
	boolean initialized = false;
	/**
	 * Starts as true, so a success is reported until a test mail actually fails.
	 */
	private BooleanAndTime lastTestMailSuccessful = new BooleanAndTime(true);
	
	public EmailTestParameter(EmailSender emailSender, StringParameter systemName,
			StringParameter from, StringParameter outgoingServer) {
		super(false, Parameter.ParameterStorageClass.VOLATILE, Parameter.ParameterAccessLevel.PAR_PUBLIC);
		this.emailSender = emailSender;
		this.systemName = systemName;
		this.from = from;
		this.outgoingServer = outgoingServer;
	}
	
	// ------------------------------------------------------------------------


	/**
	 * updateRelatedObjects()
	 * 
	 * @return error code
	 */
	@Override
	public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects() {
		
		JacPublicDefinitions.ConfigurationError error = JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;

		// On the first call, error stays OK, so the status is reset to true without any mail being
		// sent.
		if (this.initialized) {
			BUtil.println("Sending test mail");
			/*
			 * set email subject and message then call sendMail()
			 */
			try {
			    String email_server = "<html>\n" + 
			                          "<head>\n" + 
			                          "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">\n" + 
			                          "</head>\n" + 
			                          "<font face=\"Arial\"><h4><b>JAC Test Mail</b></h4><br>" +
			                          "<h4>System: " + this.systemName.getValue() + "</h4><br>" +
			    					  "Sender: " + this.from.getValue() + "<br>" +
					                  "SMTP Host: " + this.outgoingServer.getValue() + "<br><br>" +
			                          "Test mail intended to check the JAC e-mail settings<br>" +
			                          "Please do not reply" +
			                          "</font>" + 
			                          "</html>";
				// sendMail reports failure through a negative return value instead of an
				// exception.
				if ( this.emailSender.sendMail( "Jac Test Mail", email_server, true, true ) < 0 ) {
					error = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_UPDATE_ERROR;
				}
			} catch (Exception e) {
				// Catches errors from building the message, such as a null systemName parameter.
				e.printStackTrace();
				error = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_UPDATE_ERROR;
			}
		} else {
			this.initialized = true;
		}
		// A new BooleanAndTime is stored on every call, so the status always reflects the most
		// recent update.
		if(error == JacPublicDefinitions.ConfigurationError.JAC_DEF_OK) {
			this.lastTestMailSuccessful = new BooleanAndTime(true);
		} else {
			this.lastTestMailSuccessful = new BooleanAndTime(false);
		}
		return error;
	}
	
	public BooleanAndTime lastTesMailSucessful() {
		return this.lastTestMailSuccessful;
	}
}
