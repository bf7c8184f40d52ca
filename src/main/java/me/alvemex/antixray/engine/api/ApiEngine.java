package me.alvemex.antixray.engine.api;

import io.papermc.paper.event.packet.PlayerChunkLoadEvent;
import io.papermc.paper.math.Position;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.alvemex.antixray.AntiXrayPlugin;
import me.alvemex.antixray.config.Settings;
import me.alvemex.antixray.engine.Engine;
import me.alvemex.antixray.obfuscation.ChunkObfuscator;
import me.alvemex.antixray.obfuscation.ChunkView;
import me.alvemex.antixray.obfuscation.MaterialProfile;
import me.alvemex.antixray.obfuscation.ObfuscationOutput;
import me.alvemex.antixray.util.BlockPos;

import org.bukkit.Bukkit;
import org.bukkit.ChunkSnapshot;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;

/** API engine: replaces ores via Player#sendMultiBlockChange on PlayerChunkLoadEvent. */
public final class ApiEngine implements Engine, Listener {

    private final AntiXrayPlugin plugin;
    private final ChunkObfuscator obfuscator;

    public ApiEngine(final AntiXrayPlugin plugin, final ChunkObfuscator obfuscator) {
        this.plugin = plugin;
        this.obfuscator = obfuscator;
    }

    @Override
    public String name() {
        return "api";
    }

    @Override
    public String description() {
        return "block replacement after chunk send";
    }

    @Override
    public void enable() {
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    @Override
    public void disable() {
        HandlerList.unregisterAll(this);
    }

    /**
     * MONITOR priority runs after handlers of all other priorities, and this handler only reads
     * the event.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkSent(final PlayerChunkLoadEvent event) {
        final Settings settings = plugin.settings();
        final Player player = event.getPlayer();
        if (!settings.enabled || plugin.bypass().hasBypass(player.getUniqueId())) {
            return;
        }
        final World world = event.getWorld();
        if (!settings.isWorldEnabled(world.getName())) {
            return;
        }
        // Snapshot the chunk now; the rest runs off the main thread.
        final ChunkSnapshot snapshot = event.getChunk().getChunkSnapshot(false, false, false);
        final MaterialProfile profile = plugin.profile();
        final UUID worldId = world.getUID();
        final int minY = world.getMinHeight();
        // Number of 16-block sections. For example, minY -64 and maxHeight 320 give 384 >> 4 = 24.
        final int sections = (world.getMaxHeight() - minY) >> 4;
        final World.Environment environment = world.getEnvironment();
        // World, profile and player-placed data are all read here on the event thread, before the
        // async hop.
        final Set<Long> playerPlaced = plugin.playerPlaced(world, snapshot.getX(), snapshot.getZ());
        Bukkit.getAsyncScheduler().runNow(plugin, task -> {
            try {
                final long start = System.nanoTime();
                final Collector collector = new Collector(snapshot.getX(), snapshot.getZ());
                final ChunkObfuscator.Result result = obfuscator.obfuscate(
                        new SnapshotView(snapshot, profile, sections, minY),
                        profile, environment, minY, snapshot.getX(), snapshot.getZ(), playerPlaced, collector);
                plugin.metrics().recordChunk(System.nanoTime() - start, result.hidden() + result.fake);
                // Delivery is skipped only when there are no replacements and no border
                // candidates. Proximity candidates alone do not trigger delivery.
                if (collector.count == 0 && collector.borderCount == 0) {
                    return;
                }
                // Runs on the thread that owns the player. With a null retired callback, nothing
                // runs if the player is removed first.
                player.getScheduler().run(plugin,
                        t -> deliver(player, worldId, collector, profile), null);
            } catch (Throwable t) {
                plugin.metrics().recordError();
                plugin.getLogger().log(Level.WARNING, "Chunk obfuscation error (api engine)", t);
            }
        });
    }

    private void deliver(final Player player, final UUID worldId, final Collector collector,
                         final MaterialProfile profile) {
        // The player may have logged out or changed worlds between the chunk send and this task,
        // and the positions only apply to worldId.
        if (!player.isOnline() || !player.getWorld().getUID().equals(worldId)) {
            return;
        }
        if (collector.count > 0) {
            // Twice the entry count keeps the map under HashMap's default 0.75 load factor, so it
            // never rehashes.
            final Map<Position, BlockData> changes = new HashMap<>(collector.count * 2);
            for (int i = 0; i < collector.count; i++) {
                final long pos = collector.positions[i];
                // positions and kinds are parallel arrays, so index i pairs each packed position
                // with its replacement kind.
                changes.put(Position.block(BlockPos.x(pos), BlockPos.y(pos), BlockPos.z(pos)),
                        profile.replacementData(collector.kinds[i]));
            }
            player.sendMultiBlockChange(changes);
        }
        // Reached whenever there are replacements or border candidates, so reveal is notified even
        // if no block change was sent.
        plugin.reveal().onChunkSent(player.getUniqueId(), worldId, collector.chunkX, collector.chunkZ,
                collector.proximity, collector.border, collector.borderCount);
    }

    @Override
    public SelfTestResult selfTest(final World world, final int chunkX, final int chunkZ) {
        try {
            final MaterialProfile profile = plugin.profile();
            // getChunkAt may load the chunk, and the whole pass runs on the calling thread.
            final ChunkSnapshot snapshot = world.getChunkAt(chunkX, chunkZ).getChunkSnapshot(false, false, false);
            final int minY = world.getMinHeight();
            final long start = System.nanoTime();
            final ChunkObfuscator.Result result = obfuscator.obfuscate(
                    new SnapshotView(snapshot, profile, (world.getMaxHeight() - minY) >> 4, minY),
                    profile, world.getEnvironment(), minY, chunkX, chunkZ,
                    plugin.playerPlaced(world, chunkX, chunkZ), new Collector(chunkX, chunkZ));
            // Nanoseconds to milliseconds, for example 2,500,000 ns becomes 2.5 ms.
            final double millis = (System.nanoTime() - start) / 1_000_000.0D;
            return new SelfTestResult(true, null, result.ores, result.oresHidden, result.exposed, millis);
        } catch (Throwable t) {
            // Errors are reported as the exception's simple class name plus its message, and never
            // thrown.
            return SelfTestResult.fail(t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /** Snapshot read view: getBlockType() is plain in-memory access, thread-safe. */
    private static final class SnapshotView implements ChunkView {
        private final ChunkSnapshot snapshot;
        private final MaterialProfile profile;
        private final int sections;
        private final int minY;

        SnapshotView(final ChunkSnapshot snapshot, final MaterialProfile profile,
                     final int sections, final int minY) {
            this.snapshot = snapshot;
            this.profile = profile;
            this.sections = sections;
            this.minY = minY;
        }

        @Override
        public int sectionCount() {
            return sections;
        }

        @Override
        public boolean isSectionEmpty(final int section) {
            return snapshot.isSectionEmpty(section);
        }

        @Override
        public boolean mayContain(final int section, final byte flagMask) {
            return true; // no palette access, so any section may contain anything
        }

        @Override
        public void loadFlags(final int section, final byte[] dest) {
            // First world Y of the section. With minY -64, section 0 starts at -64 and section 5
            // at 16.
            final int baseY = minY + (section << 4);
            // 16x16x16 blocks per section, indexed as y << 8 | z << 4 | x
            for (int i = 0; i < 4096; i++) {
                // Decodes the index. For example, i = 291 (0x123) gives y offset 1, z 2 and x 3,
                // and each block type is turned into profile flags.
                dest[i] = profile.flags(snapshot.getBlockType(i & 15, baseY + (i >> 8), (i >> 4) & 15));
            }
        }
    }

    /** Collects the pass results for delivery on the player's thread. */
    private static final class Collector implements ObfuscationOutput {
        final int chunkX;
        final int chunkZ;
        final Set<Long> proximity = ConcurrentHashMap.newKeySet();
        long[] positions = new long[64];
        int[] kinds = new int[64];
        int count;
        long[] border = new long[16];
        int borderCount;

        Collector(final int chunkX, final int chunkZ) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
        }

        @Override
        public void replace(final int section, final int x, final int y, final int z, final int kind) {
            // Both parallel arrays double together when full, for example 64 to 128, so they stay
            // the same length.
            if (count == positions.length) {
                positions = Arrays.copyOf(positions, count * 2);
                kinds = Arrays.copyOf(kinds, count * 2);
            }
            // Chunk-local coordinates become world coordinates. For example, chunkX 3 and x 5 give
            // 53, and chunkX -1 and x 0 give -16.
            positions[count] = BlockPos.pack((chunkX << 4) + x, y, (chunkZ << 4) + z);
            kinds[count++] = kind;
        }

        @Override
        public void borderCandidate(final int x, final int y, final int z) {
            if (borderCount == border.length) {
                // Doubles when full, starting from 16 entries.
                border = Arrays.copyOf(border, borderCount * 2);
            }
            border[borderCount++] = BlockPos.pack((chunkX << 4) + x, y, (chunkZ << 4) + z);
        }

        @Override
        public void proximityCandidate(final int x, final int y, final int z) {
            // Duplicate positions collapse in the set, unlike the replacement and border arrays.
            proximity.add(BlockPos.pack((chunkX << 4) + x, y, (chunkZ << 4) + z));
        }
    }
}
