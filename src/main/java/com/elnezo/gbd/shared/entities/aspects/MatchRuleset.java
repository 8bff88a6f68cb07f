/*
 * Immutable, serializable set of per-match rules: collision and blind-collision rules, an allowed
 * item set and two boolean switches. Every shorter constructor fills its omitted arguments with
 * defaults and delegates onward to the five-argument one, which swaps null rules for defaults and
 * copies the item set; Builder gathers the same values step by step and ends in that constructor.
 * equals, hashCode and toString read through the getters, so instances built by any route compare
 * by value.
 */
package com.elnezo.gbd.shared.entities.aspects;

import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared.GbdEntityType;

import java.io.Serializable;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;

/**
 * Per-match configuration of the collision / movement rules.
 *
 * Defaults: STUN_ON_TIE collisions, STRONGER_WINS blind collisions, all items allowed,
 * touchdown carry-only and straw concealment enabled.
 */
public class MatchRuleset implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Collision rule vs visible/known enemy pieces. Default STUN_ON_TIE. */
    public enum CollisionRule {
        CLASSIC_LETHAL,
        STUN_ON_TIE
    }

    /**
     * How collision against a hidden (straw-concealed) enemy is resolved. Default STRONGER_WINS.
     */
    public enum BlindCollisionRule {
        STRONGER_WINS,
        BOTH_STUNNED,
        BOTH_STUNNED_UNLESS_RAM
    }

    /**
     * Never null after construction; the getters still fall back to the same defaults the
     * constructor uses.
     */
    private final CollisionRule collisionRule;
    private final BlindCollisionRule blindCollisionRule;

    /**
     * Allowed item types for the match. Empty set means all items are allowed.
     */
    private final Set<GbdEntityType> allowedItemTypes;

    /** Default true. */
    private final boolean touchdownCarryOnly;

    /** Whether straw concealment is available; default true. */
    private final boolean strawConcealmentEnabled;

    /** Canonical defaults — STUN_ON_TIE. */
    public static final MatchRuleset DEFAULT = new MatchRuleset();

    /**
     * Matches DEFAULT; through the constructor chain both boolean switches end up true.
     */
    public MatchRuleset() {
        this(CollisionRule.STUN_ON_TIE, BlindCollisionRule.STRONGER_WINS, Collections.emptySet());
    }

    public MatchRuleset(CollisionRule collisionRule) {
        this(collisionRule, BlindCollisionRule.STRONGER_WINS, Collections.emptySet());
    }

    public MatchRuleset(CollisionRule collisionRule, Set<GbdEntityType> allowedItemTypes) {
        this(collisionRule, BlindCollisionRule.STRONGER_WINS, allowedItemTypes);
    }

    public MatchRuleset(CollisionRule collisionRule, BlindCollisionRule blindCollisionRule,
                        Set<GbdEntityType> allowedItemTypes) {
        this(collisionRule, blindCollisionRule, allowedItemTypes, true);
    }

    public MatchRuleset(CollisionRule collisionRule, BlindCollisionRule blindCollisionRule,
                        Set<GbdEntityType> allowedItemTypes, boolean touchdownCarryOnly) {
        this(collisionRule, blindCollisionRule, allowedItemTypes, touchdownCarryOnly, true);
    }

    /** Full constructor (includes strawConcealmentEnabled). */
    public MatchRuleset(CollisionRule collisionRule, BlindCollisionRule blindCollisionRule,
                        Set<GbdEntityType> allowedItemTypes, boolean touchdownCarryOnly,
                        boolean strawConcealmentEnabled) {
        // Normalises every input so the rest of the class can rely on non-null rules and an
        // unmodifiable item set.
        this.touchdownCarryOnly = touchdownCarryOnly;
        this.strawConcealmentEnabled = strawConcealmentEnabled;
        this.collisionRule = collisionRule != null ? collisionRule : CollisionRule.STUN_ON_TIE;
        this.blindCollisionRule = blindCollisionRule != null ? blindCollisionRule : BlindCollisionRule.STRONGER_WINS;
        // The empty case is handled first because EnumSet.copyOf rejects an empty collection that
        // is not itself an EnumSet; otherwise the set is copied, so later changes to the caller's
        // set do not change this ruleset.
        this.allowedItemTypes = (allowedItemTypes == null || allowedItemTypes.isEmpty())
                ? Collections.emptySet()
                : Collections.unmodifiableSet(EnumSet.copyOf(allowedItemTypes));
    }

    public CollisionRule getCollisionRule() { return collisionRule != null ? collisionRule : CollisionRule.STUN_ON_TIE; }
    public BlindCollisionRule getBlindCollisionRule() {
        return blindCollisionRule != null ? blindCollisionRule : BlindCollisionRule.STRONGER_WINS;
    }
    public Set<GbdEntityType> getAllowedItemTypes() {
        return allowedItemTypes != null ? allowedItemTypes : Collections.emptySet();
    }
    public boolean isTouchdownCarryOnly() { return touchdownCarryOnly; }
    public boolean isStrawConcealmentEnabled() { return strawConcealmentEnabled; }

    /** True if the match rules allow this item (empty set = all). */
    public boolean isItemAllowed(GbdEntityType itemType) {
        if (allowedItemTypes == null || allowedItemTypes.isEmpty()) {
            return true;
        }
        return allowedItemTypes.contains(itemType);
    }

    public static Builder builder() { return new Builder(); }

    /**
     * Starts from the same values as DEFAULT; rule setters accept null, which the constructor
     * turns back into the default, and the item adders skip nulls.
     */
    public static class Builder {
        private CollisionRule collisionRule = CollisionRule.STUN_ON_TIE;
        private BlindCollisionRule blindCollisionRule = BlindCollisionRule.STRONGER_WINS;
        /**
         * Mutable accumulator; build hands it to the constructor, which copies it, so adding items
         * after build leaves earlier rulesets unchanged.
         */
        private final Set<GbdEntityType> allowedItemTypes = EnumSet.noneOf(GbdEntityType.class);
        private boolean touchdownCarryOnly = true;
        private boolean strawConcealmentEnabled = true;

        public Builder collisionRule(CollisionRule r) { this.collisionRule = r; return this; }
        public Builder blindCollisionRule(BlindCollisionRule r) { this.blindCollisionRule = r; return this; }
        public Builder touchdownCarryOnly(boolean b) { this.touchdownCarryOnly = b; return this; }
        public Builder strawConcealmentEnabled(boolean b) { this.strawConcealmentEnabled = b; return this; }
        public Builder allowItem(GbdEntityType item) {
            if (item != null) this.allowedItemTypes.add(item);
            return this;
        }
        public Builder allowItems(Iterable<GbdEntityType> items) {
            if (items != null) {
                for (GbdEntityType it : items) {
                    if (it != null) this.allowedItemTypes.add(it);
                }
            }
            return this;
        }
        /**
         * With no items added the set is empty, so the result allows every item type.
         */
        public MatchRuleset build() {
            return new MatchRuleset(collisionRule, blindCollisionRule, allowedItemTypes,
                    touchdownCarryOnly, strawConcealmentEnabled);
        }
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MatchRuleset that = (MatchRuleset) o;
        // Item sets compare by contents, so a ruleset from Builder equals one from a constructor
        // when the rules, switches and allowed types match.
        return getCollisionRule() == that.getCollisionRule()
                && getBlindCollisionRule() == that.getBlindCollisionRule()
                && touchdownCarryOnly == that.touchdownCarryOnly
                && strawConcealmentEnabled == that.strawConcealmentEnabled
                && Objects.equals(getAllowedItemTypes(), that.getAllowedItemTypes());
    }

    /**
     * Hashes the same getter values that equals compares, so equal rulesets always produce equal
     * hash codes.
     */
    @Override public int hashCode() {
        return Objects.hash(getCollisionRule(), getBlindCollisionRule(),
                touchdownCarryOnly, strawConcealmentEnabled, getAllowedItemTypes());
    }

    @Override public String toString() {
        return "MatchRuleset{" +
                "collisionRule=" + getCollisionRule() +
                ", blindCollisionRule=" + getBlindCollisionRule() +
                ", touchdownCarryOnly=" + touchdownCarryOnly +
                ", strawConcealmentEnabled=" + strawConcealmentEnabled +
                ", allowedItemTypes=" + getAllowedItemTypes() +
                '}';
    }
}
