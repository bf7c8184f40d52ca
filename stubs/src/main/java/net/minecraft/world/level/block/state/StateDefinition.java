// Stand-in for the Paper server: the states a Minecraft block can take.
package net.minecraft.world.level.block.state;

import java.util.List;

public final class StateDefinition {

    private final List<BlockState> states;

    public StateDefinition(List<BlockState> states) {
        this.states = states;
    }

    public List<BlockState> getPossibleStates() {
        return states;
    }
}
