/*
 * Runs the full rules engine inherited from GbdGame for previews, with a fixed list of players
 * supplied by the scenario. openFirstTurn gives each player its colours, sets the time to zero and
 * the phase to STARTED, then passes a fresh ChangeSet to onTurnReady. Each playTurn turns
 * per-player piece plans into turn commands, processes them, and passes the resulting changes to
 * onTurnReady. Game-finish checks and post-event handling run only when a goal is set.
 * turnMessageFor returns a player's view of the current state.
 */
package com.elnezo.gbd.preview;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.elnezo.gain.infra.platform.persistence.GainDataManagerInMemory;
import com.elnezo.gain.infra.platform.persistence.GainPersistenceContext;
import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gain.shared.commands.game.GainTurnCommand;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.game.GainTurnMessage;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.gbd.server.GbdGame;
import com.elnezo.gbd.shared.entities.aspects.GbdPlayerInfo;
import com.elnezo.gbd.shared.entities.aspects.GbdShieldPattern;
import com.elnezo.gbd.shared.entities.aspects.GbdShieldSymbol;
import com.elnezo.gbd.shared.entities.aspects.GbdViewConst;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.GainHTGTurnCommand;
import com.elnezo.hexgain.shared.steps.Step;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link GbdGame} for scenario previews: the real rules engine with an in-memory data manager and a
 * player set chosen by the scenario.
 */
public class PreviewGame extends GbdGame {
    private static final long serialVersionUID = 1L;

    static {
        // An in-memory data manager is installed only if none is set yet, so a manager that is
        // already configured is kept.
        if (GainPersistenceContext.getDataManager() == null) {
            GainPersistenceContext.setDataManager(new GainDataManagerInMemory());
        }
    }

    /**
     * The list order matters: a player's index chooses its colour and switch colour in
     * assignPlayerLooks.
     */
    private final List<String> players;

    public PreviewGame(String gameId, GameConfiguration configuration, GainHTGGameView initialState,
                       List<String> players) {
        super(gameId, configuration, initialState);
        this.players = players;
    }

    @Override
    public List<String> getPlayers() {
        return players;
    }

    @Override
    protected int getPlayerHandicap(String player) {
        return 0;
    }

    @Override
    public GamePhase getPhase() {
        // Once isFinished is true, FINISHED is reported whatever phase the state holds.
        return isFinished() ? GamePhase.FINISHED : getTheState().getGamePhase();
    }

    @Override
    public void checkGameFinish(ChangeSet changes) throws GainServerException {
        // Only a scenario with a goal can finish.
        if (getGoal() != null) {
            super.checkGameFinish(changes);
        }
    }

    @Override
    protected void onAfterEvent(ChangeSet turnChanges) throws GainServerException {
        // Without a goal the base post-event handling is skipped.
        if (getGoal() != null) {
            super.onAfterEvent(turnChanges);
        }
    }

    private void assignPlayerLooks() {
        Entity constView = getTheState().getConstViewEntity();
        Map<String, GbdPlayerInfo> infos = new HashMap<>();
        Map<String, String> switchColors = new HashMap<>();
        String[] switches = {"green", "red"};
        // Players at index 0 and 1 get GbdColor.values()[0] with "green" and GbdColor.values()[1]
        // with "red". The switches array has only two entries, so a third player would throw
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < players.size(); i++) {
            PieceGbdShared.GbdColor color = PieceGbdShared.GbdColor.values()[i];
            // Every player gets the first shield pattern and symbol, and its one colour fills all
            // three colour slots.
            infos.put(players.get(i), new GbdPlayerInfo(GbdShieldPattern.values()[0],
                    color, color, color, GbdShieldSymbol.values()[0]));
            switchColors.put(players.get(i), switches[i]);
        }
        GbdViewConst.setPlayersInfo(constView, infos);
        GbdViewConst.setSwitchColors(constView, switchColors);
    }

    /** Makes the zone identified by {@code zoneId} the player's deployment zone. */
    public void assignPlayerDeploymentZone(String player, int zoneId) {
        assignDeploymentZone(player, zoneId);
    }

    /** Assigns the players' looks and starts the game at time zero. */
    public void openFirstTurn() {
        assignPlayerLooks();
        getTheState().setCurrentTime(0);
        syncTransientTrackers();
        // The phase is set to CAN_START and then to STARTED.
        getTheState().setGamePhase(GamePhase.CAN_START);
        getTheState().setGamePhase(GamePhase.STARTED);
        onTurnReady(new ChangeSet());
    }

    /**
     * Plays one game turn with the given per-player piece plans.
     */
    public void playTurn(java.util.Map<String, java.util.Map<Integer, java.util.List<Step>>> plansByPlayer) {
        Map<String, GainTurnCommand> commands = new HashMap<>();
        for (Map.Entry<String, Map<Integer, List<Step>>> player : plansByPlayer.entrySet()) {
            ImmutableMap.Builder<Integer, ImmutableList<Step>> plans = ImmutableMap.builder();
            for (Map.Entry<Integer, List<Step>> plan : player.getValue().entrySet()) {
                // copyOf snapshots each step list, so later edits to the scripted lists do not
                // reach the command.
                plans.put(plan.getKey(), ImmutableList.copyOf(plan.getValue()));
            }
            GainHTGTurnCommand command = new GainHTGTurnCommand();
            command.setPiecePlans(plans.build());
            commands.put(player.getKey(), command);
        }
        // The ChangeSet returned by processTurn goes to onTurnReady, just as openFirstTurn passes
        // its empty set.
        onTurnReady(processTurn(commands));
    }

    public GainTurnMessage turnMessageFor(String player) {
        return generateTurnMessageForPlayer(player);
    }

}
