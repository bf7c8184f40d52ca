package me.alvemex.antixray;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ApiEngineTest {

    @Test
    void apiEngineHidesOresWithBlockChangesAfterTheChunk() throws Exception {
        try (TestServer t = new TestServer("engine.type", "api")) {
            t.start();
            assertTrue(t.console("antixray status").get(2).startsWith("Engine: api "));
            t.world.getBlockAt(2, 30, 2).setType(DIAMOND_ORE);
            Player player = t.join("alex");
            // Two ticks let the block changes sent after the chunk reach the client.
            t.ticks(2);
            assertEquals(STONE, player.seenType(2, 30, 2));
        }
    }

    @Test
    void fallsBackToTheApiEngineWithoutThePacketClasses() throws Exception {
        String packet = "net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket";
        try (TestServer t = new TestServer()) {
            // Loads the plugin from a class set without the packet class, so the status names that
            // class as the fallback reason.
            t.server.loadPlugin(TestServer.CLASSES, StartStopTest.without(packet));
            String engine = t.console("antixray status").get(2);
            assertTrue(engine.startsWith("Engine: api (fallback — ") && engine.contains(packet), engine);
            t.world.getBlockAt(2, 30, 2).setType(DIAMOND_ORE);
            Player player = t.join("alex");
            t.ticks(2);
            assertEquals(STONE, player.seenType(2, 30, 2));
        }
    }
}
