// Stand-in for the Paper server: a block position in a world, read from and written to its chunk.
package org.bukkit.block;

import java.util.Objects;

import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;

public class Block {

    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Chunk getChunk() {
        return world.getChunkAt(x >> 4, z >> 4);
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return getChunk().getHandle().getBlockState(x, y, z).getBlock().material;
    }

    public BlockData getBlockData() {
        // Gives the material's default data and drops the block's current properties, which
        // Paper's getBlockData keeps.
        return getType().createBlockData();
    }

    public BlockState getState() {
        return net.minecraft.world.level.block.Block.of(getType()).isEntityBlock() ? new TileState(this) : new BlockState(this);
    }

    public Block getRelative(BlockFace face) {
        return world.getBlockAt(x + face.getModX(), y + face.getModY(), z + face.getModZ());
    }

    /** Changes the block and, as a server's block update does, tells every client that has the chunk. */
    public void setType(Material type) {
        // Writes the state with no physics or neighbour updates, which Paper's setType(Material)
        // applies.
        getChunk().getHandle().setBlockState(x, y, z, type.createBlockData().getState());
        for (Player player : world.getPlayers()) {
            player.blockUpdate(x, y, z, type);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Block b && b.world == world && b.x == x && b.y == y && b.z == z;
    }

    @Override
    public int hashCode() {
        return Objects.hash(world.getName(), x, y, z);
    }
}
