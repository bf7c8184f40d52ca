// Stand-in for the Paper server: a chunk of a world; unloading keeps its blocks and persistent data.
package org.bukkit;

import net.minecraft.world.level.chunk.LevelChunk;

import org.bukkit.persistence.PersistentDataContainer;

public class Chunk {

    private final World world;
    private final LevelChunk handle;
    private final PersistentDataContainer data = new PersistentDataContainer();
    boolean loaded;

    Chunk(World world, LevelChunk handle) {
        this.world = world;
        this.handle = handle;
    }

    public int getX() {
        return handle.x;
    }

    public int getZ() {
        return handle.z;
    }

    public World getWorld() {
        return world;
    }

    public LevelChunk getHandle() {
        return handle;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    public ChunkSnapshot getChunkSnapshot(boolean includeMaxBlockY, boolean includeBiome, boolean includeBiomeTempRain) {
        // The three flags are ignored; Paper also captures heightmaps and biomes when asked.
        return new ChunkSnapshot(handle);
    }
}
