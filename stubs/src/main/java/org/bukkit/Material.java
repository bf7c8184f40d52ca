// Stand-in for the Paper server: the materials that the plug-in, its config, its menus and the example use.
package org.bukkit;

import java.util.Locale;

import org.bukkit.block.data.BlockData;

public enum Material {
    // Properties: b block, s solid, o occluding, l legacy; none is an item.
    AIR("b"), CAVE_AIR("b"),
    STONE("bso"), GRANITE("bso"), DIORITE("bso"), ANDESITE("bso"), DEEPSLATE("bso"), TUFF("bso"),
    COBBLESTONE("bso"), DIRT("bso"), GRASS_BLOCK("bso"), BEDROCK("bso"), GLASS("bs"), WATER("b"), LAVA("b"),
    NETHERRACK("bso"), BASALT("bso"), BLACKSTONE("bso"), END_STONE("bso"),
    COAL_ORE("bso"), IRON_ORE("bso"), COPPER_ORE("bso"), GOLD_ORE("bso"), REDSTONE_ORE("bso"),
    LAPIS_ORE("bso"), DIAMOND_ORE("bso"), EMERALD_ORE("bso"),
    DEEPSLATE_COAL_ORE("bso"), DEEPSLATE_IRON_ORE("bso"), DEEPSLATE_COPPER_ORE("bso"), DEEPSLATE_GOLD_ORE("bso"),
    DEEPSLATE_REDSTONE_ORE("bso"), DEEPSLATE_LAPIS_ORE("bso"), DEEPSLATE_DIAMOND_ORE("bso"),
    DEEPSLATE_EMERALD_ORE("bso"), NETHER_GOLD_ORE("bso"), NETHER_QUARTZ_ORE("bso"), ANCIENT_DEBRIS("bso"),
    CHEST("bs"), TRAPPED_CHEST("bs"), BARREL("bso"), SPAWNER("bs"),
    GRAY_STAINED_GLASS_PANE("bs"), BEACON("bs"), BARRIER("bs"), LEVER("b"), REDSTONE_TORCH("b"), REPEATER("b"),
    ARROW(""), LIME_DYE(""), GRAY_DYE(""), CLOCK(""), COMPASS(""), BOOK(""), ENDER_EYE(""),
    LEGACY_STONE("bsol");

    private final String properties;

    Material(String properties) {
        this.properties = properties;
    }

    public boolean isBlock() {
        return properties.indexOf('b') >= 0;
    }

    public boolean isAir() {
        return this == AIR || this == CAVE_AIR;
    }

    public boolean isSolid() {
        return properties.indexOf('s') >= 0;
    }

    public boolean isOccluding() {
        return properties.indexOf('o') >= 0;
    }

    public boolean isLegacy() {
        return properties.indexOf('l') >= 0;
    }

    public BlockData createBlockData() {
        return new BlockData(this);
    }

    /** By name, case-insensitive, with or without the minecraft: namespace; null when unknown. */
    public static Material matchMaterial(String name) {
        // Unlike Bukkit, the namespace is removed anywhere in the name, each space becomes its own
        // underscore, other non-word characters stay, and a null name throws NullPointerException
        // rather than IllegalArgumentException.
        String key = name.trim().toUpperCase(Locale.ROOT).replace("MINECRAFT:", "").replace(' ', '_');
        try {
            return valueOf(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
