package me.alvemex.antixray.engine.packet;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Predicate;

import me.alvemex.antixray.obfuscation.MaterialProfile;

import org.bukkit.Material;

/**
 * A {@link MaterialProfile} translated to server block states: the flags of every state and the
 * state of every replacement. Filled once in the constructor and only read afterwards, so it can
 * be shared between threads.
 */
final class StateTables {

    final MaterialProfile profile;
    /** The server block state of each replacement, by replacement index. */
    final Object[] replacementStates;

    /** Server block states are singletons, so identity is their equality. */
    private final Map<Object, Byte> flags = new IdentityHashMap<>();

    StateTables(MaterialProfile profile) throws Throwable {
        this.profile = profile;
        this.replacementStates = new Object[profile.replacements().length];
        for (int i = 0; i < this.replacementStates.length; i++) {
            this.replacementStates[i] = Nms.nmsState(profile.replacementData(i));
        }
        for (Material material : Material.values()) {
            if (!material.isBlock() || material.isLegacy()) {
                continue;
            }
            byte f = profile.flags(material);
            // States with no flags are left out; flags() reads them as 0.
            if (f == 0) {
                continue;
            }
            for (Object state : Nms.possibleStates(Nms.nmsState(material.createBlockData()))) {
                this.flags.put(state, f);
            }
        }
    }

    /** The profile flags of a block state's material, 0 for states it has none for. */
    byte flags(Object state) {
        Byte f = this.flags.get(state);
        return f == null ? 0 : f;
    }

    /** Matches the states whose flags share a bit with {@code mask}. */
    Predicate<Object> predicate(byte mask) {
        return state -> (flags(state) & mask) != 0;
    }
}
