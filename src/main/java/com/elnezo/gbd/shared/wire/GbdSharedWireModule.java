/*
 * Maps each GBD class that travels over the wire to a string name, and checks at startup that the
 * expected names resolve. register receives a Registrar and chains type calls that pair names with
 * classes. These include array and nested types under their own names. It then passes the piece,
 * cell, view and user aspect classes to aspects. verifyLoaded is static and does not depend on
 * register. It asks WireTypes to load and then looks up fixed probe names, so it checks names
 * supplied by other modules as well as by this one.
 */
package com.elnezo.gbd.shared.wire;

import com.elnezo.gain.shared.wire.GainWireModule;
import com.elnezo.gain.shared.wire.WireTypes;
import com.elnezo.gbd.shared.GbdGoal;
import com.elnezo.gbd.shared.entities.GoblinState;
import com.elnezo.gbd.shared.entities.GoblinUnseenProperties;
import com.elnezo.gbd.shared.entities.GoblinVisibleProperties;
import com.elnezo.gbd.shared.entities.aspects.CellGbdShared;
import com.elnezo.gbd.shared.entities.aspects.GbdPlayerInfo;
import com.elnezo.gbd.shared.entities.aspects.GbdScenarioParams;
import com.elnezo.gbd.shared.entities.aspects.GbdShieldPattern;
import com.elnezo.gbd.shared.entities.aspects.GbdShieldSymbol;
import com.elnezo.gbd.shared.entities.aspects.GbdUserInfo;
import com.elnezo.gbd.shared.entities.aspects.GbdViewConst;
import com.elnezo.gbd.shared.entities.aspects.GbdViewVar;
import com.elnezo.gbd.shared.entities.aspects.GbdVisHint;
import com.elnezo.gbd.shared.entities.aspects.MatchRuleset;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.logic.MeleeModifier;
import com.elnezo.gbd.shared.metagame.GbdUserRequests;
import com.elnezo.gbd.shared.steps.GbdMoveMod;
import com.elnezo.gbd.shared.steps.StepBurn;
import com.elnezo.gbd.shared.steps.StepDisableNim;
import com.elnezo.gbd.shared.steps.StepHide;
import com.elnezo.gbd.shared.steps.StepLoadCrossbow;
import com.elnezo.gbd.shared.steps.StepLoadMortar;
import com.elnezo.gbd.shared.steps.StepSetSwitch;
import com.elnezo.gbd.shared.steps.StepThrowHead;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the GBD types that can cross the wire.
 */
public final class GbdSharedWireModule implements GainWireModule {

    /** Types a client wire must know. */
    private static final String[] CLIENT_PROBES = {"String", "hx.GameView", "gbd.Goal"};

    /** Additional types a server wire must know. */
    private static final String[] SERVER_PROBES = {"gain.UserRecord", "gbd.GbdGame"};

    /**
     * Startup guard: fails fast if any of the probed wire types is not registered.
     */
    public static void verifyLoaded(boolean server) {
        // Loading is triggered before any lookup, so the probes below query the registrations
        // after loading has been requested.
        WireTypes.ensureLoaded();
        // Every unresolved name is collected instead of stopping at the first, so one exception
        // reports them all.
        List<String> missing = new ArrayList<>();
        // Client probes are checked on both client and server. A null from classOf means the name
        // has no registered class.
        for (String t : CLIENT_PROBES) if (WireTypes.classOf(t) == null) missing.add(t);
        // Server probes are added only when server is true, so a client lacking gbd.GbdGame still
        // passes. For example, server=true with only gain.UserRecord unregistered gives missing =
        // [gain.UserRecord].
        if (server) for (String t : SERVER_PROBES) if (WireTypes.classOf(t) == null) missing.add(t);
        // An empty list means every probe resolved and the method returns normally. Otherwise it
        // throws an IllegalStateException that names each missing type.
        if (!missing.isEmpty()) {
            throw new IllegalStateException("wire modules missing (no META-INF/services entry for them): types " + missing
                    + " are not registered");
        }
    }

    /**
     * Each string is the wire identifier for its class, so the two ends of a connection must agree
     * on these names. Array types such as gbd.Color[] and gbd.MeleeModifier[] get their own
     * entries next to their element types. gbd.Goal is also one of the CLIENT_PROBES names. The
     * steps, the move mod and the six GbdUserRequests classes come next. The aspect classes go
     * through aspects rather than type.
     */
    @Override
    public void register(GainWireModule.Registrar r) {
        // GBD domain types
        r.type("gbd.GoblinState", GoblinState.class)
                .type("gbd.GoblinVisibleProperties", GoblinVisibleProperties.class)
                .type("gbd.GoblinUnseenProperties", GoblinUnseenProperties.class)
                .type("gbd.EntityType", PieceGbdShared.GbdEntityType.class)
                .type("gbd.Motion", PieceGbdShared.GbdMotion.class)
                .type("gbd.Color", PieceGbdShared.GbdColor.class)
                .type("gbd.Color[]", PieceGbdShared.GbdColor[].class)
                .type("gbd.CellType", CellGbdShared.GbdCellType.class)
                .type("gbd.VisHint", GbdVisHint.class)
                .type("gbd.ShieldPattern", GbdShieldPattern.class)
                .type("gbd.ShieldSymbol", GbdShieldSymbol.class)
                .type("gbd.PlayerInfo", GbdPlayerInfo.class)
                .type("gbd.ScenarioParams", GbdScenarioParams.class)
                .type("gbd.MatchRuleset", MatchRuleset.class)
                .type("gbd.CollisionRule", MatchRuleset.CollisionRule.class)
                .type("gbd.BlindCollisionRule", MatchRuleset.BlindCollisionRule.class)
                .type("gbd.MeleeModifier", MeleeModifier.class)
                .type("gbd.MeleeModifier.Kind", MeleeModifier.Kind.class)
                .type("gbd.MeleeModifier[]", MeleeModifier[].class)
                .type("gbd.Goal", GbdGoal.class);
        // gbd steps + movemod
        r.type("gbd.StepBurn", StepBurn.class)
                .type("gbd.StepDisableNim", StepDisableNim.class)
                .type("gbd.StepHide", StepHide.class)
                .type("gbd.StepLoadCrossbow", StepLoadCrossbow.class)
                .type("gbd.StepLoadMortar", StepLoadMortar.class)
                .type("gbd.StepSetSwitch", StepSetSwitch.class)
                .type("gbd.StepThrowHead", StepThrowHead.class)
                .type("gbd.MoveMod", GbdMoveMod.class);
        // gbd metagame user requests carried over the wire
        r.type("gbd.req.InitProfile", GbdUserRequests.InitProfile.class)
                .type("gbd.req.Acquire", GbdUserRequests.Acquire.class)
                .type("gbd.req.EditGoblin", GbdUserRequests.EditGoblin.class)
                .type("gbd.req.EditProfile", GbdUserRequests.EditProfile.class)
                .type("gbd.req.Release", GbdUserRequests.Release.class)
                .type("gbd.req.SetHandicap", GbdUserRequests.SetHandicap.class);
        // entity-aspect extensions (piece / cell / view / user)
        r.aspects(PieceGbdShared.class, CellGbdShared.class, GbdViewConst.class,
                GbdViewVar.class, GbdUserInfo.class);
    }
}
