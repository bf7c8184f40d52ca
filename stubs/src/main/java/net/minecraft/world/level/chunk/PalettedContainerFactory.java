// Stand-in for the Paper server: maps block states to the global ids the section codec writes.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.bukkit.Material;

public final class PalettedContainerFactory {

    public static final PalettedContainerFactory INSTANCE = new PalettedContainerFactory();

    private final Material[] materials = Material.values();

    public int id(BlockState state) {
        return state.getBlock().material.ordinal();
    }

    public BlockState state(int id) {
        return Block.of(materials[id]).defaultBlockState();
    }
}
