package com.elnezo.gain.server.mail;

/**
 * A mail waiting in the server's mail queue.
 */
public class GainMail {

	private final String to;
	private final String body;
	private final String subject;

	/**
	 * @param to      the recipient's address
	 * @param body    the plain text of the mail, often just a link
	 * @param subject the subject line
	 */
	public GainMail(String to, String body, String subject) {
		this.to = to;
		this.body = body;
		this.subject = subject;
	}

	public String getTo() {
		return to;
	}

	public String getBody() {
		return body;
	}

	public String getSubject() {
		return subject;
	}

	@Override
	public String toString() {
		// The body is left out, so logging a mail does not print its text or link.
		return "GainMail [to=" + to + ", subject=" + subject + "]";
	}
}
