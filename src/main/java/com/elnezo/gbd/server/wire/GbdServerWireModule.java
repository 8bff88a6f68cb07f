/*
 * Registers the types the server side needs on the wire, each under a string tag. It first
 * delegates to the shared game module and the base server module. It then adds the game class, the
 * server piece aspects and the server event classes, tagging framework events with "hx." and game
 * events with "gbd.".
 */
package com.elnezo.gbd.server.wire;

import com.elnezo.gain.server.wire.GainServerWireModule;
import com.elnezo.gain.shared.wire.GainWireModule;
import com.elnezo.gbd.server.GbdGame;
import com.elnezo.gbd.server.entities.aspects.PieceGbdServer;
import com.elnezo.gbd.server.events.EventBurn;
import com.elnezo.gbd.server.events.EventDelay;
import com.elnezo.gbd.server.events.EventFloorPieceMove;
import com.elnezo.gbd.server.events.EventHeadLand;
import com.elnezo.gbd.server.events.EventHide;
import com.elnezo.gbd.server.events.EventHit;
import com.elnezo.gbd.server.events.EventLoadCrossbow;
import com.elnezo.gbd.server.events.EventLoadMortar;
import com.elnezo.gbd.server.events.EventSetSwitch;
import com.elnezo.gbd.server.events.EventSmellTraceFadeOut;
import com.elnezo.gbd.server.events.EventThrow;
import com.elnezo.gbd.server.events.GbdCycleEvent;
import com.elnezo.gbd.shared.wire.GbdSharedWireModule;
import com.elnezo.hexgain.server.entities.aspects.PieceServer;
import com.elnezo.hexgain.server.events.EventAttack;
import com.elnezo.hexgain.server.events.EventInventoryDrop;
import com.elnezo.hexgain.server.events.EventInventoryEquip;
import com.elnezo.hexgain.server.events.EventMove;
import com.elnezo.hexgain.server.events.EventMoveFadeIn;
import com.elnezo.hexgain.server.events.EventMoveFadeOut;
import com.elnezo.hexgain.server.events.EventMoveToPiecebox;
import com.elnezo.hexgain.server.events.EventWait;

//the gbd server module
public final class GbdServerWireModule implements GainWireModule 
{
	@Override
	public void	register(Registrar r)
	{
		new GbdSharedWireModule().register(r);
		new GainServerWireModule().register(r);
		r.type("gbd.GbdGame", GbdGame.class);
		// Both server-side piece aspects are registered in one call, the game's own aspect
		// alongside the framework one.
		r.aspects(PieceGbdServer.class,PieceServer.class);
		//hexgain events
		r.type("hx.EventMoveFadeIn", EventMoveFadeIn.class);
		r.type("hx.EventMoveFadeOut",EventMoveFadeOut.class);
		r.type("hx.EventMove",EventMove.class);
		// This is the framework attack event from the imports; the game's own attack event shares
		// the simple name, so it is registered further down under a separate tag.
		r.type("hx.EventAttack",EventAttack.class);
		r.type("hx.EventWait",EventWait.class);
		r.type("hx.EventMoveToPiecebox",EventMoveToPiecebox.class);
		r.type("hx.EventInventoryDrop",EventInventoryDrop.class);
		r.type("hx.EventInventoryEquip",EventInventoryEquip.class);
		r.type("gbd.EventSmellTraceFadeOut",EventSmellTraceFadeOut.class);
		r.type("gbd.EventHit",EventHit.class);
		// Written with its full name because the simple name EventAttack is already bound to the
		// framework import; the two classes stay apart through the "hx." and "gbd." tags.
		r.type("gbd.EventAttack",com.elnezo.gbd.server.events.EventAttack.class);
		r.type("gbd.EventDelay",EventDelay.class);
		r.type("gbd.EventLoadCrossbow",EventLoadCrossbow.class);
		r.type("gbd.EventLoadMortar",EventLoadMortar.class);
		r.type("gbd.EventSetSwitch",EventSetSwitch.class);
		r.type("gbd.EventBurn",EventBurn.class);
		r.type("gbd.EventHide",EventHide.class);
		r.type("gbd.EventThrow",EventThrow.class);
		r.type("gbd.EventHeadLand",EventHeadLand.class);
		r.type("gbd.EventFloorPieceMove",EventFloorPieceMove.class);
		r.type("gbd.GbdCycleEvent",GbdCycleEvent.class);
	}
}
