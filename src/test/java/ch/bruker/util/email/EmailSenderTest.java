package ch.bruker.util.email;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.bruker.jac.config.Authentication;
import ch.bruker.jac.config.Configuration;
import ch.bruker.jac.config.JacPublicDefinitions.ConfigurationError;
import ch.bruker.jac.config.Parameter;
import ch.bruker.jac.config.SimpleStringParameter;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Test;

/**
 * The controller's e-mail settings, written as a client writes them, send the test mail through an
 * SMTP server on this machine; an unreachable server gives the failure result.
 */
public class EmailSenderTest {

    /**
     * The port is fixed, so the test fails if another process already holds 3025.
     */
    private final GreenMail smtp = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));

    @After
    public void stopServer() {
        // Runs after every test, even a failed one, so the port is freed for the next run.
        smtp.stop();
    }

    @Test
    public void theTestMailGoesToTheAddressesAndAFailureIsRecorded() throws Exception {
        smtp.start();
        // The account's login and password match the values written below, so the sender's login
        // succeeds.
        smtp.setUser("jac@cmu.example", "jac", "secret");
        Configuration config = new Configuration(new Authentication());
        // The body is checked for this system name, so the parameter is added to the configuration
        // first.
        config.addParameter("JAC_SYSTEM_NAME", new SimpleStringParameter("Magnet 4", Parameter.ParameterStorageClass.VOLATILE,
                Parameter.ParameterAccessLevel.PAR_PUBLIC));
        // The sender is built before the parameters are written; the test relies on it reading
        // them through this shared configuration.
        EmailSender sender = new EmailSender(config);
        // Every update below uses this key and must return JAC_DEF_OK.
        int user = Authentication.DEFAULT_ACCESS_KEY;
        assertEquals(ConfigurationError.JAC_DEF_OK, config.updateStringParameter("JAC_EMAIL_SENDER_ADDRESS", "jac@cmu.example", user));
        assertEquals(ConfigurationError.JAC_DEF_OK, config.updateStringParameter("JAC_EMAIL_OUTGOING_SERVER", "127.0.0.1", user));
        assertEquals(ConfigurationError.JAC_DEF_OK, config.updateIntParameter("JAC_EMAIL_PORT_NUMBER", 3025, user));
        assertEquals(ConfigurationError.JAC_DEF_OK, config.updateStringParameter("JAC_EMAIL_ACCOUNT_USER_NAME", "jac", user));
        assertEquals(ConfigurationError.JAC_DEF_OK, config.updateStringParameter("JAC_EMAIL_ACCOUNT_USER_PASSWORD", "secret", user));
        assertEquals(ConfigurationError.JAC_DEF_OK,
                config.updateStringParameter("JAC_EMAIL_ADDRESSES", "service@lab.example;operator@lab.example", user));

        assertEquals(ConfigurationError.JAC_DEF_OK, config.updateBooleanParameter("JAC_EMAIL_TEST", true, user));
        // GreenMail counts one received message for each recipient, so two addresses mean waiting
        // for 2 messages, for up to 5000 ms.
        assertTrue(smtp.waitForIncomingEmail(5000, 2));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("Jac Test Mail", mail.getSubject());
        assertArrayEquals(new String[] { "service@lab.example", "operator@lab.example" },
                java.util.Arrays.stream(mail.getRecipients(Message.RecipientType.TO)).map(Object::toString).toArray());
        assertTrue(mail.getContentType().startsWith("text/html"));
        assertTrue(GreenMailUtil.getBody(mail).contains("System: Magnet 4"));
        assertTrue(sender.lastTesMailSucessful().bool);

        // nothing listens on this port
        config.updateIntParameter("JAC_EMAIL_PORT_NUMBER", 3026, user);
        // Writing the test parameter sends the mail whatever the value, so false also triggers a
        // send. With nothing listening on the port, the send fails and the update reports
        // JAC_DEF_PARAMETER_UPDATE_ERROR.
        assertEquals(ConfigurationError.JAC_DEF_PARAMETER_UPDATE_ERROR, config.updateBooleanParameter("JAC_EMAIL_TEST", false, user));
        assertFalse(sender.lastTesMailSucessful().bool);
    }
}
