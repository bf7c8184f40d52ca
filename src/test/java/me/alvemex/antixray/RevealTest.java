/*
 * Checks the events that reveal hidden ores. Damaging a block reveals nearby ores to the digger
 * alone. Breaking a block reveals them to other players in view. An explosion reveals the ores it
 * exposes one tick later. An exposed ore on a chunk border stays hidden until its neighbouring
 * chunk is loaded.
 */
package me.alvemex.antixray;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.junit.jupiter.api.Test;

class RevealTest {

    @Test
    void diggingRevealsToTheDiggerAndBreakingToPlayersInView() throws Exception {
        try (TestServer t = new TestServer()) {
            t.start();
            t.world.getBlockAt(8, 58, 10).setType(DIAMOND_ORE);
            t.world.getBlockAt(12, 58, 12).setType(GOLD_ORE);
            Player digger = t.join("digger");
            Player watcher = t.join("watcher");

            // Damaging (8,58,9), next to the ore at z 10, shows that ore only to the digger.
            t.server.getPluginManager().callEvent(new BlockDamageEvent(digger, t.world.getBlockAt(8, 58, 9)));
            assertEquals(DIAMOND_ORE, digger.seenType(8, 58, 10));
            assertEquals(STONE, watcher.seenType(8, 58, 10));

            Block broken = t.world.getBlockAt(12, 58, 11);
            // The event is called while the block is still stone, and air is set afterwards, as in
            // a server break.
            t.server.getPluginManager().callEvent(new BlockBreakEvent(broken, digger));
            broken.setType(AIR);
            assertEquals(GOLD_ORE, watcher.seenType(12, 58, 12));
        }
    }

    @Test
    void explosionRevealsNewlyExposedOresOneTickLater() throws Exception {
        try (TestServer t = new TestServer()) {
            t.start();
            t.world.getBlockAt(8, 55, 12).setType(DIAMOND_ORE);
            Player player = t.join("alex");
            Block center = t.world.getBlockAt(8, 55, 11);
            Block destroyed = t.world.getBlockAt(8, 55, 10);
            center.setType(AIR);
            destroyed.setType(AIR);

            t.server.getPluginManager().callEvent(new EntityExplodeEvent(center.getLocation(), List.of(destroyed)));
            // Right after the event the ore is still stone; two ticks later it has been sent again
            // as diamond ore.
            assertEquals(STONE, player.seenType(8, 55, 12));
            t.ticks(2);
            assertEquals(DIAMOND_ORE, player.seenType(8, 55, 12));
        }
    }

    @Test
    void borderOreWaitsForItsNeighbourChunk() throws Exception {
        try (TestServer t = new TestServer("proximity.hide-exposed-ores", false)) {
            t.start();
            t.world.getBlockAt(47, 30, 8).setType(DIAMOND_ORE);
            t.world.getBlockAt(48, 30, 8).setType(AIR);
            // The air at x 48 lies in chunk 3, which is unloaded. The ore at x 47 in chunk 2 is
            // therefore not known to be exposed and stays hidden.
            t.world.unloadChunk(3, 0);
            Player player = t.join("alex");
            t.ticks(5);
            assertEquals(STONE, player.seenType(47, 30, 8));

            // Moving the player closer loads chunk 3 again, and its air then reveals the ore.
            player.teleport(new Location(t.world, 24, 64, 8));
            t.ticks(2);
            assertEquals(DIAMOND_ORE, player.seenType(47, 30, 8));
        }
    }
}
