package me.alvemex.antixray.engine;

import org.bukkit.World;
import org.bukkit.entity.Player;

/** Common contract of the blocking engines. */
public interface Engine {

    /** Short engine name, e.g. "api". */
    String name();

    /** Human readable description, e.g. "block replacement after chunk send". */
    String description();

    void enable();

    void disable();

    default void attach(Player player) {
    }

    default void detach(Player player) {
    }

    /** Reads the chunk and replaces blocks in memory; no sending, no player. */
    SelfTestResult selfTest(World world, int chunkX, int chunkZ);

    record SelfTestResult(boolean success, String reason, int totalOres, int hidden, int exposed, double millis) {
        public static SelfTestResult fail(String reason) {
            return new SelfTestResult(false, reason, 0, 0, 0, 0);
        }
    }
}
