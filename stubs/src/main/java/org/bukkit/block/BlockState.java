// Stand-in for the Paper server: a captured block state.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;

public class BlockState {

    private final Material type;
    private final Location location;

    public BlockState(Block block) {
        this.type = block.getType();
        this.location = block.getLocation();
    }

    public Material getType() {
        return type;
    }

    public Location getLocation() {
        return location;
    }
}
