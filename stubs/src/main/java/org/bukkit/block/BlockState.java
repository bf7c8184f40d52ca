// Stand-in for the Paper server: a captured block state.
package org.bukkit.block;

public class BlockState {

    public BlockState(Block block) {
    }
}
