// Stand-in for the Paper server: 16x16x16 blocks as a palette and indices, with a simple palette codec.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.bukkit.Material;

public class LevelChunkSection {

    private final PalettedContainerFactory factory;
    private final List<BlockState> palette = new ArrayList<>();
    /** Palette index per block, at y << 8 | z << 4 | x. */
    private final short[] data = new short[4096];
    private int nonAir;

    public LevelChunkSection(PalettedContainerFactory factory) {
        this.factory = factory;
        palette.add(Block.of(Material.AIR).defaultBlockState());
    }

    public BlockState getBlockState(int x, int y, int z) {
        return palette.get(data[y << 8 | z << 4 | x]);
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean lock) {
        int i = y << 8 | z << 4 | x;
        BlockState old = palette.get(data[i]);
        int index = palette.indexOf(state);
        if (index < 0) {
            index = palette.size();
            // The palette only grows, with no switch to global ids as in Minecraft's containers.
            palette.add(state);
        }
        data[i] = (short) index;
        nonAir += (state.isAir() ? 0 : 1) - (old.isAir() ? 0 : 1);
        return old;
    }

    public boolean hasOnlyAir() {
        return nonAir == 0;
    }

    public boolean maybeHas(Predicate<BlockState> predicate) {
        return palette.stream().anyMatch(predicate);
    }

    /** Palette size and global ids, then one index per block: none for one entry, a byte up to 256, else a short. */
    public void write(FriendlyByteBuf buf) {
        // Minecraft also writes a non-air count, bit-packed longs and biomes, so this layout
        // differs from the game's.
        buf.writeVarInt(palette.size());
        for (BlockState state : palette) {
            buf.writeVarInt(factory.id(state));
        }
        if (palette.size() > 1) {
            for (short index : data) {
                if (palette.size() <= 256) {
                    buf.writeByte(index);
                } else {
                    buf.writeShort(index);
                }
            }
        }
    }

    public void read(FriendlyByteBuf buf) {
        palette.clear();
        int size = buf.readVarInt();
        for (int i = 0; i < size; i++) {
            palette.add(factory.state(buf.readVarInt()));
        }
        nonAir = 0;
        for (int i = 0; i < data.length; i++) {
            data[i] = size == 1 ? 0 : size <= 256 ? buf.readUnsignedByte() : buf.readShort();
            nonAir += palette.get(data[i]).isAir() ? 0 : 1;
        }
    }

    public LevelChunkSection copy() {
        LevelChunkSection copy = new LevelChunkSection(factory);
        copy.palette.clear();
        copy.palette.addAll(palette);
        System.arraycopy(data, 0, copy.data, 0, data.length);
        copy.nonAir = nonAir;
        return copy;
    }
}
