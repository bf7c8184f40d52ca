// Stand-in for the Paper server: the chunk packet sent through a player's channel.
package net.minecraft.network.protocol.game;

import net.minecraft.world.level.chunk.LevelChunk;

public class ClientboundLevelChunkWithLightPacket {

    private final int x;
    private final int z;
    private final ClientboundLevelChunkPacketData chunkData;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk) {
        this.x = chunk.x;
        this.z = chunk.z;
        // No light data is built here, unlike Minecraft's packet.
        this.chunkData = new ClientboundLevelChunkPacketData(chunk);
    }

    public int getX() {
        return x;
    }

    public int getZ() {
        return z;
    }

    public ClientboundLevelChunkPacketData getChunkData() {
        return chunkData;
    }
}
