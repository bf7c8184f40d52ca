// Stand-in for the Paper server: a copy of a chunk's blocks, readable from any thread.
package org.bukkit;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class ChunkSnapshot {

    private final int x;
    private final int z;
    private final int minY;
    private final LevelChunkSection[] sections;

    ChunkSnapshot(LevelChunk chunk) {
        x = chunk.x;
        z = chunk.z;
        minY = chunk.minY;
        sections = chunk.getSections().clone();
        for (int i = 0; i < sections.length; i++) {
            sections[i] = sections[i].copy();
        }
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    /** Sections counted from the world's bottom. */
    public boolean isSectionEmpty(int section) {
        return sections[section].hasOnlyAir();
    }

    /** Chunk-local x and z, world y. */
    public Material getBlockType(int x, int y, int z) {
        return sections[(y - minY) >> 4].getBlockState(x, y & 15, z).getBlock().material;
    }
}
