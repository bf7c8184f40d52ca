package me.alvemex.antixray.engine.packet;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import me.alvemex.antixray.obfuscation.ChunkObfuscator;
import me.alvemex.antixray.obfuscation.ChunkView;
import me.alvemex.antixray.obfuscation.ObfuscationOutput;
import me.alvemex.antixray.util.BlockPos;

import org.bukkit.World;

/** Decodes, obfuscates and re-encodes the column payload of one chunk packet. */
final class ChunkPacketRewriter {

    private final ChunkObfuscator obfuscator;

    ChunkPacketRewriter(ChunkObfuscator obfuscator) {
        this.obfuscator = obfuscator;
    }

    /** Everything the codec needs to know about the world a chunk lives in. */
    record WorldInfo(Object sectionArgument, int sectionCount, int minY, World.Environment environment) {}

    static final class Outcome {
        ChunkObfuscator.Result result;
        Set<Long> proximity;
        long[] border = new long[0];
        int borderCount;
    }

    /**
     * Decodes the chunk payload, obfuscates it and re-encodes it. The outcome describes what
     * happened.
     */
    Outcome rewrite(
            Object data,
            WorldInfo world,
            StateTables tables,
            int chunkX,
            int chunkZ,
            Set<Long> playerPlacedBlocks
    ) throws Throwable {
        // The original bytes size the output buffer and stay in place unchanged when nothing is
        // replaced.
        byte[] original = Nms.buffer(data);
        Object[] sections = decode(original, world);

        Collector collector = new Collector(sections, tables, chunkX, chunkZ);
        Outcome outcome = new Outcome();
        outcome.result = this.obfuscator.obfuscate(
                new View(sections, tables), tables.profile, world.environment(), world.minY(),
                chunkX, chunkZ, playerPlacedBlocks, collector
        );
        outcome.proximity = collector.proximity;
        outcome.border = collector.border;
        outcome.borderCount = collector.borderCount;

        // Re-encode only when something was replaced; otherwise the original bytes stand.
        if (collector.replacedCount > 0) {
            // Original length plus 512 is only a starting capacity; the unpooled heap buffer grows
            // past it if the re-encoded sections are larger.
            ByteBuf out = Unpooled.buffer(original.length + 512);
            Object buffer = Nms.friendlyBuf(out);
            for (Object section : sections) {
                Nms.write(section, buffer);
            }
            // Copies exactly the written bytes, so the stored payload carries no spare capacity.
            byte[] payload = new byte[out.readableBytes()];
            out.readBytes(payload);
            Nms.setBuffer(data, payload);
            stripBlockEntities(data, collector);
        }
        return outcome;
    }

    /** Drops block-entity entries that sit at replaced positions. */
    private void stripBlockEntities(Object data, Collector collector) throws IllegalAccessException {
        List<Object> entities = Nms.blockEntities(data);
        if (entities == null || entities.isEmpty()) {
            return;
        }
        // Only the filled prefix is copied and sorted, so each entity costs one binary search;
        // replaced keys use chunk-local x and z, the same form as the key built below.
        long[] replaced = Arrays.copyOf(collector.replaced, collector.replacedCount);
        Arrays.sort(replaced);

        List<Object> kept = new ArrayList<>(entities.size());
        for (Object entity : entities) {
            int packedXZ = Nms.blockEntityPackedXZ(entity);
            // packedXZ holds x in its upper four bits and z in its lower four: 0x3A gives x 3 and
            // z 10.
            long pos = BlockPos.pack(packedXZ >> 4 & 0xF, Nms.blockEntityY(entity), packedXZ & 0xF);
            if (Arrays.binarySearch(replaced, pos) < 0) {
                kept.add(entity);
            }
        }
        // No entity matched, so the packet's list is left as it was.
        if (kept.size() == entities.size()) {
            return;
        }
        // The list may be immutable: try in place first.
        try {
            entities.clear();
            entities.addAll(kept);
        } catch (UnsupportedOperationException e) {
            Nms.setBlockEntities(data, kept);
        }
    }

    /**
     * Reads exactly sectionCount sections in order, each read continuing where the previous one
     * stopped in the shared buffer. Leftover bytes mean the section count or codec does not match
     * this payload, so decoding fails with IllegalStateException.
     */
    Object[] decode(byte[] buffer, WorldInfo world) throws Throwable {
        ByteBuf in = Unpooled.wrappedBuffer(buffer);
        Object friendly = Nms.friendlyBuf(in);
        Object[] sections = new Object[world.sectionCount()];
        for (int i = 0; i < sections.length; i++) {
            Object section = Nms.newSection(world.sectionArgument());
            Nms.read(section, friendly);
            sections[i] = section;
        }
        if (in.isReadable()) {
            throw new IllegalStateException("Unexpected " + in.readableBytes() + " bytes after chunk sections");
        }
        return sections;
    }

    // ---------------------------------------------------------------------------------------

    /** Serves the decoded sections to the obfuscator as flag bytes. */
    private static final class View implements ChunkView {

        private final Object[] sections;
        private final StateTables tables;

        View(Object[] sections, StateTables tables) {
            this.sections = sections;
            this.tables = tables;
        }

        @Override
        public int sectionCount() {
            return this.sections.length;
        }

        @Override
        public boolean isSectionEmpty(int section) {
            try {
                return Nms.hasOnlyAir(this.sections[section]);
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        @Override
        public boolean mayContain(int section, byte flagMask) {
            try {
                // When the server lacks maybeHas, Nms answers true and the section is always
                // scanned.
                return Nms.maybeHas(this.sections[section], this.tables.predicate(flagMask));
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }

        @Override
        public void loadFlags(int section, byte[] dest) {
            Object decoded = this.sections[section];
            try {
                // Index i packs x in its low four bits, z in the next four and y in the top four:
                // i = 0x123 gives x 3, z 2, y 1. dest must hold at least 4096 bytes.
                for (int i = 0; i < 4096; i++) {
                    dest[i] = this.tables.flags(Nms.getBlockState(decoded, i & 15, i >> 8, i >> 4 & 15));
                }
            } catch (Throwable t) {
                throw rethrow(t);
            }
        }
    }

    /**
     * Applies replacements into the decoded sections and records the other positions the session
     * cares about.
     */
    private static final class Collector implements ObfuscationOutput {

        private final Object[] sections;
        private final StateTables tables;
        /**
         * World block origin of the chunk: chunkX 3 gives 48, chunkX -1 gives -16; border and
         * proximity positions are stored in world coordinates.
         */
        private final int baseX;
        private final int baseZ;

        /**
         * A set, so repeated proximity reports collapse to one entry; border, an array, keeps
         * repeats.
         */
        final Set<Long> proximity = ConcurrentHashMap.newKeySet();
        long[] border = new long[16];
        int borderCount;

        long[] replaced = new long[64];
        int replacedCount;

        Collector(Object[] sections, StateTables tables, int chunkX, int chunkZ) {
            this.sections = sections;
            this.tables = tables;
            this.baseX = chunkX << 4;
            this.baseZ = chunkZ << 4;
        }

        @Override
        public void replace(int section, int x, int y, int z, int kind) {
            try {
                // Only y & 15 reaches the section, so y 37 lands at local y 5; the stored key
                // keeps the y as passed.
                Nms.setBlockState(this.sections[section], x, y & 15, z, this.tables.replacementStates[kind]);
            } catch (Throwable t) {
                throw rethrow(t);
            }
            // Doubles when full: the 65th replacement grows the array from 64 to 128.
            if (this.replacedCount == this.replaced.length) {
                this.replaced = Arrays.copyOf(this.replaced, this.replacedCount * 2);
            }
            this.replaced[this.replacedCount++] = BlockPos.pack(x, y, z);
        }

        @Override
        public void borderCandidate(int x, int y, int z) {
            if (this.borderCount == this.border.length) {
                this.border = Arrays.copyOf(this.border, this.borderCount * 2);
            }
            this.border[this.borderCount++] = BlockPos.pack(this.baseX + x, y, this.baseZ + z);
        }

        @Override
        public void proximityCandidate(int x, int y, int z) {
            this.proximity.add(BlockPos.pack(this.baseX + x, y, this.baseZ + z));
        }
    }

    /**
     * Runtime exceptions pass through, errors are thrown directly, and checked throwables are
     * wrapped in IllegalStateException; callers write throw rethrow(t) so the compiler sees
     * control end there.
     */
    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof RuntimeException re) {
            return re;
        }
        if (t instanceof Error e) {
            throw e;
        }
        return new IllegalStateException(t);
    }
}
