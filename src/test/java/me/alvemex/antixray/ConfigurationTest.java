/*
 * Covers configuration handling. Invalid values are skipped, clamped or replaced by defaults, each
 * with a log line. An older config is backed up unchanged and migrated to version 4, keeping user
 * values, dropping keys no longer known and adding new ones. A reload applies edited messages and
 * a new engine type, taking the packet handler out of a connected player's pipeline.
 */
package me.alvemex.antixray;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import me.alvemex.antixray.config.Settings;

import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class ConfigurationTest {

    @Test
    void invalidValuesAreSkippedClampedOrFallBack() throws Exception {
        try (TestServer t = new TestServer("hidden-blocks", List.of("*_ORE", "SHINY_ROCK"), "proximity.distance", 500,
                "update-radius", 0, "engine.type", "warp", "engine.mode", 3, "monitor.style", "neon")) {
            Settings s = t.start().settings();
            // The wildcard expands to every material ending in _ORE, in Material order, while the
            // unknown name is dropped and logged.
            assertEquals(Arrays.stream(Material.values()).filter(m -> m.name().endsWith("_ORE")).toList(), List.copyOf(s.hiddenBlocks));
            // Out-of-range numbers are clamped: 500 becomes the top of 128, and 0 becomes the
            // bottom of 1.
            assertEquals(128, s.proximityDistance);
            assertEquals(1, s.updateRadius);
            // Unknown engine type falls back to AUTO, mode 3 to 1, and an unknown monitor style to
            // BOSSBAR.
            assertEquals(Settings.EngineType.AUTO, s.engineType);
            assertEquals(1, s.engineMode);
            assertEquals(Settings.MonitorStyle.BOSSBAR, s.monitorStyle);
            String log = String.join("\n", t.server.log());
            for (String line : List.of("[INFO] [AntiXray] hidden-blocks: \"SHINY_ROCK\"", "[WARNING] [AntiXray] engine.type: unknown value \"warp\"",
                    "[WARNING] [AntiXray] engine.mode must be 1 or 2", "[WARNING] [AntiXray] monitor.style: unknown value \"neon\"")) {
                assertTrue(log.contains(line), line);
            }
        }
    }

    @Test
    void oldConfigIsKeptAndMigrated() throws Exception {
        try (TestServer t = new TestServer()) {
            t.dataFolder.mkdirs();
            String old = "config-version: 3\nenabled: false\nhidden-blocks: [DIAMOND_ORE]\nupdate-radius: 5\nhide-ores: yes\n";
            Files.writeString(new File(t.dataFolder, "config.yml").toPath(), old);
            t.start();
            // Exactly one backup, named config-old- plus digits, holds the old text byte for byte.
            File[] backups = t.dataFolder.listFiles((d, name) -> name.matches("config-old-\\d+\\.yml"));
            assertEquals(1, backups.length);
            assertEquals(old, Files.readString(backups[0].toPath()));
            YamlConfiguration c = YamlConfiguration.loadConfiguration(new File(t.dataFolder, "config.yml"));
            assertEquals(4, c.getInt("config-version"));
            assertFalse(c.getBoolean("enabled", true));
            assertEquals(List.of("DIAMOND_ORE"), c.getStringList("hidden-blocks"));
            assertEquals(5, c.getInt("update-radius"));
            assertFalse(c.contains("hide-ores"));
            // proximity.distance was absent from the old file, so 24 comes from the bundled
            // default.
            assertEquals(24, c.getInt("proximity.distance"));
        }
    }

    @Test
    void reloadAppliesSettingsMessagesAndEngineType() throws Exception {
        try (TestServer t = new TestServer()) {
            t.start();
            Player p = t.join("Alex");
            // Held from before the reload so the same channel can be checked after it.
            var pipeline = p.getHandle().connection.connection.channel.pipeline();
            assertNotNull(pipeline.get("antixray_chunk"));
            File messages = new File(t.dataFolder, "messages.yml");
            YamlConfiguration m = YamlConfiguration.loadConfiguration(messages);
            m.set("reloaded", "<green>Now on <engine>");
            m.save(messages);
            t.config("engine.type", "api");
            // The reply uses the edited messages.yml, with the engine placeholder filled by the
            // new engine's name.
            assertEquals(List.of("Now on api"), t.console("antixray reload"));
            assertNull(pipeline.get("antixray_chunk"));

            t.world.getBlockAt(-20, 10, -20).setType(Material.DIAMOND_ORE);
            // Block -20 lies in chunk -2 (-20 >> 4); unloading it and teleporting in place sends
            // that chunk again, now through the API engine, which must still hide the ore.
            t.world.unloadChunk(-2, -2);
            p.teleport(p.getLocation());
            t.ticks(2);
            assertEquals(Material.STONE, p.seenType(-20, 10, -20));
        }
    }
}
