package me.alvemex.antixray.config;

import java.io.File;
import java.io.IOException;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Loads, migrates and validates {@code config.yml}.
 *
 * <p>Invalid values (unknown material names, unknown modes) are never fatal:
 * they are logged and replaced with the built-in default.
 */
public final class SettingsLoader {

    /** Current config version; files with a lower number get migrated. */
    private static final int CONFIG_VERSION = 4;

    private final JavaPlugin plugin;

    public SettingsLoader(final JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Reads {@code config.yml} from disk and returns a fresh snapshot. */
    public Settings load() {
        migrateOldConfig();
        plugin.saveDefaultConfig();
        plugin.reloadConfig();
        final FileConfiguration config = plugin.getConfig();

        final Settings.EngineType engineType = parseEnum(Settings.EngineType.class,
                config.getString("engine.type", "auto"), Settings.EngineType.AUTO, "engine.type");
        int engineMode = config.getInt("engine.mode", 1);
        if (engineMode != 1 && engineMode != 2) {
            plugin.getLogger().warning("engine.mode must be 1 or 2 (got " + engineMode + ") — using 1.");
            engineMode = 1;
        }

        return new Settings(
                config.getBoolean("enabled", true),
                engineType,
                engineMode,
                clamp(config.getDouble("engine.fake-ore-density", 0.3D), 0.0D, 1.0D),
                parseMaterials(config.getStringList("engine.replaceable-blocks"), "engine.replaceable-blocks"),
                parseMaterials(config.getStringList("hidden-blocks"), "hidden-blocks"),
                // Proximity anti-xray section.
                config.getBoolean("proximity.enabled", true),
                (int) clamp(config.getInt("proximity.distance", 24), 1, 128),
                config.getBoolean("proximity.ray-trace", true),
                (int) clamp(config.getInt("proximity.check-interval-ticks", 10), 1, 200),
                config.getBoolean("proximity.hide-exposed-ores", true),
                parseMaterials(config.getStringList("proximity.blocks"), "proximity.blocks"),
                // Update handling.
                (int) clamp(config.getInt("update-radius", 2), 1, 6),
                new HashSet<>(config.getStringList("disabled-worlds")),
                // Monitor.
                parseEnum(Settings.MonitorStyle.class, config.getString("monitor.style", "BOSSBAR"),
                        Settings.MonitorStyle.BOSSBAR, "monitor.style"),
                config.getBoolean("show-player-placed-blocks", true),
                config.getBoolean("debug", false)
        );
    }

    /** Persists a single path in {@code config.yml} and flushes it to disk. */
    public void set(final String path, final Object value) {
        plugin.getConfig().set(path, value);
        plugin.saveConfig();
    }

    // ---------------------------------------------------------------------
    // Migration
    // ---------------------------------------------------------------------

    /**
     * Detects configs older than {@link #CONFIG_VERSION} and transplants the
     * enabled flag, the hidden blocks and the update radius into the fresh
     * default file. The old file is preserved as {@code config-old-<ts>.yml}.
     */
    private void migrateOldConfig() {
        final File configFile = new File(plugin.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            return; // Fresh install: saveDefaultConfig() will write the bundled config.
        }
        final YamlConfiguration old = YamlConfiguration.loadConfiguration(configFile);
        if (old.getInt("config-version", 0) >= CONFIG_VERSION) {
            return; // Already on the latest layout.
        }

        // Move the old file out of the way; saveDefaultConfig() will copy the
        // current bundled config.yml to config.yml.
        final File backup = new File(plugin.getDataFolder(), "config-old-" + System.currentTimeMillis() + ".yml");
        if (!configFile.renameTo(backup)) {
            return; // Could not move it aside; leave the directory untouched.
        }
        plugin.getLogger().warning("Old config found — saved a copy as " + backup.getName()
                + " and created a new one.");

        plugin.saveDefaultConfig();
        final YamlConfiguration fresh = YamlConfiguration.loadConfiguration(configFile);
        if (old.isBoolean("enabled")) {
            fresh.set("enabled", old.getBoolean("enabled"));
        }
        if (old.isList("hidden-blocks")) {
            fresh.set("hidden-blocks", old.getStringList("hidden-blocks"));
        }
        if (old.isInt("update-radius")) {
            fresh.set("update-radius", old.getInt("update-radius"));
        }
        try {
            fresh.save(configFile);
        } catch (IOException e) {
            plugin.getLogger().log(Level.WARNING, "Failed to save the migrated config", e);
        }
    }

    // ---------------------------------------------------------------------
    // Validation
    // ---------------------------------------------------------------------

    /**
     * Resolves a list of material names, supporting {@code *} wildcards
     * (e.g. {@code *_ORE} expands to every ore in this version). Entries that
     * match nothing — typo'd names or blocks missing in this version — are
     * skipped with an info log.
     */
    private Set<Material> parseMaterials(final List<String> names, final String path) {
        final Set<Material> result = EnumSet.noneOf(Material.class);
        for (String raw : names) {
            final String name = raw.trim().toUpperCase(Locale.ROOT);
            if (name.isEmpty()) {
                continue;
            }
            if (name.contains("*")) {
                final Pattern pattern = Pattern.compile(Pattern.quote(name).replace("*", "\\E.*\\Q"));
                final int before = result.size();
                for (Material material : Material.values()) {
                    if (isUsableBlock(material) && pattern.matcher(material.name()).matches()) {
                        result.add(material);
                    }
                }
                if (result.size() == before) {
                    plugin.getLogger().info(path + ": pattern \"" + raw
                            + "\" does not match any block in this version.");
                }
                continue;
            }
            final Material material = Material.matchMaterial(name);
            if (material == null || !isUsableBlock(material)) {
                plugin.getLogger().info(path + ": \"" + raw
                        + "\" does not exist in this server version — skipping.");
                continue;
            }
            result.add(material);
        }
        return result;
    }

    /**
     * A usable block is a non-air, non-legacy block material; {@code isBlock()}
     * alone also returns true for legacy constants.
     */
    static boolean isUsableBlock(final Material material) {
        return material.isBlock() && !material.isLegacy() && !material.isAir();
    }

    private <E extends Enum<E>> E parseEnum(final Class<E> type, final String value, final E fallback,
                                            final String path) {
        try {
            return Enum.valueOf(type, value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException | NullPointerException e) {
            plugin.getLogger().warning(path + ": unknown value \"" + value + "\" — using "
                    + fallback.name().toLowerCase(Locale.ROOT) + ".");
            return fallback;
        }
    }

    private static double clamp(final double value, final double min, final double max) {
        return Math.max(min, Math.min(max, value));
    }
}
