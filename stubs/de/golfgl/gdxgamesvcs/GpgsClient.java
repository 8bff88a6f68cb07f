// Stand-in for de.golfgl.gdxgamesvcs.GpgsClient of gdx-gamesvcs-desktop-gpgs (Google Play Games desktop client), which no registry serves.
package de.golfgl.gdxgamesvcs;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;

import de.golfgl.gdxgamesvcs.achievement.IFetchAchievementsResponseListener;
import de.golfgl.gdxgamesvcs.gamestate.IFetchGameStatesListResponseListener;
import de.golfgl.gdxgamesvcs.gamestate.ILoadGameStateResponseListener;
import de.golfgl.gdxgamesvcs.gamestate.ISaveGameStateResponseListener;
import de.golfgl.gdxgamesvcs.leaderboard.IFetchLeaderBoardEntriesResponseListener;

/**
 * A Google Play Games client that cannot sign in: initialize fails, as the real client does when it
 * cannot set up Google's API, and the session is never active.
 */
public class GpgsClient implements IGameServiceClient {

	protected String applicationName;

	public GpgsClient() {
	}

	/**
	 * A user identifier under which the real client stores the user's credentials. Default is the OS user name.
	 */
	protected String getUserId() {
		return System.getProperty("user.name");
	}

	/**
	 * @throws GdxRuntimeException always: Google Play Games sign-in is not available in this build
	 */
	public GpgsClient initialize(String applicationName, FileHandle clientSecret, boolean enableDriveAPI) {
		this.applicationName = applicationName;
		// Throws on every call, where the real client returns itself once Google's API is set up,
		// so no session can ever start.
		throw new GdxRuntimeException("Google Play Games desktop sign-in is not available (stand-in client), app "
				+ applicationName + ", user " + getUserId());
	}

	@Override
	public String getGameServiceId() {
		return IGameServiceClient.GS_GOOGLEPLAYGAMES_ID;
	}

	@Override
	public void setListener(IGameServiceListener gsListener) {
		// never signs in, so there is nothing to report
	}

	@Override
	public boolean resumeSession() {
		return false;
	}

	@Override
	public boolean logIn() {
		return false;
	}

	@Override
	public void pauseSession() {
	}

	@Override
	public void logOff() {
	}

	@Override
	public String getPlayerDisplayName() {
		return null;
	}

	@Override
	public boolean isSessionActive() {
		return false;
	}

	@Override
	public boolean isConnectionPending() {
		return false;
	}

	@Override
	public void showLeaderboards(String leaderBoardId) throws GameServiceException {
		throw new GameServiceException.NotSupportedException();
	}

	@Override
	public void showAchievements() throws GameServiceException {
		throw new GameServiceException.NotSupportedException();
	}

	@Override
	public boolean fetchAchievements(IFetchAchievementsResponseListener callback) {
		return false;
	}

	@Override
	public boolean submitToLeaderboard(String leaderboardId, long score, String tag) {
		return false;
	}

	@Override
	public boolean fetchLeaderboardEntries(String leaderBoardId, int limit, boolean relatedToPlayer,
			IFetchLeaderBoardEntriesResponseListener callback) {
		return false;
	}

	@Override
	public boolean submitEvent(String eventId, int increment) {
		return false;
	}

	@Override
	public boolean unlockAchievement(String achievementId) {
		return false;
	}

	@Override
	public boolean incrementAchievement(String achievementId, int incNum, float completionPercentage) {
		return false;
	}

	@Override
	public void saveGameState(String fileId, byte[] gameState, long progressValue,
			ISaveGameStateResponseListener success) {
		if (success != null) {
			success.onGameStateSaved(false, "not signed in");
		}
	}

	@Override
	public void loadGameState(String fileId, ILoadGameStateResponseListener responseListener) {
		responseListener.gsGameStateLoaded(null);
	}

	@Override
	public boolean deleteGameState(String fileId, ISaveGameStateResponseListener success) {
		return false;
	}

	@Override
	public boolean fetchGameStates(IFetchGameStatesListResponseListener callback) {
		return false;
	}

	@Override
	public boolean isFeatureSupported(GameServiceFeature feature) {
		return false;
	}
}
