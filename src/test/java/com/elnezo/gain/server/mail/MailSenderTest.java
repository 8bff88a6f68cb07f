/*
 * Checks that creating a game puts a mail on GainServer's queue that reaches an SMTP server, using
 * GreenMail as a local server on port 2525. The test points the mail properties at GreenMail and
 * starts the shared game server. It then reaches the private static mailQueue by reflection and
 * runs a MailSender on it, the same way -r startup does. Games are created first as sampleuser and
 * then as another user. The first mail received must be for the second game: it goes to the admin
 * address, and its body is the game's link.
 */
package com.elnezo.gain.server.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elnezo.gain.server.GainServer;
import com.elnezo.gain.server.TestGameServer;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;

/** The mail sent on game creation, from GainServer's mail queue through MailSender to a local SMTP server. */
class MailSenderTest {

	@Test
	void aNewGameIsMailedToTheAdminButNotForTheSampleUser() throws Exception {
		GreenMail smtp = new GreenMail(new ServerSetup(2525, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.setUser("mailer@mail.example", "mailer@mail.example", "MAIL_PASSWORD");
		smtp.start();
		System.setProperty(Mail.SYSPROP_SMTP_HOST, "127.0.0.1");
		System.setProperty(Mail.SYSPROP_SMTP_PORT, "2525");
		try {
			TestGameServer.baseUrl();
			// GainServer -r starts a MailSender on the server's mail queue; do the same here
			Field field = GainServer.class.getDeclaredField("mailQueue");
			// mailQueue is private, so it is made accessible before reading the static value.
			field.setAccessible(true);
			@SuppressWarnings("unchecked")
			BlockingQueue<GainMail> queue = (BlockingQueue<GainMail>) field.get(null);
			// Mails queued for games created by earlier tests are dropped, so the first mail
			// received comes from this test.
			queue.clear(); // games made by other tests before
			Thread sender = new Thread(new MailSender(queue), "MailSender");
			// Daemon, because the sender is never stopped and must not keep the JVM alive.
			sender.setDaemon(true);
			sender.start();

			GameConfiguration config = new GameConfiguration("mail game", "scenario8_7x7", false);
			// The sampleuser game is created first; a mail for it would arrive first and fail the
			// checks below.
			TestGameServer.login("sampleuser", "pw").createGame("sampleuser", config);
			String gameId = TestGameServer.login("mail-ann", "pw").createGame("mail-ann", config);

			assertTrue(smtp.waitForIncomingEmail(10000, 1));
			MimeMessage mail = smtp.getReceivedMessages()[0];
			assertEquals("new game", mail.getSubject());
			assertEquals("games-admin@mail.example", mail.getAllRecipients()[0].toString());
			assertEquals("https://games.example/games/" + gameId, GreenMailUtil.getBody(mail).trim());
		} finally {
			// Only the SMTP server is stopped here; the sender thread keeps running.
			smtp.stop();
		}
	}
}
