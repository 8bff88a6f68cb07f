/*
 * Applies a user's metagame requests to that user's stored assets on the server. handle picks the
 * action by request class, and every request except InitProfile needs an existing profile.
 * Acquiring either builds a goblin or buys an item. A goblin gets a name and a look from shared
 * pools keyed by user and goblin id. Both are given back if building fails or the goblin is
 * released. Items are paid for with the profile's coins, and releasing an entity that has a listed
 * price adds that price back.
 */
package com.elnezo.gbd.metagame;

import com.elnezo.gain.server.assets.GainUserAssets;
import com.elnezo.gain.server.assets.GainUserRequestHandler;
import com.elnezo.gain.server.game.GainServerException;
import com.elnezo.gain.shared.commands.GainUserRequest;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gain.shared.entities.aspects.EntityShared;
import com.elnezo.gbd.server.GbdPieceUtils;
import com.elnezo.gbd.shared.entities.GbdValueException;
import com.elnezo.gbd.shared.entities.GoblinBuilder;
import com.elnezo.gbd.shared.entities.GoblinVisibleProperties;
import com.elnezo.gbd.shared.entities.ItemBuilder;
import com.elnezo.gbd.shared.entities.aspects.GbdShieldPattern;
import com.elnezo.gbd.shared.entities.aspects.GbdShieldSymbol;
import com.elnezo.gbd.shared.entities.aspects.GbdUserInfo;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;
import com.elnezo.gbd.shared.logic.GbdGameLogic;
import com.elnezo.gbd.shared.metagame.GbdUserRequests;

import java.util.Random;

/** Handles the GBD metaGame */
public class GbdUserRequestHandler implements GainUserRequestHandler {
    /**
     * The number of stat rolls takeLook tries before it gives up on finding a free look.
     */
    static final int LOOK_ROLLS = 50;

    private final Random rand = new Random();

    @Override
    public void handle(String user, GainUserRequest request, GainUserAssets assets) throws GainServerException {
        // InitProfile can be repeated safely: an existing profile is kept, not replaced.
        if (request instanceof GbdUserRequests.InitProfile) {
            if (assets.getProfile() == null)
                assets.setProfile(newProfile());
            return;
        }
        Entity profile = assets.getProfile();
        if (profile == null)
            throw new GainServerException("user " + user + " has no profile. send InitProfile first");

        if (request instanceof GbdUserRequests.Acquire)
            acquire(((GbdUserRequests.Acquire) request).type, profile, assets);
        else if (request instanceof GbdUserRequests.EditGoblin)
            editGoblin(((GbdUserRequests.EditGoblin) request).goblin, assets);
        else if (request instanceof GbdUserRequests.EditProfile) {
            Entity updated = ((GbdUserRequests.EditProfile) request).profile;
            // This check runs before anything is copied, so a rejected edit leaves the stored
            // profile as it was.
            if (!GbdUserInfo.hasDistinctMainColors(updated))
                throw new GainServerException("primary and secondary main colors are the same: " + user);
            // Only colors, pattern and symbol come from the sent profile; other stored fields,
            // such as coins, keep their values.
            GbdUserInfo.setPrimaryColors(profile, GbdUserInfo.getPrimaryColors(updated));
            GbdUserInfo.setSecondaryColors(profile, GbdUserInfo.getSecondaryColors(updated));
            GbdUserInfo.setPattern(profile, GbdUserInfo.getPattern(updated));
            GbdUserInfo.setSymbol(profile, GbdUserInfo.getSymbol(updated));
            assets.setProfile(profile);
        } else if (request instanceof GbdUserRequests.Release)
            release(((GbdUserRequests.Release) request).id, profile, assets);
        else if (request instanceof GbdUserRequests.SetHandicap) {
            // The handicap is stored as sent; no range is checked here.
            GbdUserInfo.setHandicap(profile, ((GbdUserRequests.SetHandicap) request).handicap);
            assets.setProfile(profile);
        } else
            throw new GainServerException("not a GBD request: " + request.getClass().getName());
    }

    /**
     * A goblin is built from an id, a name, visible stats and a look borrowed from a
     * pre-generated pool. If building fails, the name and the look are given back.
     */
    private void acquire(PieceGbdShared.GbdEntityType type, Entity profile, GainUserAssets assets) throws GainServerException {
        if (type == null)
            throw new GainServerException("acquire needs a type");
        if (type == PieceGbdShared.GbdEntityType.GOBLIN) {
            // The limit counts the goblins already owned plus the new one: with 3 owned and a max
            // of 3, 4 > 3 is rejected.
            long goblins = assets.getEntities().stream().filter(PieceGbdShared::isGoblin).count();
            int max = GbdPieceUtils.getMaxGoblins(profile);
            if (goblins + 1 > max)
                throw new GainServerException("too many goblins: " + (goblins + 1) + " > max " + max);

            // An empty entity is added first so that its id exists before the name and look pools
            // are keyed on it.
            int id = assets.add(new Entity());
            String name = GoblinNamePool.forServer().take(assets.getUser(), id);
            try {
                GoblinBuilder builder = new GoblinBuilder(id, name, null);
                try {
                    builder.setVisibleProperties(takeLook(assets.getUser(), id));
                } catch (GbdValueException e) {
                    throw new GainServerException("cannot build the goblin: " + e.getMessage());
                }
                Entity goblin = new Entity();
                builder.updateGoblinProperties(goblin);
                assets.update(goblin);
            } catch (GainServerException | RuntimeException e) {
                GoblinNamePool.forServer().giveBack(assets.getUser(), id);
                GoblinLookPool.forServer().giveBack(assets.getUser(), id);
                throw e;
            }
        } else {
            // A negative remainder means the price is more than the coins held. The coins are paid
            // and saved before the item is created.
            int remaining = GbdPieceUtils.moneyAfterItemPurchase(profile, type);
            if (remaining < 0)
                throw new GainServerException("not enough coins for " + type + ": " + GbdUserInfo.getCoins(profile));
            GbdUserInfo.setCoins(profile, remaining);
            assets.setProfile(profile);

            Entity item = new Entity();
            ItemBuilder builder = new ItemBuilder();
            builder.withType(type);
            builder.updateItemProperties(item);
            assets.add(item);
        }
    }

    /**
     * Rolls visible stats up to LOOK_ROLLS times and takes the first free look
     * the pool has for the rolled stats.
     */
    private GoblinVisibleProperties takeLook(String user, int goblinId) throws GainServerException {
        GoblinLookPool pool = GoblinLookPool.forServer();
        for (int i = 0; i < LOOK_ROLLS; i++) {
            // The look is drawn for the rolled stats' code; a null from the pool means no free
            // look fits that code, so the stats are rolled again.
            GoblinVisibleProperties vis = GoblinBuilder.rollVisibleProperties(rand);
            String lookId = pool.take(user, goblinId, vis.code());
            if (lookId != null)
                return vis.withLook(lookId);
        }
        throw new GainServerException("no free goblin look after " + LOOK_ROLLS +
            " stat rolls: the look pool is empty or almost empty (gen/goblins/goblins.py refill)");
    }

    private void editGoblin(Entity updated, GainUserAssets assets) throws GainServerException {
        if (updated == null || !EntityShared.hasId(updated))
            throw new GainServerException("edit needs a goblin with an id");
        Entity owned = assets.getEntity(EntityShared.getId(updated));
        if (owned == null || !PieceGbdShared.isGoblin(owned))
            throw new GainServerException("not an owned goblin: " + EntityShared.getId(updated));
        GoblinVisibleProperties ownedVis = PieceGbdShared.getGoblinVis(owned);
        // The visible stats and look must match the stored goblin exactly, so an edit can change
        // only its other properties.
        if (!ownedVis.equals(PieceGbdShared.getGoblinVis(updated)))
            throw new GainServerException("goblin " + EntityShared.getId(updated) +
                ": the visible stats and the look cannot change (" + ownedVis + ")");
        // Validation runs only after ownership and the unchanged look are confirmed.
        if (!new GoblinBuilder(updated, null).validate())
            throw new GainServerException("goblin " + EntityShared.getId(updated) + " has invalid properties");
        assets.update(updated);
    }

    private void release(int id, Entity profile, GainUserAssets assets) throws GainServerException {
        Entity owned = assets.getEntity(id);
        if (owned == null)
            throw new GainServerException("not owned: " + id);
        // A type with no entry in itemPrices gives a null price, so nothing is refunded.
        Integer price = GbdGameLogic.itemPrices.get(PieceGbdShared.getGbdEntityType(owned));
        if (price != null) {
            GbdUserInfo.setCoins(profile, GbdUserInfo.getCoins(profile) + price);
            assets.setProfile(profile);
        }
        assets.remove(id);
        // The owned entity was read before removal, so its type can still be checked here.
        if (PieceGbdShared.isGoblin(owned)) { // give the name and the look back
            GoblinNamePool.forServer().giveBack(assets.getUser(), id);
            GoblinLookPool.forServer().giveBack(assets.getUser(), id);
        }
    }

    private Entity newProfile() {
        Entity profile = new Entity();
        // Every new profile starts with 10 coins and random colors, symbol and pattern.
        GbdUserInfo.setCoins(profile, 10);
        PieceGbdShared.GbdColor[] primary = randomColorSet(null);
        GbdUserInfo.setPrimaryColors(profile, primary);
        // The secondary set keeps the primary's first two colors and rerolls only the third.
        GbdUserInfo.setSecondaryColors(profile, randomColorSet(primary));
        GbdUserInfo.setSymbol(profile, GbdShieldSymbol.values()[rand.nextInt(GbdShieldSymbol.values().length)]);
        GbdUserInfo.setPattern(profile, GbdShieldPattern.values()[rand.nextInt(GbdShieldPattern.values().length)]);
        return profile;
    }

    /** A random color set; given a primary set, the third color is rolled to differ from its main color. */
    private PieceGbdShared.GbdColor[] randomColorSet(PieceGbdShared.GbdColor[] primary) {
        PieceGbdShared.GbdColor c1 = null, c2 = null, c3 = null;
        if (primary == null) {
            c1 = PieceGbdShared.GbdColor.values()[rand.nextInt(PieceGbdShared.GbdColor.values().length)];
            // This loop ends only if GbdColor has at least two values, because c2 must differ from
            // c1.
            while (c2 == null || c2 == c1)
                c2 = PieceGbdShared.GbdColor.values()[rand.nextInt(PieceGbdShared.GbdColor.values().length)];
        } else {
            // With a primary given, the first two colors are copied from it unchanged.
            c1 = primary[0]; c2 = primary[1];
        }
        // Without a primary, c3 may be any color, even c1 or c2. With one, it is rerolled until it
        // differs from the primary's main color.
        while (c3 == null || (primary != null && c3 == GbdUserInfo.getMainColor(primary)))
            c3 = PieceGbdShared.GbdColor.values()[rand.nextInt(PieceGbdShared.GbdColor.values().length)];
        return new PieceGbdShared.GbdColor[] {c1, c2, c3};
    }
}
