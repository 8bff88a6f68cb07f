/*
 * Runs as a background worker that blocks on a shared queue of GainMail items and hands each one
 * to a single Mail instance for sending, logging every success. A failed send is logged and the
 * worker moves on to the next mail. An InterruptedException instead shuts the whole server down
 * through GainServer.exit and ends the task.
 */
package com.elnezo.gain.server.mail;

import com.elnezo.gain.server.GainServer;

import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Background task that takes mails from a queue and sends them.
 *
 */
public class MailSender implements Runnable{

	private static final Logger logger = LoggerFactory.getLogger(MailSender.class.getSimpleName());
	private final BlockingQueue<GainMail> mailQueue;
	private final Mail mail;
	
	public MailSender(BlockingQueue<GainMail> mailQueue) {
		this.mailQueue = mailQueue;
		// TODO: change this to your own mail sender
		this.mail = new Mail("mailer@mail.example", "MAIL_PASSWORD");
	}
	
	@Override
	public void run() {
		logger.info("started");
		// The outer loop re-enters the inner take-and-send loop after any non-interrupt failure,
		// so one bad mail does not stop the sender.
		while (true) {
			try {
				GainMail toSend;
				while (true) {
					toSend = mailQueue.take();
					mail.send(toSend);
					logger.info("sent:"+toSend);
				}
			} catch (InterruptedException e) {
				logger.error("send interrupted");
				GainServer.exit("sender terminated");
				return;
			} catch (Exception e) {
				logger.error("send failed", e);
			}
		}
	}
}
