/*
 * Groups the GBD metagame request messages as static nested classes that each implement
 * GainUserRequest with public, mutable fields. InitProfile carries nothing. Each of the others
 * carries one payload: an entity type to acquire, an edited goblin or profile entity, an id to
 * release, or a handicap value. Every payload class has a no-arg constructor, which leaves the
 * field null or zero, and a constructor that sets the field. GbdSharedWireModule registers all six
 * classes under gbd.req names.
 */
package com.elnezo.gbd.shared.metagame;

import com.elnezo.gain.shared.commands.GainUserRequest;
import com.elnezo.gain.shared.entities.Entity;
import com.elnezo.gbd.shared.entities.aspects.PieceGbdShared;

public final class GbdUserRequests {
    /**
     * The private constructor keeps the outer class a pure namespace that is never instantiated.
     */
    private GbdUserRequests() {
    }

    public static class InitProfile implements GainUserRequest {
        private static final long serialVersionUID = 1L;
    }

    public static class Acquire implements GainUserRequest {
        private static final long serialVersionUID = 1L;
        public PieceGbdShared.GbdEntityType type;

        public Acquire() {
        }

        public Acquire(PieceGbdShared.GbdEntityType type) {
            this.type = type;
        }
    }

    public static class EditGoblin implements GainUserRequest {
        private static final long serialVersionUID = 1L;
        public Entity goblin;

        public EditGoblin() {
        }

        public EditGoblin(Entity goblin) {
            this.goblin = goblin;
        }
    }

    public static class EditProfile implements GainUserRequest {
        private static final long serialVersionUID = 1L;
        public Entity profile;

        public EditProfile() {
        }

        public EditProfile(Entity profile) {
            this.profile = profile;
        }
    }

    public static class Release implements GainUserRequest {
        private static final long serialVersionUID = 1L;
        public int id;

        public Release() {
        }

        public Release(int id) {
            this.id = id;
        }
    }

    public static class SetHandicap implements GainUserRequest {
        private static final long serialVersionUID = 1L;
        public int handicap;

        public SetHandicap() {
        }

        public SetHandicap(int handicap) {
            this.handicap = handicap;
        }
    }
}
