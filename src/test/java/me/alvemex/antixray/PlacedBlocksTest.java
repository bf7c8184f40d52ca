/*
 * Checks that an ore a player placed is sent as itself, and that the spot is hidden again once the
 * ore is broken or removed by an entity or block explosion. resent() forces a fresh chunk send by
 * unloading the chunk and teleporting the player in place, then reads what the client sees at the
 * ore.
 */
package me.alvemex.antixray;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.junit.jupiter.api.Test;

class PlacedBlocksTest {

    @Test
    void placedOreStaysVisibleUntilBrokenOrBlownUp() throws Exception {
        try (TestServer t = new TestServer()) {
            t.start();
            Player p = t.join("Alex");
            Block ore = t.world.getBlockAt(-8, 30, -8);
            p.placeBlock(ore, Material.DIAMOND_ORE);
            assertEquals(Material.DIAMOND_ORE, resent(t, p));

            p.breakBlock(ore);
            // The ore is put back with a plain setType and no place event, so it counts as natural
            // and is hidden.
            ore.setType(Material.DIAMOND_ORE);
            assertEquals(Material.STONE, resent(t, p));

            p.placeBlock(ore, Material.DIAMOND_ORE);
            t.server.getPluginManager().callEvent(new EntityExplodeEvent(ore.getLocation(), List.of(ore)));
            assertEquals(Material.STONE, resent(t, p));

            p.placeBlock(ore, Material.DIAMOND_ORE);
            t.server.getPluginManager().callEvent(new BlockExplodeEvent(t.world.getBlockAt(-8, 40, -8), List.of(ore)));
            assertEquals(Material.STONE, resent(t, p));
        }
    }

    private static Material resent(TestServer t, Player p) {
        t.world.unloadChunk(-1, -1);
        p.teleport(p.getLocation());
        return p.seenType(-8, 30, -8);
    }
}
