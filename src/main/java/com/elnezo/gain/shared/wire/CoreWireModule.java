/*
 * Builds the table of wire names for GAIN's own types by calling register with a Registrar, which
 * pairs a string name with each class and then declares the entity aspect classes. Types are
 * grouped in a fixed order: JDK scalars, arrays and collections first, then Guava's immutable
 * collections through GuavaImmutables, then the infra value objects, entities and visuals, game
 * and lobby messages, REST and admin REST DTOs, and the aspect classes last. Each name is a
 * literal string, not derived from the class, so renaming a Java class leaves its wire name
 * unchanged until the literal is edited too. Classes not listed here, or registered by
 * GuavaImmutables, are not registered by this module.
 */
package com.elnezo.gain.shared.wire;

import com.elnezo.gain.infra.GainColor;
import com.elnezo.gain.infra.GainDimension;
import com.elnezo.gain.infra.GainDimension2D;
import com.elnezo.gain.infra.GainPoint;
import com.elnezo.gain.infra.GainPointInt;
import com.elnezo.gain.infra.GainRectangle;
import com.elnezo.gain.infra.GainSoundDescriptor;
import com.elnezo.gain.infra.Span;
import com.elnezo.gain.infra.TextDescriptor;
import com.elnezo.gain.shared.commands.game.GainCommitAsset;
import com.elnezo.gain.shared.commands.game.GainGameControlCommand;
import com.elnezo.gain.shared.commands.game.GainPlayerReady;
import com.elnezo.gain.shared.commands.game.GainUncommitAsset;
import com.elnezo.gain.shared.commands.lobby.CloseGameCommand;
import com.elnezo.gain.shared.commands.lobby.GainInviteMessage;
import com.elnezo.gain.shared.commands.lobby.InviteCommand;
import com.elnezo.gain.shared.commands.lobby.JoinGameCommand;
import com.elnezo.gain.shared.commands.lobby.LeaveGameCommand;
import com.elnezo.gain.shared.commands.lobby.ListGamesCommand;
import com.elnezo.gain.shared.commands.lobby.OpenGameCommand;
import com.elnezo.gain.shared.commands.lobby.StartGameCommand;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.GameIdProvider;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gain.shared.entities.visual.AnimationDescriptor;
import com.elnezo.gain.shared.entities.visual.EntityVisual;
import com.elnezo.gain.shared.entities.visual.EntityVisualViewChange;
import com.elnezo.gain.shared.entities.visual.LocationAttached;
import com.elnezo.gain.shared.entities.visual.LocationExplicit;
import com.elnezo.gain.shared.entities.visual.SizeHintByRegisteredDimension;
import com.elnezo.gain.shared.entities.visual.SpriteSource;
import com.elnezo.gain.shared.entities.visual.SpriteSourceAnimation;
import com.elnezo.gain.shared.entities.visual.SpriteSourceParticle;
import com.elnezo.gain.shared.entities.visual.SpriteSourceSvg;
import com.elnezo.gain.shared.game.GainTurnMessage;
import com.elnezo.gain.shared.game.GameConfiguration;
import com.elnezo.gain.shared.game.GamePhase;
import com.elnezo.gain.shared.responses.BasicPlayerStatus;
import com.elnezo.gain.shared.responses.GainGameInfoMessage;
import com.elnezo.gain.shared.responses.GainInfoMessage;
import com.elnezo.gain.shared.responses.GainServerControlResponse;
import com.elnezo.gain.shared.responses.GainServerControlResponseList;
import com.elnezo.gain.shared.responses.KeepAliveMessage;
import com.elnezo.gain.shared.responses.PiecesMessage;
import com.elnezo.gain.shared.responses.PlayerStatus;
import com.elnezo.gain.shared.responses.TurnBasesPlayerStatus;
import com.elnezo.gain.shared.rest.GainCreateGameResponse;
import com.elnezo.gain.shared.rest.GainGameSummaryResponse;
import com.elnezo.gain.shared.rest.GainJoinGameRequest;
import com.elnezo.gain.shared.rest.GainJoinGameResponse;
import com.elnezo.gain.shared.rest.GainLoginRequest;
import com.elnezo.gain.shared.rest.GainLoginResponse;
import com.elnezo.gain.shared.rest.GainPlayerStateResponse;
import com.elnezo.gain.shared.rest.GainRegisterUserRequest;
import com.elnezo.gain.shared.rest.GainRegisterUserResponse;
import com.elnezo.gain.shared.rest.GainSubmitTurnRequest;
import com.elnezo.gain.shared.rest.GainSubmitTurnResponse;
import com.elnezo.gain.shared.rest.admin.GainAdminActionRequest;
import com.elnezo.gain.shared.rest.admin.GainAdminActionResponse;
import com.elnezo.gain.shared.rest.admin.GainAdminConnectionInfo;
import com.elnezo.gain.shared.rest.admin.GainAdminConnectionsResponse;
import com.elnezo.gain.shared.rest.admin.GainAdminGameSummary;
import com.elnezo.gain.shared.rest.admin.GainAdminGamesListResponse;
import com.elnezo.gain.shared.rest.admin.GainAdminUserInfo;
import com.elnezo.gain.shared.rest.admin.GainAdminUsersListResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Registers GAIN's own wire types: platform/JDK support, the Guava immutable
 * collections (via {@link GuavaImmutables}), the {@code infra} value objects,
 * the message/value types used by the game and REST layers, and the aspects
 * used by {@code Entity}.
 */
public final class CoreWireModule implements GainWireModule {

	/**
	 * Fills the Registrar in one pass; each type call's result is chained into the next, so a
	 * group is one expression ending at its semicolon. Most names equal the class's simple name;
	 * array types take a bracket suffix, as "int[]" for int[].class and "Entity[]" for
	 * Entity[].class, since array classes have no simple-name string of their own to reuse. The
	 * Guava step is delegated, so its names live in GuavaImmutables and not here. The aspects call
	 * comes after every type call and passes EntityShared and EntityVisual as classes, with no
	 * wire name attached.
	 */
	@Override
	public void register(Registrar r) {
		// ---------- Platform + JDK ----------
		r	.type("String", String.class)
			.type("Integer", Integer.class).type("Long", Long.class)
			.type("Short", Short.class).type("Byte", Byte.class)
			.type("Float", Float.class).type("Double", Double.class)
			.type("Boolean", Boolean.class).type("Character", Character.class)
			.type("int[]", int[].class).type("float[]", float[].class)
			.type("double[]", double[].class).type("boolean[]", boolean[].class)
			.type("String[]", String[].class).type("Object[]", Object[].class)
			.type("ArrayList", ArrayList.class).type("LinkedList", LinkedList.class)
			.type("HashSet", HashSet.class).type("LinkedHashSet", LinkedHashSet.class)
			.type("TreeSet", TreeSet.class).type("HashMap", HashMap.class)
			.type("LinkedHashMap", LinkedHashMap.class).type("TreeMap", TreeMap.class)
			.type("Hashtable", Hashtable.class);

		// ---------- Guava immutables ----------
		GuavaImmutables.register(r);

		// ---------- infra value objects ----------
		r	.type("Span", Span.class)
			.type("GainColor", GainColor.class)
			.type("GainPoint", GainPoint.class).type("GainPointInt", GainPointInt.class)
			.type("GainDimension", GainDimension.class)
			.type("GainDimension2D", GainDimension2D.class)
			.type("GainRectangle", GainRectangle.class)
			.type("GainSoundDescriptor", GainSoundDescriptor.class)
			.type("TextDescriptor", TextDescriptor.class);

		// ---------- Entities and visuals ----------
		r	.type("Entity", Entity.class).type("Entity[]", Entity[].class)
			.type("GameIdProvider", GameIdProvider.class)
			.type("LocationExplicit", LocationExplicit.class)
			.type("LocationAttached", LocationAttached.class)
			.type("AnimationDescriptor", AnimationDescriptor.class)
			.type("EntityVisualViewChange", EntityVisualViewChange.class)
			.type("SizeHintByRegisteredDimension", SizeHintByRegisteredDimension.class)
			.type("SpriteSource", SpriteSource.class)
			.type("SpriteSourceAnimation", SpriteSourceAnimation.class)
			.type("SpriteSourceParticle", SpriteSourceParticle.class)
			.type("SpriteSourceSvg", SpriteSourceSvg.class);

		// Game and lobby traffic: the phase and configuration types, the turn message, the
		// game-control and lobby commands, asset commit and uncommit, player-ready, invite, server
		// responses, info and keep-alive messages, pieces, and the player status types. As in the
		// other groups, each literal must stay in step with the class it names. For example,
		// "TurnBasesPlayerStatus" is written exactly as the class is spelled, so any rename of
		// that class has to be matched by the same edit to this string.
		r	.type("GamePhase", GamePhase.class)
			.type("GameConfiguration", GameConfiguration.class)
			.type("GainTurnMessage", GainTurnMessage.class)
			.type("GainGameControlCommand", GainGameControlCommand.class)
			.type("OpenGameCommand", OpenGameCommand.class)
			.type("JoinGameCommand", JoinGameCommand.class)
			.type("LeaveGameCommand", LeaveGameCommand.class)
			.type("StartGameCommand", StartGameCommand.class)
			.type("GainCommitAsset", GainCommitAsset.class)
			.type("GainUncommitAsset", GainUncommitAsset.class)
			.type("GainPlayerReady", GainPlayerReady.class)
			.type("CloseGameCommand", CloseGameCommand.class)
			.type("ListGamesCommand", ListGamesCommand.class)
			.type("InviteCommand", InviteCommand.class)
			.type("GainInviteMessage", GainInviteMessage.class)
			.type("GainServerControlResponse", GainServerControlResponse.class)
			.type("GainServerControlResponseList", GainServerControlResponseList.class)
			.type("GainInfoMessage", GainInfoMessage.class)
			.type("GainGameInfoMessage", GainGameInfoMessage.class)
			.type("KeepAliveMessage", KeepAliveMessage.class)
			.type("PiecesMessage", PiecesMessage.class)
			.type("PlayerStatus", PlayerStatus.class)
			.type("BasicPlayerStatus", BasicPlayerStatus.class)
			.type("TurnBasesPlayerStatus", TurnBasesPlayerStatus.class);

		// ---------- REST DTOs ----------
		r	.type("GainPlayerStateResponse", GainPlayerStateResponse.class)
			.type("GainSubmitTurnRequest", GainSubmitTurnRequest.class)
			.type("GainSubmitTurnResponse", GainSubmitTurnResponse.class)
			.type("GainJoinGameRequest", GainJoinGameRequest.class)
			.type("GainCreateGameResponse", GainCreateGameResponse.class)
			.type("GainJoinGameResponse", GainJoinGameResponse.class)
			.type("GainGameSummaryResponse", GainGameSummaryResponse.class)
			.type("GainRegisterUserRequest", GainRegisterUserRequest.class)
			.type("GainRegisterUserResponse", GainRegisterUserResponse.class)
			.type("GainLoginRequest", GainLoginRequest.class)
			.type("GainLoginResponse", GainLoginResponse.class);

		// ---------- admin REST DTOs ----------
		r	.type("GainAdminGameSummary", GainAdminGameSummary.class)
			.type("GainAdminGamesListResponse", GainAdminGamesListResponse.class)
			.type("GainAdminConnectionInfo", GainAdminConnectionInfo.class)
			.type("GainAdminConnectionsResponse", GainAdminConnectionsResponse.class)
			.type("GainAdminUserInfo", GainAdminUserInfo.class)
			.type("GainAdminUsersListResponse", GainAdminUsersListResponse.class)
			.type("GainAdminActionRequest", GainAdminActionRequest.class)
			.type("GainAdminActionResponse", GainAdminActionResponse.class);

		// ---------- aspects ----------
		r.aspects(EntityShared.class, EntityVisual.class);
	}
}
