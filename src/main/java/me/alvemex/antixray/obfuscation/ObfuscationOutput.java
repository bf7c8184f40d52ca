package me.alvemex.antixray.obfuscation;

/** Receives engine output for one chunk. */
public interface ObfuscationOutput {

    /** Chunk-local coordinates (x 0..15, y world, z 0..15), replacement index. */
    void replace(int section, int x, int y, int z, int replacement);

    /** A hidden block on the chunk's horizontal border. */
    void borderCandidate(int x, int y, int z);

    /** A hidden block that may need revealing to nearby players. */
    void proximityCandidate(int x, int y, int z);
}
