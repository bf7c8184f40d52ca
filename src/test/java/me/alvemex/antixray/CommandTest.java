/*
 * Runs the /antixray subcommands from the console on a test server, checking exact replies, the
 * writes to config.yml, tab completion, and that a player without the admin permission gets one
 * refusal line.
 */
package me.alvemex.antixray;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class CommandTest {

    @Test
    void consoleCommands() throws Exception {
        try (TestServer t = new TestServer()) {
            t.start();
            t.join("Alex");
            // No subcommand and an unknown one both answer with the help list.
            List<String> help = t.console("antixray");
            assertTrue(help.contains("/antixray selftest [world] - test the engine on a chunk"), help::toString);
            assertEquals(help, t.console("antixray nonsense"));
            List<String> status = t.console("antixray status");
            assertTrue(status.containsAll(List.of("Engine: packet (chunk packet rewriting before send)", "Worlds: world")), status::toString);
            List<String> stats = t.console("antixray stats");
            // The join alone already gave 25 processed chunks.
            assertEquals("Chunks: 25 (0/s)", stats.get(1));
            // debug gives the same output as stats.
            assertEquals(stats, t.console("antixray debug"));
            assertEquals(List.of("Statistics reset."), t.console("antixray resetstats"));
            assertTrue(t.console("antixray stats").get(1).startsWith("Chunks: 0 "));
            assertEquals(List.of("Only players can use this."), t.console("antixray monitor"));

            File file = new File(t.dataFolder, "config.yml");
            // Each toggle is saved to config.yml at once, so reading the file back shows the
            // switch.
            assertEquals(List.of("AntiXray disabled."), t.console("antixray toggle"));
            assertFalse(YamlConfiguration.loadConfiguration(file).getBoolean("enabled"));
            assertEquals(List.of("AntiXray enabled."), t.console("antixray toggle"));
            assertTrue(YamlConfiguration.loadConfiguration(file).getBoolean("enabled"));
            assertEquals(List.of("Reloaded. Engine: packet"), t.console("antixray reload"));

            // The live reply list is read directly because the self-test answers twice: the
            // "Running" line at once and the result only after a tick.
            List<String> replies = t.server.getConsoleSender().messages();
            int before = replies.size();
            t.server.dispatch(t.server.getConsoleSender(), "antixray test");
            assertEquals(List.of("Running the packet self-test on chunk world 0, 0..."), replies.subList(before, replies.size()));
            t.ticks(1);
            assertTrue(replies.get(before + 1).startsWith("Self-test passed: "), replies::toString);
            assertTrue(t.console("antixray selftest world").get(1).startsWith("Self-test passed: "));
            // An unknown world fails at once with a single line.
            assertEquals(List.of("Self-test failed: no such world nowhere"), t.console("antixray selftest nowhere"));

            // Subcommands are completed by prefix, and selftest's argument by world name.
            assertEquals(List.of("status", "stats"), t.server.tabComplete(t.server.getConsoleSender(), "antixray st"));
            assertEquals(List.of("world"), t.server.tabComplete(t.server.getConsoleSender(), "antixray selftest w"));
        }
    }

    @Test
    void playerWithoutAdminPermissionIsRefused() throws Exception {
        try (TestServer t = new TestServer()) {
            t.start();
            Player p = t.join("Steve");
            List<String> replies = t.run(p, "antixray status");
            assertEquals(1, replies.size());
            assertTrue(replies.get(0).contains("permission"));
        }
    }
}
