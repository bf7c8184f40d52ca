// Stand-in for the Paper server: an entity changes a block to another material.
package org.bukkit.event.entity;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;

public class EntityChangeBlockEvent extends Event implements Cancellable {

    private final Block block;
    private final Material to;

    public EntityChangeBlockEvent(Block block, Material to) {
        this.block = block;
        this.to = to;
    }

    public Block getBlock() {
        return block;
    }

    public Material getTo() {
        return to;
    }
}
