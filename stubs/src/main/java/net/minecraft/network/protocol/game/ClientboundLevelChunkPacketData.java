// Stand-in for the Paper server: a chunk packet's payload, the encoded sections and the block entities.
package net.minecraft.network.protocol.game;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

public class ClientboundLevelChunkPacketData {

    public byte[] buffer;
    public List<BlockEntityInfo> blockEntitiesData = new ArrayList<>();

    public ClientboundLevelChunkPacketData(LevelChunk chunk) {
        ByteBuf out = Unpooled.buffer();
        FriendlyByteBuf buf = new FriendlyByteBuf(out);
        LevelChunkSection[] sections = chunk.getSections();
        for (int s = 0; s < sections.length; s++) {
            LevelChunkSection section = sections[s];
            section.write(buf);
            // Block entities are found by scanning states for entity materials, where Minecraft
            // reads the chunk's block entities and also sends their type and tag.
            if (!section.maybeHas(state -> state.getBlock().isEntityBlock())) {
                continue;
            }
            for (int i = 0; i < 4096; i++) {
                if (section.getBlockState(i & 15, i >> 8, i >> 4 & 15).getBlock().isEntityBlock()) {
                    blockEntitiesData.add(new BlockEntityInfo((i & 15) << 4 | (i >> 4 & 15), chunk.minY + (s << 4) + (i >> 8)));
                }
            }
        }
        buffer = new byte[out.readableBytes()];
        out.readBytes(buffer);
    }

    public static class BlockEntityInfo {

        /** Chunk-local x in the high nibble, z in the low one. */
        public final int packedXZ;
        public final int y;

        public BlockEntityInfo(int packedXZ, int y) {
            this.packedXZ = packedXZ;
            this.y = y;
        }
    }
}
