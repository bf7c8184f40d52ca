// Stand-in for the Paper server: Minecraft's byte buffer with var-ints, over a Netty buffer.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class FriendlyByteBuf {

    private final ByteBuf source;

    public FriendlyByteBuf(ByteBuf source) {
        this.source = source;
    }

    public int readVarInt() {
        int value = 0;
        // Unlike Minecraft's buffer, which throws past five var-int bytes, this loop has no length
        // limit.
        for (int shift = 0; ; shift += 7) {
            byte b = source.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            source.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        source.writeByte(value);
    }

    public short readUnsignedByte() {
        return source.readUnsignedByte();
    }

    public short readShort() {
        return source.readShort();
    }

    public void writeByte(int value) {
        source.writeByte(value);
    }

    public void writeShort(int value) {
        source.writeShort(value);
    }
}
