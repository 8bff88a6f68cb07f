/*
 * Builds the server-side effects of mortar use: loading, firing a shot, scheduling the
 * projectile's timed visuals, and resolving the impact. attack re-checks legality through
 * MortarLogic and calls shoot, which unloads the mortar, plays the shot sound, swaps its visual
 * and calls createMortarShotEvents; that queues a muzzle flash and the cannonball's ascent and
 * schedules an EventMortarLanding 150 ticks later. land builds the descent and an EventHit of type
 * MortarHit, whose execution calls hit to kill or stun goblins in and around the target cell and
 * to ignite straw. Visual and sound changes go into the caller's ChangeSet, while timed events go
 * to the game's event queue.
 */
package com.elnezo.gbd.server;

import com.elnezo.gain.infra.Span;
import com.elnezo.gain.server.changes.ChangeSet;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.EntityVisualViewChange;
import com.elnezo.gbd.server.events.EventGbdSound;
import com.elnezo.gbd.server.events.EventHit;
import com.elnezo.gbd.server.events.EventMortarLanding;
import com.elnezo.gbd.shared.GbdSharedVisualDefs;
import com.elnezo.gbd.shared.GbdSoundDefs;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.filters.GbdEntityFilters;
import com.elnezo.gbd.shared.logic.MortarLogic;
import com.elnezo.gbd.shared.logic.MoveResponseMortarLegal;
import com.elnezo.hexgain.server.events.Event;
import com.elnezo.hexgain.server.events.EventMoveFadeIn;
import com.elnezo.hexgain.server.events.EventMoveFadeOut;
import com.elnezo.hexgain.shared.changes.PieceVisualChange;
import com.elnezo.hexgain.shared.location.LocationOffBoard;
import com.elnezo.hexgain.shared.location.LocationOnBoard;
import com.elnezo.hexgain.shared.logic.IMoveResponse;
import com.elnezo.hexgain.shared.logic.MoveResponseLegal;
import com.elnezo.hexgain.shared.steps.TargetDescCell;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MortarChanges {

    /**
     * Fires the mortar named in mrml from its shooter cell. A missing mortar logs an error and
     * returns without touching ret. The order is fixed: unload state, shot sound, unloaded visual,
     * then the timed shot events.
     */
    private static void shoot(int shooter, GbdGame game, MoveResponseMortarLegal mrml, ChangeSet ret) {
        Entity mortar = game.getTheState().getPiece(mrml.getMortarId());
        if (mortar == null) {
            game.gerr("cant find mortar: " + mrml.getMortarId());
            return;
        }
        // setReady reports whether the state actually changed, so false means the mortar was
        // already unloaded; that is logged but the shot still goes ahead.
        boolean stateChanged = PieceGbdShared.setReady(mortar, false);
        if (!stateChanged) {
            game.gerr("mortar was not loaded ? " + mortar);
        }

        game.applyGbdSound(shooter, new LocationOnBoard(mrml.getShooterCell()), GbdSoundDefs.mortarShotSound, ret);

        EntityVisualViewChange evvc = new EntityVisualViewChange(mrml.getMortarId());
        EntityVisual.setSource(evvc.getDelta(), GbdSharedVisualDefs.getSource(GbdSharedVisualDefs.mortarUnloadedSrc, true));
        // getAndIncrement gives each visual change its own increasing tick from the game's shared
        // counter.
        PieceVisualChange pvc = new PieceVisualChange(game.getCurrentTime(), mrml.getMortarId(), game.eventTick().getAndIncrement(), evvc);
        game.applyPieceVisualChange(pvc, ret);

        // These events are queued on the game itself, not added to ret.
        createMortarShotEvents(game, mrml);

    }

    /**
     * Mirror of shoot's unload step: marks the mortar ready, plays the load sound and switches its
     * visual to the loaded image, all written into ret. A missing mortar logs an error and returns
     * early, but an already-loaded mortar only logs.
     */
    public static void load(GbdGame game, int mortarId, ChangeSet ret) {
        Entity mortar = game.getTheState().getPiece(mortarId);
        if (mortar == null) {
            game.gerr("cant find mortar: " + mortarId);
            return;
        }
        boolean stateChanged = PieceGbdShared.setReady(mortar, true);
        if (!stateChanged) {
            game.gerr("mortar already loaded ? " + mortar);
        }

        // The sound is placed at the board cell of the goblin carrying the mortar, found through
        // the inventory.
        LocationOnBoard shooterLoc = game.getLogic().getOnBoardLocationByInventoryItem(mortarId);
        if (shooterLoc == null) {
            game.gerr("cant find on-board location of goblin carrying mortar: " + mortar);
        }
        game.applyGbdSound( mortarId, shooterLoc, GbdSoundDefs.mortarLoadSound, ret);

        EntityVisualViewChange evvc = new EntityVisualViewChange(mortarId);
        EntityVisual.setSource(evvc.getDelta(), GbdSharedVisualDefs.getSource(GbdSharedVisualDefs.mortarLoadedSrc, true));
        PieceVisualChange pvc = new PieceVisualChange(game.getCurrentTime(), mortarId, game.eventTick().getAndIncrement(), evvc);
        game.applyPieceVisualChange(pvc, ret);

    }

    /**
     * Checks legality again at execution time rather than trusting the order. An illegal response
     * only traces and returns an empty ChangeSet. A legal response that is not
     * MoveResponseMortarLegal, or that names a different mortar than the order, throws
     * RuntimeException.
     */
    public static ChangeSet attack(GbdGame game, TargetDescCell tdc, int mortarIdFromOrder, int attacker) {
        ChangeSet ret = new ChangeSet();

        IMoveResponse amr = MortarLogic.getMortarShootResponse(game.getGbdGameLogic(), attacker, tdc.getCellId(), true);
        game.glog(String.format("attack attacker:%d target cell:%d result:%s", attacker, tdc.getCellId(), amr));

        if (!(amr instanceof MoveResponseLegal)) {
            game.gtrace("attack check failed");
        } else {
            if (!(amr instanceof MoveResponseMortarLegal)) {
                throw new RuntimeException("unsupported attack result:" + amr);
            }

            MoveResponseMortarLegal mrml = (MoveResponseMortarLegal) amr;
            // The mortar the logic would fire must match the one in the order.
            if (mrml.getMortarId() != mortarIdFromOrder) {
                throw new RuntimeException("mortar ID mismatch (order/calculated)");
            }
            shoot(attacker, game, (MoveResponseMortarLegal) amr,ret);
        }
        return ret;

    }

    /**
     * Queues the shot flash and the cannonball ascent together on the event queue, then schedules
     * the landing 150 ticks after now at a cycle boundary. Shooter and target cells are passed on
     * so the landing can draw the descent and resolve the hit.
     */
    public static void createMortarShotEvents(GbdGame game, MoveResponseMortarLegal mrml) {
        List<Event> newEvents = new LinkedList<>();

        int shotId = EntityGenerator.createMortarShot(game);

        EventMoveFadeIn fadeIn = new EventMoveFadeIn(game.getCurrentTime(), game, null, shotId, new LocationOnBoard(mrml.getShooterCell()), 5);
        newEvents.add(fadeIn);

        // The flash is held 20 ticks after fading in: if the fade-in ends at T, it fades out over
        // 5 ticks starting at T+20.
        int startFadeOut = fadeIn.getEndTime() + 20;
        EventMoveFadeOut fadeOut = new EventMoveFadeOut(startFadeOut, game, null, shotId, LocationOffBoard.theSingleLocationOffBoard, 5);
        newEvents.add(fadeOut);

        createCannonballAscent(game, newEvents, mrml.getShooterCell(), mrml.getTargetCell());
        game.getEventQueue().addAll(newEvents);
        game.addAtCycleBoundary(new EventMortarLanding(game.getCurrentTime() + 150, game, mrml.getTargetCell(), mrml.getShooterCell()));

    }

    /**
     * The ascent lasts 30 ticks, with a Span running from 0 to 1 between start and start+30. The
     * cannonball appears at the shooter cell with no fade (span 0) and fades out over the last 8
     * ticks, starting at start+22.
     */
    private static void createCannonballAscent(GbdGame game, List<Event> events, int shooterCell, int targetCell) {
        int start = game.getCurrentTime();
        int end = start + 30;

        int cannonballId = EntityGenerator.createCannonball(game, new Span(0f, 1f, start, end, false), targetCell);
        EventMoveFadeIn fadeIn = new EventMoveFadeIn(start, game, null, cannonballId, new LocationOnBoard(shooterCell), 0);
        events.add(fadeIn);

        events.add(new EventMoveFadeOut(end - 8, game, null, cannonballId, LocationOffBoard.theSingleLocationOffBoard, 8));
    }

    /**
     * Builds the descent as the reverse of the ascent: a Span from 1 to 0 over 20 ticks. For
     * example, time 300 gives impact at 320. The cannonball fades in at the target cell over 8
     * ticks, is removed at impact with no fade, and an EventHit of type MortarHit fires at the
     * same tick. The events are returned to the caller, not queued here.
     */
    public static List<Event> land(GbdGame game, int cellId, int shooterCell, int time) {

        List<Event> newEvents = new LinkedList<>();

        int impactTime = time + 20;

        int cannonballId = EntityGenerator.createCannonball(game, new Span(1f, 0f, time, impactTime, false), shooterCell);

        newEvents.add(new EventMoveFadeIn(time, game, null, cannonballId, new LocationOnBoard(cellId), 8));
        newEvents.add(new EventMoveFadeOut(impactTime, game, null, cannonballId, LocationOffBoard.theSingleLocationOffBoard, 0));
        newEvents.add(new EventHit(impactTime, game, cellId, null, EventHit.HitType.MortarHit));
        return newEvents;

    }

    /**
     * The changes from straw ignition go into a fresh ChangeSet that this overload does not
     * return.
     */
    public static List<Event> hit(GbdGame gbdGame, int cellId, int time) {
        return hit(gbdGame, cellId, time, new ChangeSet());

    }

    /**
     * Resolves a mortar impact. It makes an explosion visual and sound, kills every goblin in the
     * centre cell, ignites straw there that is not ash, and for each neighbouring goblin either
     * stuns it or kills it, depending on armour. Only the straw ignition writes into changes;
     * everything else is returned as events.
     */
    public static List<Event> hit(GbdGame gbdGame, int cellId, int time, ChangeSet changes) {
        List<Event> newEvents = new LinkedList<>();

        LocationOnBoard hitCenter = new LocationOnBoard(cellId);
        int expId = EntityGenerator.createMortarHit(gbdGame);

        EventMoveFadeIn fadeIn = new EventMoveFadeIn(time, gbdGame, null, expId, hitCenter, 5);
        newEvents.add(fadeIn);

        // Deaths below are timed at startFadeOut, so removals line up with the explosion starting
        // to fade.
        int startFadeOut = fadeIn.getEndTime() + 20;
        EventMoveFadeOut fadeOut = new EventMoveFadeOut(startFadeOut, gbdGame, null, expId, LocationOffBoard.theSingleLocationOffBoard, 5);
        newEvents.add(fadeOut);

        newEvents.add(new EventGbdSound(gbdGame, time, null, hitCenter, GbdSoundDefs.mortarHitSound));

        // Only goblins are affected; other entities in the cell are filtered out.
        Set<Integer> inCenter = gbdGame.getGbdGameLogic().getLocationTracker().getEntitiesByLocation(hitCenter, GbdEntityFilters.GoblinOnly);

        for (int hitId : inCenter) {
            gbdGame.glog("killed by direct mortar hit:" + hitId);
            newEvents.addAll(EventsGenerator.removeLoserEvents(gbdGame, hitId, startFadeOut, EventsGenerator.KillCause.MORTAR_DIRECT));
        }

        Entity straw = gbdGame.getGbdGameLogic().getStrawAt(hitCenter);
        // Straw already turned to ash is skipped.
        if (straw != null && !PieceGbdShared.isAsh(straw)) {
            gbdGame.igniteStraw(straw, changes);
        }

        for (int nearbyCell : gbdGame.getGbdGameLogic().getValidNeighbourCells(cellId)) {
            Set<Integer> inNearby = gbdGame.getGbdGameLogic().getLocationTracker().getEntitiesByLocation(new LocationOnBoard(nearbyCell), GbdEntityFilters.GoblinOnly);
            for (int nearbyTargetId : inNearby) {
                boolean hasShield = gbdGame.getGbdGameLogic().hasItemOfType(nearbyTargetId, PieceGbdShared.GbdEntityType.SHIELD);
                boolean hasHelmet = gbdGame.getGbdGameLogic().hasItemOfType(nearbyTargetId, PieceGbdShared.GbdEntityType.HELMET);
                // Either a shield or a helmet alone is enough to survive a neighbouring hit.
                boolean isHit = !hasShield && !hasHelmet;

                if (!isHit) {
                    gbdGame.glog("escaped by nearby hit:" + nearbyTargetId);
                    newEvents.add(new EventGbdSound(gbdGame, time, nearbyTargetId, new LocationOnBoard(nearbyCell), GbdSoundDefs.goblinPhew));

                    // Survivors get a relief sound at their own cell and a stun, which stunGoblin
                    // appends to newEvents.
                    EventsGenerator.stunGoblin(gbdGame, newEvents, nearbyTargetId, time, true);
                } else {
                    gbdGame.glog("killed by nearby hit:" + nearbyTargetId);
                    newEvents.addAll(EventsGenerator.removeLoserEvents(gbdGame, nearbyTargetId, startFadeOut, EventsGenerator.KillCause.MORTAR_NEARBY));
                }
            }
        }
        return newEvents;
    }
}
