package ch.bruker.util.email;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Class SendMail
 *
 * Sends an e-mail over SMTP: plain, over SSL, or switched to TLS (STARTTLS); with a login when a
 * user name is given.
 */
public class SendMail {

	/**
	 * sendMail()
	 *
	 * @param from the sender address
	 * @param to the recipient addresses
	 * @param host the SMTP server
	 * @param port its port
	 * @param user the login, none if empty
	 * @param password the login's password
	 * @param ssl connect over SSL
	 * @param tls switch to TLS after connecting
	 * @param subject the subject line
	 * @param message the text
	 * @param attachments files to attach, or null
	 * @param numberOfAttachments how many of them
	 * @param html the text is HTML
	 * @param date the sent date, now if null
	 * @param debug prints the SMTP dialogue
	 * @throws MessagingException if the mail could not be sent
	 */
	public static void sendMail(String from, String[] to, String host, String port, String user, String password,
			boolean ssl, boolean tls, String subject, String message, String[] attachments, int numberOfAttachments,
			boolean html, Date date, boolean debug) throws MessagingException, IOException {
		boolean login = (user != null) && !user.isEmpty();
		Properties properties = new Properties();
		properties.put("mail.smtp.host", host);
		properties.put("mail.smtp.port", port);
		properties.put("mail.smtp.auth", Boolean.toString(login));
		properties.put("mail.smtp.ssl.enable", Boolean.toString(ssl));
		properties.put("mail.smtp.starttls.enable", Boolean.toString(tls));
		properties.put("mail.smtp.starttls.required", Boolean.toString(tls));
		Session session = Session.getInstance(properties);
		session.setDebug(debug);

		MimeMessage mail = new MimeMessage(session);
		mail.setFrom(new InternetAddress(from));
		for (String address : to) {
			mail.addRecipient(Message.RecipientType.TO, new InternetAddress(address));
		}
		mail.setSubject(subject);
		mail.setSentDate(date != null ? date : new Date());
		String type = html ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
		if (attachments == null || numberOfAttachments == 0) {
			mail.setContent(message, type);
		} else {
			MimeMultipart parts = new MimeMultipart();
			MimeBodyPart text = new MimeBodyPart();
			text.setContent(message, type);
			parts.addBodyPart(text);
			for (int i = 0; i < numberOfAttachments; i++) {
				MimeBodyPart file = new MimeBodyPart();
				file.attachFile(attachments[i]);
				parts.addBodyPart(file);
			}
			mail.setContent(parts);
		}
		Transport.send(mail, login ? user : null, login ? password : null);
	}
}
