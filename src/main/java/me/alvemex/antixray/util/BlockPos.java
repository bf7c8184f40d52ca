package me.alvemex.antixray.util;

/**
 * Packs block positions and chunk coordinates into single longs.
 *
 * <p>Layout of a packed position, high to low bits: x (26), z (26), y (12). This covers x and z
 * within ±33,554,431 and y from -2048 to 2047; every part is sign-extended on unpacking.</p>
 */
public final class BlockPos {

    private static final long MASK_26 = (1L << 26) - 1;
    private static final long MASK_12 = (1L << 12) - 1;

    private BlockPos() {
    }

    public static long pack(int x, int y, int z) {
        return (x & MASK_26) << 38 | (z & MASK_26) << 12 | (y & MASK_12);
    }

    public static int x(long packed) {
        return (int) (packed >> 38);
    }

    public static int y(long packed) {
        // Shifting the 12 low bits to the top and back sign-extends them.
        return (int) (packed << 52 >> 52);
    }

    public static int z(long packed) {
        return (int) (packed << 26 >> 38);
    }

    /** One key per chunk: x in the high 32 bits, z in the low 32. */
    public static long chunkKey(int chunkX, int chunkZ) {
        return (long) chunkX << 32 | chunkZ & 0xFFFFFFFFL;
    }
}
