/*
 * Checks the proximity reveal. A chest is hidden on join. After some ticks, a chest in clear sight
 * of the spawn is sent as itself with its block entity, while a chest behind a stone wall stays
 * hidden.
 */
package me.alvemex.antixray;

import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ProximityRevealTest {

    @Test
    void chestInSightIsRevealedAndChestBehindWallStaysHidden() throws Exception {
        try (TestServer t = new TestServer()) {
            t.world.getBlockAt(8, 64, 18).setType(Material.CHEST);
            t.world.getBlockAt(1, 64, 8).setType(Material.CHEST);
            // A stone wall at x 3 between the spawn and the second chest.
            for (int y = 64; y < 67; y++) {
                for (int z = 6; z < 11; z++) {
                    t.world.getBlockAt(3, y, z).setType(Material.STONE);
                }
            }
            // The blocks are set before the start, so the chests and the wall are already world
            // content when the plug-in first handles the chunk.
            t.start();
            Player p = t.join("Alex");
            assertEquals(Material.STONE, p.seenType(8, 64, 18));
            assertFalse(p.seesBlockEntity(8, 64, 18));
            t.ticks(10);
            assertEquals(Material.CHEST, p.seenType(8, 64, 18));
            assertTrue(p.seesBlockEntity(8, 64, 18));
            assertEquals(Material.STONE, p.seenType(1, 64, 8));
            assertFalse(p.seesBlockEntity(1, 64, 8));
        }
    }
}
