package me.alvemex.antixray.obfuscation;

import java.util.Arrays;
import java.util.Set;

import me.alvemex.antixray.config.Settings;
import me.alvemex.antixray.util.BlockPos;

import org.bukkit.World;

/**
 * The obfuscation algorithm. Hides hidden and proximity blocks behind base
 * replacements; in engine mode 2 it also scatters fake ores over enclosed
 * occluding blocks.
 */
public final class ChunkObfuscator {

    /**
     * Exposure classes returned by exposure().
     */
    private static final int EXPOSED = 0;
    private static final int ENCLOSED = 1;
    private static final int BORDER = 2;
    /**
     * Fraction of blocks filled inside a chosen cell, unless the density setting is higher.
     */
    private static final double VEIN_FILL = 0.75D;
    private static final int CELL_SALT = 0x5BD1E995;

    private static final ThreadLocal<Buffers> BUFFERS = ThreadLocal.withInitial(Buffers::new);

    public static final class Result {
        public int ores;          // blocks flagged hidden that were scanned
        public int oresHidden;
        public int proximityHidden;
        public int exposed;
        public int fake;

        public int hidden() { return oresHidden + proximityHidden; }
    }

    private final long salt;

    public ChunkObfuscator(long salt) {
        this.salt = salt;
    }

    /**
     * @param playerPlaced packed positions of player-placed blocks, or null
     */
    public Result obfuscate(ChunkView view, MaterialProfile profile, World.Environment environment,
                            int minY, int chunkX, int chunkZ, Set<Long> playerPlaced, ObfuscationOutput out) {
        Settings settings = profile.settings();
        final boolean mode2 = settings.engineMode == 2;
        final boolean trackExposed = settings.trackExposedOres();
        final double density = settings.fakeOreDensity;
        // These are two chances out of 1024. For example, density 0.3 gives fillChance 768 and
        // cellChance 409, so about 40% of 2x2x2 cells are picked and 75% of blocks within them,
        // roughly 0.3 overall. At density 0.9, fillChance is 921 and every cell is picked.
        final int fillChance = (int) (Math.max(VEIN_FILL, density) * 1024);
        final int cellChance = (int) (Math.min(1.0D, density / VEIN_FILL) * 1024);

        final int sections = view.sectionCount();
        Buffers buffers = BUFFERS.get();
        buffers.reset(sections);
        Result result = new Result();
        // Mode 2 also scans replaceable blocks, because they are the candidates for fake ores.
        final byte scanMask = mode2 ? (byte) (MaterialProfile.HIDDEN | MaterialProfile.PROXIMITY | MaterialProfile.REPLACEABLE) : (MaterialProfile.HIDDEN | MaterialProfile.PROXIMITY);

        for (int s = 0; s < sections; s++) {
            // Skips sections that are empty or whose palette cannot contain any scanned flag,
            // without loading their flags.
            if (view.isSectionEmpty(s) || !view.mayContain(s, scanMask)) continue;
            byte[] flags = buffers.flags(view, s);
            for (int i = 0; i < 4096; i++) {
                byte f = flags[i];
                if ((f & scanMask) == 0) continue;
                // Index layout is ly<<8 | z<<4 | x. For example, i = 291 gives x 3, z 2, ly 1.
                int x = i & 15;
                int z = (i >> 4) & 15;
                int ly = i >> 8;
                int y = minY + (s << 4) + ly;

                // Blocks a player placed stay real.
                if (playerPlaced != null && (f & MaterialProfile.TARGET_MASK) != 0
                        && playerPlaced.contains(BlockPos.pack((chunkX << 4) + x, y, (chunkZ << 4) + z))) {
                    continue;
                }

                if ((f & MaterialProfile.PROXIMITY) != 0) {
                    // Proximity blocks are always hidden, exposed or not.
                    out.replace(s, x, y, z, MaterialProfile.baseReplacement(f, y, environment));
                    out.proximityCandidate(x, y, z);
                    result.proximityHidden++;
                    continue;
                }

                // Exposure is computed only for blocks that are not proximity blocks, since those
                // skip this step.
                int exposure = exposure(view, buffers, s, x, ly, z);
                if ((f & MaterialProfile.HIDDEN) != 0) {
                    result.ores++;
                    if (exposure == EXPOSED) {
                        result.exposed++;
                        // Without tracking, an exposed ore stays visible. It is counted in ores
                        // and exposed but not in oresHidden.
                        if (!trackExposed) continue;
                        // With tracking, the exposed ore is still hidden but is registered so it
                        // can be revealed to nearby players.
                        out.proximityCandidate(x, y, z);
                    } else if (exposure == BORDER) {
                        // The block's neighbours in the adjacent chunk were not checked, so it is
                        // reported separately.
                        out.borderCandidate(x, y, z);
                    }
                    out.replace(s, x, y, z, MaterialProfile.baseReplacement(f, y, environment));
                    result.oresHidden++;
                } else if (mode2 && exposure == ENCLOSED) {
                    // Enclosed occluding block: may become a fake ore.
                    if ((f & MaterialProfile.OCCLUDING) == 0) continue;
                    int wx = (chunkX << 4) + x;
                    int wz = (chunkZ << 4) + z;
                    // Halving the coordinates makes each 2x2x2 group share one decision, so fakes
                    // form vein-like clusters. XOR-ing y with CELL_SALT makes this hash differ
                    // from the per-block fill hash.
                    int cell = hash(wx >> 1, (y >> 1) ^ CELL_SALT, wz >> 1);
                    if ((cell & 1023) >= cellChance) continue;
                    int fillHash = hash(wx, y, wz);
                    if ((fillHash & 1023) >= fillChance) continue;
                    // Passes the bits above the ten used for cellChance, so the whole cell draws
                    // the same ore kind. A result of -1, such as in the End, leaves the block
                    // unchanged.
                    int kind = profile.pickFakeOre(f, environment, y, cell >>> 10);
                    if (kind >= 0) {
                        out.replace(s, x, y, z, kind);
                        result.fake++;
                    }
                }
            }
        }
        return result;
    }

    /** EXPOSED, ENCLOSED, or BORDER when enclosed but on the chunk's horizontal border. */
    private int exposure(ChunkView view, Buffers buffers, int s, int x, int ly, int z) {
        byte[] flags = buffers.flags(view, s);
        // This is the same index layout as the scan loop. Neighbours are at ±1 (x), ±16 (z) and
        // ±256 (y).
        int base = (ly << 8) | (z << 4) | x;
        boolean border = false;
        // At x, z = 0 or 15 the neighbour lies in another chunk that this code cannot read, so
        // that side counts as covered but marks the block as BORDER.
        if (x > 0) { if (!occluding(flags[base - 1])) return EXPOSED; } else border = true;
        if (x < 15) { if (!occluding(flags[base + 1])) return EXPOSED; } else border = true;
        if (z > 0) { if (!occluding(flags[base - 16])) return EXPOSED; } else border = true;
        if (z < 15) { if (!occluding(flags[base + 16])) return EXPOSED; } else border = true;
        if (ly < 15) {
            if (!occluding(flags[base + 256])) return EXPOSED;
        } else {
            // In the topmost section, a block at ly 15 is treated as having air above.
            if (s + 1 >= view.sectionCount()) return EXPOSED; // world top: air above
            if (!occluding(buffers.flags(view, s + 1)[(z << 4) | x])) return EXPOSED;
        }
        if (ly > 0) {
            if (!occluding(flags[base - 256])) return EXPOSED;
        } else if (s > 0) {
            // The block below ly 0 is at ly 15 of the lower section. In section 0 there is no
            // check, so the bottom counts as solid.
            if (!occluding(buffers.flags(view, s - 1)[(15 << 8) | (z << 4) | x])) return EXPOSED;
        } // world bottom: solid below
        return border ? BORDER : ENCLOSED;
    }

    private static boolean occluding(byte flags) {
        return (flags & MaterialProfile.OCCLUDING) != 0;
    }

    private int hash(int x, int y, int z) {
        // Mixes the salt with each coordinate and then scrambles the bits. The same salt and
        // position always give the same value.
        long h = salt ^ (x * 0x9E3779B97F4A7C15L) ^ (y * 0xC2B2AE3D27D4EB4FL) ^ (z * 0x165667B19E3779B9L);
        h ^= h >>> 33;
        h *= 0xFF51AFD7ED558CCDL;
        h ^= h >>> 33;
        // Masking off the sign bit keeps the result non-negative for the & 1023 and >>> 10 uses.
        return (int) (h & 0x7fffffff);
    }

    /** Per-caller-thread reusable section flag buffers. */
    private static final class Buffers {
        /**
         * All-zero flags mean non-occluding, so a neighbour in an empty section makes a block
         * EXPOSED.
         */
        private static final byte[] EMPTY = new byte[4096]; // shared all-air section
        private byte[][] flags = new byte[0][];
        private boolean[] loaded = new boolean[0];

        void reset(int sections) {
            // Growing keeps the existing arrays for reuse. The loaded marks are cleared in both
            // branches, so stale flags are never returned.
            if (flags.length < sections) {
                flags = Arrays.copyOf(flags, sections);
                loaded = new boolean[sections];
            } else {
                Arrays.fill(loaded, false);
            }
        }

        byte[] flags(ChunkView view, int section) {
            if (!loaded[section]) {
                loaded[section] = true;
                if (view.isSectionEmpty(section)) {
                    flags[section] = EMPTY;
                } else {
                    byte[] data = flags[section];
                    // A fresh array replaces the shared EMPTY before loading, so EMPTY is never
                    // written.
                    if (data == null || data == EMPTY) flags[section] = data = new byte[4096];
                    view.loadFlags(section, data);
                }
            }
            return flags[section];
        }
    }
}
