// Stand-in for the Paper server: the state of a block that carries a block entity.
package org.bukkit.block;

public class TileState extends BlockState {

    public TileState(Block block) {
        super(block);
    }
}
