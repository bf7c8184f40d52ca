package me.alvemex.antixray.engine.packet;

import io.netty.channel.Channel;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import me.alvemex.antixray.AntiXrayPlugin;
import me.alvemex.antixray.config.Settings;
import me.alvemex.antixray.engine.Engine;
import me.alvemex.antixray.obfuscation.ChunkObfuscator;
import me.alvemex.antixray.obfuscation.MaterialProfile;

import org.bukkit.World;
import org.bukkit.entity.Player;

/**
 * Packet engine: rewrites the block data of each chunk packet on its way out, so hidden blocks
 * never reach the client.
 */
public final class PacketEngine implements Engine {

    /** The connection's own handler; ours goes right before it. */
    private static final String CONNECTION_HANDLER = "packet_handler";

    private final AntiXrayPlugin plugin;
    private final ChunkPacketRewriter rewriter;
    private final Map<UUID, ChunkPacketRewriter.WorldInfo> worlds = new ConcurrentHashMap<>();
    /** Volatile so the Netty threads see the tables of the latest rebuild. */
    private volatile StateTables tables;

    public PacketEngine(AntiXrayPlugin plugin, ChunkObfuscator obfuscator) {
        this.plugin = plugin;
        this.rewriter = new ChunkPacketRewriter(obfuscator);
    }

    /** Null when this server's internals fit the packet engine, otherwise why they do not. */
    public static String unsupportedReason() {
        try {
            Nms.ensureLoaded();
            return null;
        } catch (ExceptionInInitializerError e) {
            return message(e.getCause() != null ? e.getCause() : e);
        } catch (Throwable t) {
            return message(t);
        }
    }

    private static String message(Throwable t) {
        return t.getMessage() != null ? t.getMessage() : t.getClass().getName();
    }

    @Override
    public String name() {
        return "packet";
    }

    @Override
    public String description() {
        return "chunk packet rewriting before send";
    }

    @Override
    public void enable() {
        rebuild(plugin.profile());
        // A reload can enable the engine with players already online.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            attach(player);
        }
    }

    @Override
    public void disable() {
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            detach(player);
        }
    }

    /** Builds the state tables for a new profile. */
    public void rebuild(MaterialProfile profile) {
        try {
            this.tables = new StateTables(profile);
        } catch (Throwable t) {
            throw new IllegalStateException("State tables: " + t, t);
        }
    }

    /** Adds the chunk handler to the player's pipeline, once, on the channel's own thread. */
    @Override
    public void attach(Player player) {
        try {
            Channel channel = Nms.channel(player);
            channel.eventLoop().execute(() -> {
                try {
                    if (channel.pipeline().get(ChunkPacketHandler.NAME) == null) {
                        channel.pipeline().addBefore(CONNECTION_HANDLER, ChunkPacketHandler.NAME,
                                new ChunkPacketHandler(this, player));
                    }
                } catch (RuntimeException e) {
                    failed("attach to", player, e);
                }
            });
        } catch (Throwable t) {
            failed("attach to", player, t);
        }
    }

    @Override
    public void detach(Player player) {
        try {
            Channel channel = Nms.channel(player);
            channel.eventLoop().execute(() -> {
                if (channel.pipeline().get(ChunkPacketHandler.NAME) != null) {
                    channel.pipeline().remove(ChunkPacketHandler.NAME);
                }
            });
        } catch (Throwable t) {
            failed("detach from", player, t);
        }
    }

    private void failed(String action, Player player, Throwable t) {
        plugin.metrics().recordError();
        plugin.getLogger().log(Level.WARNING, "Could not " + action + " the packet pipeline of " + player.getName(), t);
    }

    /** Rewrites one outgoing chunk packet in place; on any failure it goes on unchanged. */
    void process(Player player, Object packet) {
        Settings settings = plugin.settings();
        UUID playerId = player.getUniqueId();
        if (!settings.enabled || plugin.bypass().hasBypass(playerId)) {
            return;
        }
        World world = player.getWorld();
        if (!settings.isWorldEnabled(world.getName())) {
            return;
        }
        try {
            int chunkX = Nms.packetX(packet);
            int chunkZ = Nms.packetZ(packet);
            Object data = Nms.packetData(packet);
            ChunkPacketRewriter.WorldInfo info = worldInfo(world);
            long start = System.nanoTime();
            ChunkPacketRewriter.Outcome outcome = rewriter.rewrite(data, info, tables, chunkX, chunkZ,
                    plugin.playerPlaced(world, chunkX, chunkZ));
            plugin.metrics().recordChunk(System.nanoTime() - start, outcome.result.hidden() + outcome.result.fake);
            plugin.reveal().onChunkSent(playerId, world.getUID(), chunkX, chunkZ,
                    outcome.proximity, outcome.border, outcome.borderCount);
        } catch (Throwable t) {
            plugin.metrics().recordError();
            plugin.getLogger().log(Level.WARNING, "Chunk obfuscation error (packet engine)", t);
        }
    }

    @Override
    public SelfTestResult selfTest(World world, int chunkX, int chunkZ) {
        try {
            Object data = Nms.newChunkData(Nms.levelChunk(Nms.level(world), chunkX, chunkZ));
            ChunkPacketRewriter.WorldInfo info = worldInfo(world);
            long start = System.nanoTime();
            ChunkObfuscator.Result result = rewriter.rewrite(data, info, tables, chunkX, chunkZ,
                    plugin.playerPlaced(world, chunkX, chunkZ)).result;
            double millis = (System.nanoTime() - start) / 1_000_000.0D;
            return new SelfTestResult(true, null, result.ores, result.oresHidden, result.exposed, millis);
        } catch (Throwable t) {
            return SelfTestResult.fail(t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /** The codec facts of a world, resolved once per world. */
    private ChunkPacketRewriter.WorldInfo worldInfo(World world) throws ReflectiveOperationException {
        ChunkPacketRewriter.WorldInfo info = worlds.get(world.getUID());
        // get and put are not atomic; two threads may both resolve the same world, which is harmless.
        if (info == null) {
            int minY = world.getMinHeight();
            info = new ChunkPacketRewriter.WorldInfo(Nms.sectionArgument(Nms.level(world)),
                    (world.getMaxHeight() - minY) >> 4, minY, world.getEnvironment());
            worlds.put(world.getUID(), info);
        }
        return info;
    }
}
