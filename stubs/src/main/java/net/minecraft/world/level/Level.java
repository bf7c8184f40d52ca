// Stand-in for the Paper server: the Minecraft side of a Bukkit world.
package net.minecraft.world.level;

import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.PalettedContainerFactory;

import org.bukkit.World;

public class Level {

    private final World world;

    public Level(World world) {
        this.world = world;
    }

    /** Loads the chunk when it is not loaded. */
    public LevelChunk getChunk(int x, int z) {
        return world.getChunkAt(x, z).getHandle();
    }

    public PalettedContainerFactory palettedContainerFactory() {
        return PalettedContainerFactory.INSTANCE;
    }
}
