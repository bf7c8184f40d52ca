/*
 * Covers the plug-in's lifecycle. A normal start writes its config files, passes the packet
 * self-test and adds a handler named antixray_chunk to each joined player's pipeline, which
 * shutdown removes. A Paper world config with anti-xray enabled produces a warning. A class loader
 * that hides a Paper event class makes the plug-in disable itself.
 */
package me.alvemex.antixray;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;

class StartStopTest {

    /** A parent loader without the plug-in's classes (its own loader defines them) and without the named class. */
    static ClassLoader without(String refused) {
        return new ClassLoader(StartStopTest.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                // Refusing me.alvemex classes makes the child loader define them itself, so they
                // resolve through this parent and the refused class really fails to load.
                if (name.startsWith("me.alvemex.") || name.equals(refused)) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            }
        };
    }

    static boolean logged(TestServer t, String text) {
        return t.server.log().stream().anyMatch(line -> line.contains(text));
    }

    @Test
    void enablesWithThePacketEngineAndUnhooksPlayersOnDisable() throws Exception {
        try (TestServer t = new TestServer()) {
            t.start();
            assertTrue(new File(t.dataFolder, "config.yml").isFile());
            assertTrue(new File(t.dataFolder, "messages.yml").isFile());
            assertTrue(logged(t, "Packet engine self-test OK"));
            assertTrue(logged(t, "enabled — engine: packet"));
            Player player = t.join("alex");
            var pipeline = player.getHandle().connection.connection.channel.pipeline();
            assertNotNull(pipeline.get("antixray_chunk"));
            t.server.shutdown();
            player.flushChannel();
            assertNull(pipeline.get("antixray_chunk"));
        }
    }

    @Test
    void warnsWhenPaperAntiXrayIsOn() throws Exception {
        // The file goes in the working directory's config folder, so the finally block deletes it
        // and later tests do not see it.
        File file = new File("config/paper-world-defaults.yml");
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), "anticheat:\n  anti-xray:\n    enabled: true\n");
        try (TestServer t = new TestServer()) {
            t.start();
            assertTrue(logged(t, "[WARNING] [AntiXray] Paper's built-in anti-xray is enabled"));
        } finally {
            file.delete();
        }
    }

    @Test
    void disablesItselfWithoutPaper() throws Exception {
        try (TestServer t = new TestServer()) {
            // A missing PlayerChunkLoadEvent class is taken as the sign that the server is not
            // Paper.
            Plugin plugin = t.server.loadPlugin(TestServer.CLASSES, without("io.papermc.paper.event.packet.PlayerChunkLoadEvent"));
            assertFalse(plugin.isEnabled());
            assertTrue(logged(t, "[SEVERE] [AntiXray] AntiXray requires Paper"));
        }
    }
}
