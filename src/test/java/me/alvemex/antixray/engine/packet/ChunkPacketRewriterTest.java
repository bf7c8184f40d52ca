/*
 * Builds a real chunk data payload for an empty chunk and checks that the rewriter decodes it into
 * 24 entries for this world info. The same payload with one extra trailing byte must instead throw
 * IllegalStateException.
 */
package me.alvemex.antixray.engine.packet;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Arrays;

import me.alvemex.antixray.obfuscation.ChunkObfuscator;

import org.bukkit.Server;
import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChunkPacketRewriterTest {

    @Test
    void refusesAPayloadWithBytesLeftOver(@TempDir File root) throws Throwable {
        World world = new Server(root).createWorld("world", World.Environment.NORMAL);
        byte[] payload = Nms.buffer(Nms.newChunkData(Nms.levelChunk(Nms.level(world), 0, 0)));
        var info = new ChunkPacketRewriter.WorldInfo(Nms.sectionArgument(Nms.level(world)), 24, -64, World.Environment.NORMAL);
        ChunkPacketRewriter rewriter = new ChunkPacketRewriter(new ChunkObfuscator(1));
        assertEquals(24, rewriter.decode(payload, info).length);
        // Even a single extra byte after the last section makes decoding fail.
        assertThrows(IllegalStateException.class, () -> rewriter.decode(Arrays.copyOf(payload, payload.length + 1), info));
    }
}
