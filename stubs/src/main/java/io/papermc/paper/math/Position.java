// Stand-in for the Paper server: a block position.
package io.papermc.paper.math;

public record Position(int blockX, int blockY, int blockZ) {

    public static Position block(int x, int y, int z) {
        return new Position(x, y, z);
    }
}
