package com.elnezo.gbd.client.lobby;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Timer;
import com.elnezo.gain.client.gdx.GdxUtils;
import com.elnezo.gain.client.lobby.GainLobbyClient;
import com.elnezo.gain.client.rest.GainRestClient;
import com.elnezo.gain.shared.GainServerProtocol;
import com.elnezo.gain.shared.responses.GainGameInfoMessage;
import com.elnezo.gain.shared.rest.GainChatMessage;
import com.elnezo.gain.shared.rest.GainInviteInfo;
import com.elnezo.gbd.client.common.SignTextFitter;
import com.elnezo.gbd.client.viewer.GbdClientVisualDefs;
import com.elnezo.hexgain.client.utils.ImageWithText;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The friends board: a sign in the middle of the lobby listing the players the user shares a game
 * with and whether they are online, the user's invites, and the last chat line of each of the
 * user's games. While it is open it sends the user's heartbeat and refreshes itself. A click closes
 * it, with a knock.
 */
public class GbdFriendsDialog extends ImageWithText {

	private static final Logger logger = LoggerFactory.getLogger(GbdFriendsDialog.class.getSimpleName());
	// the server counts a user online for 30 s after a heartbeat
	private static final float REFRESH_SEC = 10f;
	private static final String USER_KEY_PREFIX = "User:";

	/** The lobby's client, set by the lobby: the board asks the server through it. */
	static GainLobbyClient lobbyClient;

	public GbdFriendsDialog(String hostName, GbdLobbyGeometry geometry, Skin skin, BitmapFont font,
			KnockListener knockListener, String boardSprite) {
		super(skin, "friendsDialog");
		Drawable board = GdxUtils.instance.createTextureWithWidth(boardSprite, geometry.signW * 1.5f);
		getBackground().setDrawable(board);
		getBackground().setSize(board.getMinWidth(), board.getMinHeight());
		setSize(board.getMinWidth(), board.getMinHeight());
		getLabel().setStyle(new Label.LabelStyle(font, GbdClientVisualDefs.SIGN_RED));
		SignTextFitter.fitPopup(this, text(hostName));
		// The children take no touches, so a click anywhere on the board reaches the board's own
		// listeners: the knock and the close.
		getBackground().setTouchable(Touchable.disabled);
		getLabel().setTouchable(Touchable.disabled);
		setTouchable(Touchable.enabled);
		setPosition((geometry.width - getWidth()) / 2f, (geometry.height - getHeight()) / 2f);
		addListener(knockListener);
		addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Removing the board clears its stage, so the refresh task cancels itself on its
				// next tick.
				remove();
			}
		});
		// The lobby client is read once, here. If the lobby has not set it, the board shows only
		// the fixed instructions and never refreshes or sends a heartbeat.
		final GainLobbyClient lobby = lobbyClient;
		if (lobby == null)
			return;
		// This runs at once and then every 10 s, so the heartbeat goes out three times within the
		// server's 30 s online window.
		Timer.schedule(new Timer.Task() {
			@Override
			public void run() {
				// closed, or wiped with the lobby stage
				if (getStage() == null) {
					cancel();
					return;
				}
				// The REST calls run on the lobby executor, off the render thread. The fitted text
				// is posted back to the render thread, which alone touches the actors.
				GainLobbyClient.lobbyExecutionService.execute(() -> {
					try {
						final String text = describe(hostName, lobby.getRestClient(), lobby.getModel().getUser());
						Gdx.app.postRunnable(() -> SignTextFitter.fitPopup(GbdFriendsDialog.this, text));
					} catch (IOException e) {
						// A failed refresh is only logged. The board keeps its last text and the
						// next tick tries again.
						logger.warn("friends board: " + e.getMessage());
					}
				});
			}
		}, 0f, REFRESH_SEC);
	}

	private static String text(String hostName) {
		return "Play with friends: ask them to connect to " + hostName
				+ ", then open a multiplayer game and they can join it.";
	}

	/**
	 * Sends the user's heartbeat and tells who the user plays with, who is online, the user's
	 * invites and the last chat line of each of the user's games.
	 */
	static String describe(String hostName, GainRestClient rest, String user) throws IOException {
		// A missing REST client is raised as an IOException, so the timer logs it like any failed
		// request.
		if (rest == null)
			throw new IOException("not connected to " + hostName);
		rest.sendHeartbeat(user);
		// The TreeSet sorts the names and merges players who share several games with the user.
		Set<String> friends = new TreeSet<>();
		StringBuilder chat = new StringBuilder();
		for (GainGameInfoMessage game : rest.listGamesDetailed(user)) {
			// Only games where the user holds a seat count.
			if (game.getPlayerIdFromGame(user) == null)
				continue;
			for (String player : game.getPlayers())
				friends.add(GainServerProtocol.playerToUser(player).substring(USER_KEY_PREFIX.length()));
			List<GainChatMessage> lines = rest.getChatMessages(game.getGameId(), null);
			if (!lines.isEmpty()) {
				// Only the last chat line of each game is shown.
				GainChatMessage last = lines.get(lines.size() - 1);
				chat.append("\n").append(last.getSender()).append(": ").append(last.getText());
			}
		}
		// The user appears in every counted game, so the user is dropped once all names are
		// gathered.
		friends.remove(user);
		StringBuilder text = new StringBuilder("Friends on " + hostName + ":");
		for (String friend : friends)
			text.append("\n").append(friend).append(rest.getUserPresence(friend).isOnline() ? " (online)" : " (away)");
		for (GainInviteInfo invite : rest.getUserInvites(user))
			text.append("\n").append(invite.getInviter()).append(" invites you to ").append(invite.getGameId());
		text.append(chat);
		// With no friend, invite or chat line the text is just the header, which has no newline,
		// so the fixed instructions are shown instead.
		return text.indexOf("\n") < 0 ? text(hostName) : text.toString();
	}
}
