package me.alvemex.antixray.engine.packet;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import org.bukkit.entity.Player;

/**
 * The per-player outbound pipeline hook. Every {@code ClientboundLevelChunkWithLightPacket}
 * passing through {@code write} is handed to the engine before it is forwarded down the pipeline.
 */
final class ChunkPacketHandler extends ChannelOutboundHandlerAdapter {

    static final String NAME = "antixray_chunk";

    private final PacketEngine engine;
    private final Player player;

    ChunkPacketHandler(PacketEngine engine, Player player) {
        this.engine = engine;
        this.player = player;
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        // Only the exact packet class is processed, not subclasses. The packet is rewritten in
        // place before it is forwarded, and it is always forwarded, even when the engine leaves it
        // unchanged.
        if (msg != null && msg.getClass() == Nms.CHUNK_PACKET) {
            this.engine.process(this.player, msg);
        }
        super.write(ctx, msg, promise);
    }
}
