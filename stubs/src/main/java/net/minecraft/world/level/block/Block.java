// Stand-in for the Paper server: a Minecraft block type, one per Bukkit material, with its single state.
package net.minecraft.world.level.block;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

import org.bukkit.Material;

public final class Block {

    private static final Block[] BY_MATERIAL = new Block[Material.values().length];
    /** Blocks that carry a block entity. */
    private static final Set<Material> ENTITY_BLOCKS =
            EnumSet.of(Material.CHEST, Material.TRAPPED_CHEST, Material.BARREL, Material.SPAWNER);

    public final Material material;
    /**
     * Every block has exactly one state here, while in Minecraft many blocks define several
     * through their properties.
     */
    private final BlockState state = new BlockState(this);
    private final StateDefinition definition = new StateDefinition(List.of(state));

    private Block(Material material) {
        this.material = material;
    }

    public static synchronized Block of(Material material) {
        Block block = BY_MATERIAL[material.ordinal()];
        if (block == null) {
            block = BY_MATERIAL[material.ordinal()] = new Block(material);
        }
        return block;
    }

    public BlockState defaultBlockState() {
        return state;
    }

    public StateDefinition getStateDefinition() {
        return definition;
    }

    public boolean isEntityBlock() {
        return ENTITY_BLOCKS.contains(material);
    }
}
