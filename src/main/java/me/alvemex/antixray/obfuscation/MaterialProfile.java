package me.alvemex.antixray.obfuscation;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.alvemex.antixray.config.Settings;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/**
 * Precomputed per-material obfuscation profile, so the hot path is a byte lookup
 * plus a short weighted scan.
 */
public final class MaterialProfile {

    public static final byte OCCLUDING = 1;
    public static final byte HIDDEN = 2;     // in hidden-blocks
    public static final byte PROXIMITY = 4;  // handled by the proximity engine instead
    public static final byte REPLACEABLE = 8;
    public static final byte DEEPSLATE = 16;
    public static final byte NETHER = 32;
    public static final byte STONE_ORE = 64; // XXX_ORE that is not deep/nether

    /** Flags of blocks the obfuscator hides. */
    public static final byte TARGET_MASK = HIDDEN | PROXIMITY;

    /** Indices of the base replacements in the replacement table. */
    public static final int STONE = 0;
    public static final int DEEPSLATE_BLOCK = 1;
    public static final int NETHERRACK = 2;
    public static final int END_STONE = 3;
    public static final int FIRST_FAKE = 4;

    private final Settings settings;
    /**
     * Indexed by ordinal. Non-block and legacy materials keep flags 0.
     */
    private final byte[] flags;             // by Material ordinal
    private final boolean[] tracked;        // membership in hidden+proximity lists
    private final Material[] replacements;  // index -> fake material
    private final BlockData[] replacementData;

    // Fake-ore pools: [pool][section offset by 128][cumulative weight]
    private static final int POOL_STONE = 0;
    private static final int POOL_DEEPSLATE = 1;
    private static final int POOL_NETHER = 2;
    private static final int SECTIONS = 256;
    private final int[][] poolKinds;         // replacement ids per pool
    private final int[][][] poolCumulative;  // cumulative weights per pool per section
    private final int[][] poolTotal;

    public MaterialProfile(Settings settings) {
        this.settings = settings;
        Material[] all = Material.values();
        flags = new byte[all.length];
        tracked = new boolean[all.length];

        // The first four entries must stay in the order of STONE, DEEPSLATE_BLOCK, NETHERRACK and
        // END_STONE.
        List<Material> table = new ArrayList<>(List.of(Material.STONE, Material.DEEPSLATE, Material.NETHERRACK, Material.END_STONE));
        // Build pick lists, then freeze to primitive arrays.
        List<List<Integer>> pools = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        for (Material material : all) {
            if (!material.isBlock() || material.isLegacy()) continue;
            String name = material.name();
            byte f = 0;
            if (material.isOccluding()) f |= OCCLUDING;
            if (settings.hiddenBlocks.contains(material)) f |= HIDDEN;
            if (settings.proximityEnabled && settings.proximityBlocks.contains(material)) f |= PROXIMITY;
            if (settings.engineMode == 2 && settings.replaceableBlocks.contains(material)) f |= REPLACEABLE;
            // Tuff counts as deepslate, so it takes deepslate replacements and the deepslate pool.
            if (name.startsWith("DEEPSLATE") || material == Material.TUFF) f |= DEEPSLATE;
            if (name.startsWith("NETHER") || material == Material.ANCIENT_DEBRIS
                    || material == Material.BASALT || material == Material.BLACKSTONE) f |= NETHER;
            // STONE_ORE marks plain ores, so they fall back to stone even below y 0.
            if (name.endsWith("_ORE") && (f & (DEEPSLATE | NETHER)) == 0) f |= STONE_ORE;
            flags[material.ordinal()] = f;
            tracked[material.ordinal()] = settings.hiddenBlocks.contains(material)
                    || settings.proximityBlocks.contains(material);

            // Mode 2: every solid occluding hidden block joins the replacement table;
            // nether, deepslate and stone ores go to their own fake-ore pools.
            if (settings.engineMode == 2 && (f & HIDDEN) != 0 && (f & OCCLUDING) != 0 && material.isSolid()) {
                int index = table.size();
                table.add(material);
                // Nether is checked first, then deepslate. Hidden blocks that are in neither and
                // not named _ORE join the table but no pool.
                if ((f & NETHER) != 0) pools.get(POOL_NETHER).add(index);
                else if ((f & DEEPSLATE) != 0) pools.get(POOL_DEEPSLATE).add(index);
                else if (name.endsWith("_ORE")) pools.get(POOL_STONE).add(index);
            }
        }
        replacements = table.toArray(new Material[0]);
        replacementData = new BlockData[this.replacements.length];
        for (int i = 0; i < replacements.length; i++) {
            replacementData[i] = replacements[i].createBlockData();
        }

        poolKinds = new int[3][];
        poolCumulative = new int[3][SECTIONS][];
        poolTotal = new int[3][SECTIONS];
        for (int pool = 0; pool < 3; pool++) {
            int[] kinds = toArray(pools.get(pool));
            poolKinds[pool] = kinds;
            for (int section = 0; section < SECTIONS; section++) {
                // The section index is offset by 128, and weights are taken at the section's
                // middle. For example, section 128 gives y 8, and section 124 gives y -56.
                int y = (section - 128 << 4) + 8;
                int[] cumulative = new int[kinds.length];
                int total = 0;
                for (int i = 0; i < kinds.length; i++) {
                    total += naturalWeight(replacements[kinds[i]], y);
                    cumulative[i] = total;
                }
                poolCumulative[pool][section] = cumulative;
                poolTotal[pool][section] = total;
            }
        }
    }

    /**
     * Natural-distribution weight of an ore at height {@code y}; deepslate
     * variants share the weight of their stone ore.
     */
    private static int naturalWeight(Material material, int y) {
        // Reduces a name to its ore base. DEEPSLATE_IRON_ORE becomes "iron", NETHER_QUARTZ_ORE
        // becomes "nether_quartz", and ANCIENT_DEBRIS stays "ancient_debris". A weight of 0 means
        // the ore is never picked at that height.
        String base = material.name().toLowerCase(Locale.ROOT)
                .replaceFirst("^deepslate_", "").replaceFirst("_ore$", "");
        return switch (base) {
            case "coal" -> y < 0 ? 3 : y >= 40 ? 45 : 30;
            case "copper" -> (y < -16 || y > 112) ? 1 : 25;
            case "iron" -> y >= 80 ? 15 : 22;
            case "lapis" -> y <= 64 ? 6 : 0;
            case "gold" -> y <= 32 ? 8 : 1;
            case "redstone" -> y <= 15 ? 18 : 0;
            case "diamond" -> y <= 16 ? (y <= -32 ? 18 : 10) : 0;
            case "emerald" -> y >= -16 ? 1 : 0;
            case "nether_quartz" -> 70;
            case "nether_gold" -> 25;
            case "ancient_debris" -> (y >= 8 && y <= 119) ? 3 : 0;
            default -> 5; // other ores
        };
    }

    public Settings settings() { return settings; }

    public boolean isTrackedWhenPlaced(Material material) { return tracked[material.ordinal()]; }

    public byte flags(Material material) { return flags[material.ordinal()]; }

    public Material[] replacements() { return replacements; }

    public BlockData replacementData(int kind) { return replacementData[kind]; }

    /** Base replacement for a flag class in the player's dimension. */
    public static int baseReplacement(byte flags, int y, World.Environment environment) {
        // The dimension overrides the flags: everything in the nether becomes netherrack, and
        // everything in the end becomes end stone.
        if (environment == World.Environment.NETHER) return NETHERRACK;
        if (environment == World.Environment.THE_END) return END_STONE;
        if ((flags & DEEPSLATE) != 0) return DEEPSLATE_BLOCK;
        if ((flags & STONE_ORE) != 0) return STONE;
        // Blocks that are neither deepslate nor plain ores take the stone type of their height.
        return y < 0 ? DEEPSLATE_BLOCK : STONE;
    }

    /**
     * Chooses a fake ore for a position, weighted by the natural distribution at
     * its depth and the surrounding stone type.
     *
     * @param hash per-position entropy
     * @return replacement id, or -1 if the position must stay filler
     */
    public int pickFakeOre(byte flags, World.Environment environment, int y, int hash) {
        int pool = environment == World.Environment.NETHER ? POOL_NETHER
                : environment == World.Environment.THE_END ? -1
                : (flags & DEEPSLATE) != 0 ? POOL_DEEPSLATE : POOL_STONE;
        if (pool < 0) return -1;
        // Clamped to the table's 256 sections, which covers y -2048 to 2047.
        int section = Math.max(0, Math.min(SECTIONS - 1, (y >> 4) + 128));
        int total = poolTotal[pool][section];
        if (total == 0) return -1;
        // Weighted pick. For example, with coal 30 and iron 22 the cumulative weights are [30,
        // 52], so a roll of 40 picks iron.
        int roll = (hash & 0x7fffffff) % total;
        int[] cumulative = poolCumulative[pool][section];
        for (int i = 0; i < cumulative.length; i++) {
            if (roll < cumulative[i]) return poolKinds[pool][i];
        }
        // Not reached when total > 0, since the roll is always below the last cumulative weight.
        return -1;
    }

    private static int[] toArray(List<Integer> list) {
        int[] array = new int[list.size()];
        for (int i = 0; i < array.length; i++) array[i] = list.get(i);
        return array;
    }
}
