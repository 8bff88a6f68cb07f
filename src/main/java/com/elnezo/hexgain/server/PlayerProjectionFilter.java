/*
 * Projects the full game view down to what one player may see. Cell properties pass according to
 * whether the vision tracker reports the cell as seen now or seen at some time by that player.
 * Entities pass only when client-side, or physical and currently sensed by the player through
 * vision or smell. Owner-only properties go to the owner, and the owner name is masked for
 * everyone else. Variable state keeps only this player's fields of view and deployment area, and
 * the start phase is reported per player.
 */
package com.elnezo.hexgain.server;

import com.elnezo.gain.infra.GainTweaks;
import com.elnezo.gain.infra.Span;
import com.elnezo.gain.server.game.GainGame;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.ILocation;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.LocationExplicit;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.gain.utils.Misc;
import com.elnezo.hexgain.server.entities.aspects.PieceServer;
import com.elnezo.hexgain.shared.GainHTGGameView;
import com.elnezo.hexgain.shared.GameParams;
import com.elnezo.hexgain.shared.ViewProjectionFilter;
import com.elnezo.hexgain.shared.entities.aspects.CellShared;
import com.elnezo.hexgain.shared.entities.aspects.PiecePhysical;
import com.elnezo.hexgain.shared.entities.aspects.PieceShared;
import com.elnezo.hexgain.shared.entities.aspects.ViewConst;
import com.elnezo.hexgain.shared.entities.aspects.ViewVar;
import com.elnezo.hexgain.shared.fov.MergedFOV;
import com.elnezo.hexgain.shared.fov.SensorType;
import com.elnezo.hexgain.shared.location.LocationInInventory;
import com.elnezo.hexgain.shared.location.LocationOffBoard;
import com.elnezo.hexgain.shared.logic.BasicLogic;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class PlayerProjectionFilter implements ViewProjectionFilter {

    @Override
    public String toString() {
	return "PlayerProjectionFilter [game=" + game.getName() + ", playerName=" + playerName + "]";
    }

    protected final GainHTGWeGoGame game;
    protected final String playerName;

    public PlayerProjectionFilter(GainHTGWeGoGame gainHTGWeGoGame, String _playerName) {
	this.game = gainHTGWeGoGame;
	this.playerName = _playerName;
    }

    @Override
    public Entity cellFilter(int location, Entity orig) {
	Entity ret = new Entity();
	// Currently-seen test; the second argument is passed as 0.0.
	boolean isSeenByPlayer = game.getVisionFovTracker().getCellVieweingPlayers(location, 0.0).contains(playerName);
	Set<String> playersWhoSawThisCell = game.getVisionFovTracker().getCellKnowingPlayers(location);
	boolean isKnown = playersWhoSawThisCell.contains(playerName);
	for (Entry<String, Object> entry : orig.entrySet()) {
	    boolean isCommon = EntityShared.commonProperties.contains(entry.getKey());
	    boolean passToKnown = CellShared.commonFinalPropertiesPassedWhenCellWasOnceSeen.contains(entry.getKey());
	    boolean passToAll = CellShared.commonFinalPropertiesPassedAlways.contains(entry.getKey());
	    // Since && binds tighter than ||, a key passes if it is always passed, or once-seen-only
	    // and the player knows the cell, or common and the cell is in view now; e.g. a common key
	    // on a known but unseen cell is dropped.
	    if (passToAll || (passToKnown && isKnown) || isSeenByPlayer && isCommon)
		ret.put(entry.getKey(), entry.getValue());
	}
	return ret;
    }

    @Override
    public Entity entityFilter(GainHTGGameView fullView, Entity orig) {
	Entity ret = null;
	Integer id = EntityShared.getId(orig);
	if (isViewable(orig)) {
	    game.gtrace("passed entity. player:" + playerName + " entity:" + id);
	    ret = passEntity(fullView, orig);
	}
	if (ret == null) {
	    game.gtrace("filtered entity. player:" + playerName + " entity:" + id);
	}
	return ret;
    }

    private void debugPrint(Entity orig, Entity ret, boolean isPhysical, boolean clientSide) {
	if (ret != null) {
	    if (clientSide && isPhysical) {
		game.gerr("client side entity should not be physical, it may incur spot event on existing entity:" + orig);
	    }
	    if (!PieceServer.getInAction(ret).isEmpty()) {
		game.gerr("sent piece has actions, which are not serializable !");
	    }
	}
    }

    /**
     * Builds a fresh entity key by key: friendly-only keys go only to the owner, common and visual
     * keys go to everyone, and any other key is dropped. For non-owners the player name becomes
     * "?", and the inventory is replaced by the visual inventory that fullView holds for this
     * entity id. Friendly values are test-serialized only when the debug flag is on, common values
     * every time.
     */
    private Entity passEntity(GainHTGGameView fullView, Entity orig) {
	Entity ret = new Entity();
	// Runs before the copy loop so that a location-derived visual location is in place. An entity
	// that already carries a visual location gets it copied by the loop instead.
	addVisualLocationIfNeeded(orig, ret);
	Object value;
	String key;
	Iterator<Entry<String, Object>> iterator = orig.entrySet().iterator();
	boolean isOwnedByPlayer = BasicLogic.isOwned(orig, playerName);
	while (iterator.hasNext()) {
	    Entry<String, Object> entry = iterator.next();
	    value = entry.getValue();
	    key = entry.getKey();
	    boolean isCommonOrVisualProp = EntityShared.commonProperties.contains(key)
		    || EntityVisual.visualProperties.contains(key);
	    boolean isFriendlyOnlyProp = PieceShared.commonPropertiesFriendly.contains(key);

	    if (isFriendlyOnlyProp && isOwnedByPlayer) {
		if (GainTweaks.getDebugRt())
		    Misc.testSerialize(value);
		ret.put(key, value);
	    } else if (isCommonOrVisualProp) {
		if (PieceShared.PROP_PLAYERNAME.name().equals(key)) {
		    if (!isOwnedByPlayer)
			value = "?";
		} else if (PieceShared.PROP_INVENTORY.name().equals(key)) {
		    value = fullView.getVisualInventory(EntityShared.getId(orig));
		}
		Misc.testSerialize(value);
		ret.put(key, value);
	    }
	}
	return ret;
    }

    private void addVisualLocationIfNeeded(Entity orig, Entity ret) {
	if (EntityVisual.hasVisualLocation(orig)) {
	    // copy the location as is
	    // if error - server has a bug replacing existing location pointer by visual
	    // location pointer and returning it
	    if (EntityVisual.isLocationOfType(orig, LocationExplicit.class)) {
		orig.eerr(GainGame.timeStr(game.getCurrentTime()),
			"should not use explicit visual location on server");
	    }
	    // if ok, do nothing here, copy from orig as regular field
	} else if (orig.containsKey(PiecePhysical.PROP_LOCATION)) {
	    // if the original has a normal location - copy it to visual location
	    Object locO = PiecePhysical.getLocation(orig);
	    // Off-board pieces never get a visual location, and neither do inventory items when the
	    // maskVisualLocForItemsInInventory setting is on; any other location is wrapped in a Span
	    // and set as the visual location.
	    boolean maskVisualLoc = locO.equals(LocationOffBoard.theSingleLocationOffBoard);
	    if (game.getInternalSettings().maskVisualLocForItemsInInventory)
		if (locO instanceof LocationInInventory)
		    maskVisualLoc = true;

	    if (!maskVisualLoc)
		EntityVisual.setVisualLocation(ret, new Span<ILocation>((ILocation) locO));
	}
    }

    @Override
    public Entity variableStateFilter(Entity orig) {
	// Works on a clone so the per-player trimming below does not clear the maps of orig itself.
	Entity ret = (Entity) orig.clone();
	// filter fovs
	for (SensorType sensorType : SensorType.values()) {
	    Map<String, MergedFOV> mfovs = ViewVar.getMergedFovs(ret, sensorType);
	    // Taken before clear, so after the loop each sensor type's map holds only this player's
	    // entry, which may be null if the player had none.
	    MergedFOV mine = mfovs.get(playerName);
	    mfovs.clear();
	    mfovs.put(playerName, mine);
	}
	// filter deployments
	Integer myDeployment = (Integer) ViewVar.getDeploymentAreas(ret).get(playerName);
	ViewVar.getDeploymentAreas(ret).clear();
	if (myDeployment != null)
	    ViewVar.setDeploymentArea(ret, playerName, myDeployment);
	return ret;
    }

    @Override
    public Entity constStateFilter(Entity orig) {
	return (Entity) orig.clone();
    }

    @Override
    public GamePhase getPhase(GainHTGGameView origView) {
	GamePhase phase = origView.getGamePhase();
	// Only CAN_START is adjusted; any other phase passes through unchanged. Non-admins always see
	// CANT_START, and everyone does when players are below minPlayers, e.g. with minPlayers 2 and
	// a single player even an admin sees CANT_START.
	if (phase == GamePhase.CAN_START) {
	    if (!game.getGameAdmins().contains(playerName)) {
		phase = GamePhase.CANT_START;
	    }
	    GameParams gp = ViewConst.getGameParams(game.getTheState().getConstViewEntity());
	    int curPlayers = game.getPlayers().size();
	    if (curPlayers < gp.minPlayers)
		phase = GamePhase.CANT_START;
	}
	return phase;
    }

    /**
     * Client-side entities are always viewable. Physical entities are viewable only when the
     * vision or smell tracker lists this player as sensing them, and any other server entity is
     * never viewable.
     */
    private boolean isViewable(Entity e) {
	boolean clientSide = EntityShared.isClientSide(e);
	if (clientSide)
	    return true;
	boolean isPhysical = PieceShared.isPhysical(e);
	if (isPhysical) {
	    int id = EntityShared.getId(e);
	    return game.getVisionFovTracker().getPieceVieweingPlayers(id).contains(playerName)
		    || game.getSmellFovTracker().getPieceVieweingPlayers(id).contains(playerName);
	}
	return false;
    }
}
