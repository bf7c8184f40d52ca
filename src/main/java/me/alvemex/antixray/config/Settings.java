/*
 * Immutable holder for the plugin's configuration, read through public final fields and two
 * helpers. SettingsLoader in the same package calls the package-private constructor after it has
 * already clamped the numbers and resolved names into materials and enum values. The constructor
 * wraps each material set in an unmodifiable copy and copies the world names, so a snapshot does
 * not change once it is built.
 */
package me.alvemex.antixray.config;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import org.bukkit.Material;

/**
 * Immutable, validated snapshot of {@code config.yml}.
 */
public final class Settings {

    public enum EngineType { AUTO, PACKET, API }

    public enum MonitorStyle { BOSSBAR, ACTIONBAR }

    public final boolean enabled;
    public final EngineType engineType;
    /** Either 1 or 2. */
    public final int engineMode;
    /**
     * Chance of a fake ore. The loader clamps it to 0.0–1.0, and an out-of-range value becomes the
     * nearest bound.
     */
    public final double fakeOreDensity;
    /** Solid blocks eligible to become false ores. */
    public final Set<Material> replaceableBlocks;
    /** Protected blocks to hide. */
    public final Set<Material> hiddenBlocks;
    public final boolean proximityEnabled;
    /**
     * Clamped by the loader to 1–128.
     */
    public final int proximityDistance;
    public final boolean proximityRayTrace;
    /**
     * Clamped by the loader to 1–200 ticks.
     */
    public final int proximityIntervalTicks;
    /** Also hide exposed protected blocks. */
    public final boolean hideExposedOres;
    /** Blocks the proximity pass can reveal. */
    public final Set<Material> proximityBlocks;
    /**
     * Clamped by the loader to 1–6.
     */
    public final int updateRadius;
    /**
     * World names exactly as listed in the config.
     */
    public final Set<String> disabledWorlds;
    public final MonitorStyle monitorStyle;
    public final boolean showPlayerPlaced;
    public final boolean debug;

    Settings(boolean enabled, EngineType engineType, int engineMode, double fakeOreDensity,
             Set<Material> replaceableBlocks, Set<Material> hiddenBlocks,
             boolean proximityEnabled, int proximityDistance, boolean proximityRayTrace,
             int proximityIntervalTicks, boolean hideExposedOres, Set<Material> proximityBlocks,
             int updateRadius, Set<String> disabledWorlds, MonitorStyle monitorStyle,
             boolean showPlayerPlaced, boolean debug) {
        this.enabled = enabled;
        this.engineType = engineType;
        this.engineMode = engineMode;
        this.fakeOreDensity = fakeOreDensity;
        this.replaceableBlocks = immutable(replaceableBlocks);
        this.hiddenBlocks = immutable(hiddenBlocks);
        this.proximityEnabled = proximityEnabled;
        this.proximityDistance = proximityDistance;
        this.proximityRayTrace = proximityRayTrace;
        this.proximityIntervalTicks = proximityIntervalTicks;
        this.hideExposedOres = hideExposedOres;
        this.proximityBlocks = immutable(proximityBlocks);
        this.updateRadius = updateRadius;
        this.disabledWorlds = Set.copyOf(disabledWorlds);
        this.monitorStyle = monitorStyle;
        this.showPlayerPlaced = showPlayerPlaced;
        this.debug = debug;
    }

    /**
     * The empty case must be handled first, because EnumSet.copyOf throws IllegalArgumentException
     * for an empty collection that is not itself an EnumSet.
     */
    private static Set<Material> immutable(Set<Material> set) {
        return set.isEmpty() ? Collections.emptySet()
                : Collections.unmodifiableSet(EnumSet.copyOf(set));
    }

    /**
     * Matching is exact and case-sensitive, so any world not listed, including a differently cased
     * name, counts as enabled.
     */
    public boolean isWorldEnabled(String worldName) {
        return !disabledWorlds.contains(worldName);
    }

    /** True when exposed-ore positions must be tracked. */
    public boolean trackExposedOres() {
        return proximityEnabled && hideExposedOres;
    }
}
