// Stand-in for the Paper server: a block's data, with the server state behind it.
package org.bukkit.block.data;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.bukkit.Material;

public class BlockData {

    private final Material material;

    public BlockData(Material material) {
        this.material = material;
    }

    public Material getMaterial() {
        return material;
    }

    public BlockState getState() {
        return Block.of(material).defaultBlockState();
    }

    @Override
    public boolean equals(Object o) {
        // Equal by material alone; Paper also compares state properties.
        return o instanceof BlockData other && other.material == material;
    }

    @Override
    public int hashCode() {
        return material.hashCode();
    }
}
