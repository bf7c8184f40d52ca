package me.alvemex.antixray.obfuscation;

/**
 * Everything the obfuscator needs to read from a chunk snapshot.
 */
public interface ChunkView {

    int sectionCount();

    boolean isSectionEmpty(int section);

    /** Cheap palette pre-check: may section contain any block with bits in {@code mask}? */
    boolean mayContain(int section, byte mask);

    /** Fills {@code out[localY << 8 | localZ << 4 | localX]} with {@link MaterialProfile} flags. */
    void loadFlags(int section, byte[] out);
}
