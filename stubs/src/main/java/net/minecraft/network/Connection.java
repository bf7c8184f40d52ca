// Stand-in for the Paper server: a player's connection, the "packet_handler" in its Netty pipeline.
package net.minecraft.network;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInboundHandlerAdapter;

public class Connection extends ChannelInboundHandlerAdapter {

    public final Channel channel;

    public Connection(Channel channel) {
        this.channel = channel;
    }
}
