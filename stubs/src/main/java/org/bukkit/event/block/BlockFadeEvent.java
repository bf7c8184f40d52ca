// Stand-in for the Paper server: a block fades.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockFadeEvent extends BlockEvent implements Cancellable {

    public BlockFadeEvent(Block block) {
        super(block);
    }
}
