package ch.bruker.util.email;

import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.EnumParameter;
import ch.bruker.jac.config.Int32Parameter;
import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.RealTimeGmtParameter;
import ch.bruker.jac.config.SimpleEnumParameter;
import ch.bruker.jac.config.SimpleInt32Parameter;
import ch.bruker.jac.config.SimpleStringParameter;
import ch.bruker.jac.config.StringParameter;
import ch.bruker.util.BUtil;

import java.util.Date;

/**
 * Class EmailSender
 *
 * Generic class for sending email messages.
 */
public class EmailSender {
	/*
	 * instance variables
	 */
	private StringParameter from = new EmailAddressesStringParameter("",
			Parameter.ParameterStorageClass.NON_VOLATILE, Parameter.ParameterAccessLevel.PAR_PUBLIC);
	private StringParameter outgoingServer;
	private Int32Parameter port;
	private StringParameter loginID;
	private StringParameter password;
	private EnumParameter auth;
	private StringParameter addresses;
	private EmailTestParameter emailTest;
	RealTimeGmtParameter realTimeGmtParameter;

	/**
	 * EmailSender()
	 * 
	 * Constructor.
	 */
	public EmailSender(Configuration config) {
		/*
		 * system parameters
		 */
		config.addParameter("JAC_EMAIL_SENDER_ADDRESS", this.from,
				"Sender email address", "");

		this.outgoingServer = new SimpleStringParameter("",
				Parameter.ParameterStorageClass.NON_VOLATILE, Parameter.ParameterAccessLevel.PAR_PUBLIC);
		config.addParameter("JAC_EMAIL_OUTGOING_SERVER", this.outgoingServer, "Email outgoing server", "");

		// Default 25, allowed range 0 to 10000.
		this.port = new SimpleInt32Parameter(25, 0, 10000, 1,
				Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PUBLIC);
		config.addParameter("JAC_EMAIL_PORT_NUMBER", this.port, "Port number", "");

		this.loginID = new SimpleStringParameter("",
				Parameter.ParameterStorageClass.NON_VOLATILE, Parameter.ParameterAccessLevel.PAR_PUBLIC);
		config.addParameter("JAC_EMAIL_ACCOUNT_USER_NAME", this.loginID, "Account user name", "");

		this.password = new SimpleStringParameter("",
				Parameter.ParameterStorageClass.NON_VOLATILE, Parameter.ParameterAccessLevel.PAR_PUBLIC);
		config.addParameter("JAC_EMAIL_ACCOUNT_USER_PASSWORD", this.password, "Account user password", "");

		// The enum index (0 none, 1 ssl, 2 tls) is what sendMail compares against
		// EmailEncryption values.
		String[] values = { "none", "ssl", "tls" };
		this.auth = new SimpleEnumParameter(0, 0, 2, values,
				Parameter.ParameterStorageClass.NON_VOLATILE, "", Parameter.ParameterAccessLevel.PAR_PUBLIC);
		config.addParameter("JAC_EMAIL_AUTHENTICATION", this.auth, "Authentication", "");

		this.addresses = new EmailAddressesStringParameter("",
				Parameter.ParameterStorageClass.NON_VOLATILE, Parameter.ParameterAccessLevel.PAR_PUBLIC);
		config.addParameter("JAC_EMAIL_ADDRESSES", this.addresses, "Email addresses", "");

		/*
		 * send test email parameter
		 */
	    this.emailTest = new EmailTestParameter(this,
	    		(StringParameter)config.getParameter("JAC_SYSTEM_NAME"),
	    		this.from,
	    		this.outgoingServer);
	    config.addParameter("JAC_EMAIL_TEST", this.emailTest, "Test email connection", "");
	}

	// ------------------------------------------------------------------------

	/**
	 * initialize()
	 * 
	 * Parameter initialization.
	 */
	public void initialize(Configuration configuration) {
		/*
		 * link configuration parameters to local variables
		 */
		this.realTimeGmtParameter = (RealTimeGmtParameter)
				configuration.getParameter("REAL_TIME_GMT");
	}

	// ------------------------------------------------------------------------

	/**
	 * sendMail()
	 * 
	 * Sending a mail.
	 * 
	 * @param subject the mail subject line
	 * @param mailMsg the mail message
	 * @param isHTML sends the mail as HTML
	 * @param debug enables some debug info
	 * @return error code
	 */
	public int sendMail (						// most general send mail
								// with all possible options
			String subject,
			String mailMsg,
			boolean isHTML,
			boolean debug	// true = enables some debug info
			) {

		/*
		 * get auth parameters and calculate auth variables to pass to sendMail()
		 */
		int authValue = this.auth.getValue();

		boolean ssl = false;
		boolean tls = false;
		if (authValue == JacPublicDefinitions.EmailEncryption.SSL.value) {
			ssl = true;
		} else if (authValue == JacPublicDefinitions.EmailEncryption.TLS.value) {
			tls = true;
		}

		// Stays null until initialize() has linked REAL_TIME_GMT. In that case SendMail receives a
		// null date.
		Date date = null;
		if (this.realTimeGmtParameter != null) {
			date = this.realTimeGmtParameter.getGmtDate();
		}

		/*
		 * send the message(s)
		 * Note: returns 0 on success, -1 on failure
		 */
		try {
			BUtil.println("EmailSender.sendMail(): " + subject);
			// Uses the same ';' split as EmailAddressesStringParameter, so the address list is
			// checked against the same separators.
			SendMail.sendMail(this.from.getValue(),
					this.addresses.getValue().split(";"),
					this.outgoingServer.getValue(),
					Integer.toString(this.port.getValue()),
					this.loginID.getValue(),
					this.password.getValue(),
					ssl /* use ssl */,
					tls /* use tls */,
					subject,
					mailMsg,
					null /* no attachments */,
					0 /* no attachments */,
					isHTML,
					date,
					debug
					);
			BUtil.println("EmailSender.sendMail() done");
			return 0;
		} catch(Exception e) {
			e.printStackTrace();
			BUtil.println("EmailSender.sendMail() failed");
			return -1;
		}
	}

	public BooleanAndTime lastTesMailSucessful() {
		return this.emailTest.lastTesMailSucessful();
	}
}
