// Stand-in for the Paper server: a chunk column's sections; the world's blocks live here.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {

    public final Level level;
    public final int x;
    public final int z;
    public final int minY;
    private final LevelChunkSection[] sections;

    public LevelChunk(Level level, int x, int z, int minY, int sectionCount) {
        this.level = level;
        this.x = x;
        this.z = z;
        this.minY = minY;
        sections = new LevelChunkSection[sectionCount];
        for (int i = 0; i < sectionCount; i++) {
            sections[i] = new LevelChunkSection(level.palettedContainerFactory());
        }
    }

    public LevelChunkSection[] getSections() {
        return sections;
    }

    /** World coordinates. */
    public BlockState getBlockState(int x, int y, int z) {
        // An out-of-range y throws here; Minecraft returns air.
        return sections[(y - minY) >> 4].getBlockState(x & 15, y & 15, z & 15);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        // Heightmaps and block entities are not updated, unlike Minecraft.
        return sections[(y - minY) >> 4].setBlockState(x & 15, y & 15, z & 15, state, false);
    }
}
