/*
 * Checks a string parameter holding email addresses separated by ';'. On each configuration
 * update, every part is printed and checked. An empty part, a part without '@' or a part that
 * InternetAddress rejects sets a parse error, but checking continues with the remaining parts.
 */
package ch.bruker.util.email;

import ch.bruker.jac.config.JacPublicDefinitions;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.StringParameter;
import ch.bruker.util.BUtil;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/*
 * Class EmailAddressesStringParameter
 *
 * Type used for one-line list of addresses for sending emails,
 * separated by ';'.
 */
public class EmailAddressesStringParameter extends StringParameter {
	/*
	 * EmailAddressesStringParameter()
	 *
	 * Constructor.
	 */
	public EmailAddressesStringParameter(String value,
			Parameter.ParameterStorageClass storageClass,
			Parameter.ParameterAccessLevel accessLevel) {
		super(value, storageClass, accessLevel);
	}	
	
	// ------------------------------------------------------------------------
	
	/*
	 * updateRelatedObjects()
	 */
	@Override
	public synchronized JacPublicDefinitions.ConfigurationError updateRelatedObjects() {

		// The error is never reset to OK, so a single bad address fails the whole parameter.
		JacPublicDefinitions.ConfigurationError error = JacPublicDefinitions.ConfigurationError.JAC_DEF_OK;
		try {
			/*
			 * Note: we loop for each sub-string and try to parse it;
			 *       if one fails, the result of this parameter is set to error
			 */
			String emailAddesses = this.getValue();
			String[] emails = emailAddesses.split(";");
			BUtil.println("Email address(es) of " + this.getName() + ":");
			for (String address : emails) {
				try {
					if ( address.isEmpty() ) {
						BUtil.println("Warning: invalid email address: empty");
						error = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_PARSE_ERROR;
					} else {
						InternetAddress iaddr = new InternetAddress(address);
						// InternetAddress accepts a bare local name without a domain, so this
						// separate '@' check is needed.
						if (address.contains("@"))
							BUtil.println(iaddr.toString());
						else {
							BUtil.println(
									"Error: invalid email address: " + address);
							error = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_PARSE_ERROR;
						}
					}
				} catch (AddressException e) {
					error = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_PARSE_ERROR;
					e.printStackTrace();
				}
			}
		} catch ( Exception ex ) {
			// Catches failures outside the per-address checks, such as getValue returning null.
			error = JacPublicDefinitions.ConfigurationError.JAC_DEF_PARAMETER_PARSE_ERROR;
			ex.printStackTrace();
		}
		return error;
	}
}
