package com.elnezo.gain.server.mail;

import com.elnezo.gain.server.GainServer;

import java.util.Date;
import java.util.Properties;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends mail over SMTP. The server is set by the system properties {@code server.mail.smtp.host}
 * (default localhost) and {@code server.mail.smtp.port} (default 25); further Jakarta Mail settings
 * (e.g. {@code mail.smtp.starttls.enable}) may be given as {@code mail.smtp.*} system properties.
 * The account is the sender address and, with the password, the SMTP login; without a password
 * no login is made.
 */
public class Mail {

	private static final Logger logger = LoggerFactory.getLogger(Mail.class.getSimpleName());
	public static final String SYSPROP_SMTP_HOST = "server.mail.smtp.host";
	public static final String SYSPROP_SMTP_PORT = "server.mail.smtp.port";
	private static final String DEFAULT_SMTP_HOST = "localhost";
	private static final String DEFAULT_SMTP_PORT = "25";
	private static final String TIMEOUT_MS = "30000";

	private final String account;
	private final String password;

	public Mail(String account, String password) {
		// Blank values become null; the account is trimmed but the password keeps its spaces.
		this.account = isBlank(account) ? null : account.trim();
		this.password = isBlank(password) ? null : password;
	}

	/**
	 * Sends one mail as plain UTF-8 text; throws if the SMTP server refuses it or cannot be reached.
	 */
	public void send(GainMail mail) throws MessagingException {
		// A new session per mail, so property changes apply to the next send.
		Session session = Session.getInstance(smtpProperties());
		MimeMessage msg = new MimeMessage(session);
		if (account != null) {
			msg.setFrom(new InternetAddress(account));
		} else {
			msg.setFrom(); // the local default address
		}
		// parse accepts a comma-separated list, so one mail may go to several recipients; a bad
		// address throws AddressException, a MessagingException.
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mail.getTo()));
		msg.setSubject(mail.getSubject(), "UTF-8");
		msg.setText(mail.getBody() != null ? mail.getBody() : "", "UTF-8");
		msg.setSentDate(new Date());
		// Login happens only with both account and password; mail.smtp.auth is set from the same
		// test.
		if (useLogin()) {
			Transport.send(msg, account, password);
		} else {
			Transport.send(msg);
		}
		logger.debug("sent to " + mail.getTo() + " via " + session.getProperty("mail.smtp.host"));
	}

	private boolean useLogin() {
		return account != null && password != null;
	}

	private Properties smtpProperties() {
		Properties props = new Properties();
		// pass-through Jakarta Mail settings, then ours on top
		for (String name : System.getProperties().stringPropertyNames()) {
			if (name.startsWith("mail.smtp.")) {
				props.setProperty(name, System.getProperty(name));
			}
		}
		// Host, port and auth set below override any pass-through value of the same name.
		String host = GainServer.getProperty(SYSPROP_SMTP_HOST);
		String port = GainServer.getProperty(SYSPROP_SMTP_PORT);
		props.setProperty("mail.transport.protocol", "smtp");
		props.setProperty("mail.smtp.host", isBlank(host) ? DEFAULT_SMTP_HOST : host.trim());
		props.setProperty("mail.smtp.port", isBlank(port) ? DEFAULT_SMTP_PORT : port.trim());
		props.setProperty("mail.smtp.auth", String.valueOf(useLogin()));
		// putIfAbsent lets a pass-through timeout win; otherwise 30 s applies to connecting,
		// reading and writing.
		props.putIfAbsent("mail.smtp.connectiontimeout", TIMEOUT_MS);
		props.putIfAbsent("mail.smtp.timeout", TIMEOUT_MS);
		props.putIfAbsent("mail.smtp.writetimeout", TIMEOUT_MS);
		return props;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}
}
