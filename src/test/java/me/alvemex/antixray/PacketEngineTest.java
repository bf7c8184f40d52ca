/*
 * Checks the packet engine end to end through joined players' views. seenType is what the client
 * was sent, so a hidden ore must show as a base block while the world keeps the real one. The
 * first test uses the default config and covers block entities and the bypass permission. The
 * second uses mode 2, with fake ores and a disabled world.
 */
package me.alvemex.antixray;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class PacketEngineTest {

    static void set(World world, int x, int y, int z, Material type) {
        world.getBlockAt(x, y, z).setType(type);
    }

    @Test
    void hidesOresAndProximityBlocksFromPlayersWithoutBypass() throws Exception {
        try (TestServer t = new TestServer()) {
            t.start();
            World nether = t.server.createWorld("nether", World.Environment.NETHER);
            set(t.world, 2, 30, 2, DIAMOND_ORE);
            set(t.world, 4, -30, 4, DEEPSLATE_DIAMOND_ORE);
            set(t.world, 6, -30, 6, IRON_ORE);
            set(t.world, 8, 20, 8, CHEST);
            set(t.world, 35, 63, 35, DIAMOND_ORE);
            set(nether, 5, 50, 5, NETHER_QUARTZ_ORE);
            Player player = t.join("alex");
            assertEquals(STONE, player.seenType(2, 30, 2));
            // Deepslate ore at y -30 becomes deepslate, but iron ore at the same height becomes
            // stone, so the cover follows the ore's kind rather than its height.
            assertEquals(DEEPSLATE, player.seenType(4, -30, 4));
            assertEquals(STONE, player.seenType(6, -30, 6));
            assertEquals(STONE, player.seenType(8, 20, 8));
            // The chest's block entity is withheld as well, not just its block type.
            assertFalse(player.seesBlockEntity(8, 20, 8));
            // This ore replaces surface grass with air above it, yet it is still hidden under the
            // default config.
            assertEquals(STONE, player.seenType(35, 63, 35));
            // The second stats line counts the 25 chunks sent for the one join.
            assertTrue(t.console("antixray stats").get(1).startsWith("Chunks: 25 "));

            player.teleport(new Location(nether, 8, 50, 8));
            assertEquals(NETHERRACK, player.seenType(5, 50, 5));

            Player admin = t.join("admin", "antixray.bypass");
            assertEquals(DIAMOND_ORE, admin.seenType(2, 30, 2));
            assertEquals(CHEST, admin.seenType(8, 20, 8));
            assertTrue(admin.seesBlockEntity(8, 20, 8));
        }
    }

    @Test
    void modeTwoScattersFakeOresExceptInDisabledWorlds() throws Exception {
        try (TestServer t = new TestServer("engine.mode", 2, "proximity.hide-exposed-ores", false,
                "disabled-worlds", List.of("nether"))) {
            t.start();
            World nether = t.server.createWorld("nether", World.Environment.NETHER);
            set(t.world, 35, 63, 35, DIAMOND_ORE);
            set(nether, 5, 50, 5, NETHER_QUARTZ_ORE);
            Player player = t.join("alex");

            // With exposed ores no longer hidden, the surface ore is sent as it is.
            assertEquals(DIAMOND_ORE, player.seenType(35, 63, 35));
            int fakes = 0;
            for (int i = 0; i < 256; i++) {
                int x = i & 15, z = i >> 4;
                // Surface grass and the air above it stay untouched, so fake ores go only into
                // buried stone.
                assertEquals(GRASS_BLOCK, player.seenType(x, 63, z));
                assertEquals(AIR, player.seenType(x, 64, z));
                for (int y = 1; y < 59; y++) {
                    // Counts positions that really are stone but appear as some ore, that is fake
                    // ores, over y 1 to 58 of chunk 0,0.
                    if (t.world.getBlockAt(x, y, z).getType() == STONE && player.seenType(x, y, z).name().endsWith("_ORE")) {
                        fakes++;
                    }
                }
            }
            assertTrue(fakes > 1000, "fake ores: " + fakes);

            player.teleport(new Location(nether, 8, 50, 8));
            // The nether is listed in disabled-worlds, so its quartz ore is sent unchanged.
            assertEquals(NETHER_QUARTZ_ORE, player.seenType(5, 50, 5));
        }
    }
}
