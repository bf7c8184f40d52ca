// Stand-in for the Paper server: a world whose chunks a plain deterministic generator makes on first access.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.chunk.LevelChunk;

import org.bukkit.entity.Player;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

public class World {

    public enum Environment { NORMAL, NETHER, THE_END }

    private static final Material[] OVERWORLD_ORES = {Material.COAL_ORE, Material.IRON_ORE, Material.COPPER_ORE,
            Material.GOLD_ORE, Material.LAPIS_ORE, Material.REDSTONE_ORE, Material.EMERALD_ORE};
    private static final Material[] DEEP_ORES = {Material.DEEPSLATE_IRON_ORE, Material.DEEPSLATE_GOLD_ORE,
            Material.DEEPSLATE_REDSTONE_ORE, Material.DEEPSLATE_LAPIS_ORE, Material.DEEPSLATE_DIAMOND_ORE};
    private static final Material[] NETHER_ORES = {Material.NETHER_QUARTZ_ORE, Material.NETHER_GOLD_ORE,
            Material.ANCIENT_DEBRIS};

    private final Server server;
    private final String name;
    private final UUID uid;
    private final Environment environment;
    private final int minHeight;
    private final int maxHeight;
    /** Top of the generated ground. */
    private final int ground;
    private final Level handle = new Level(this);
    /** Every chunk generated so far, loaded or not. */
    private final Map<Long, Chunk> chunks = new ConcurrentHashMap<>();

    World(Server server, String name, Environment environment) {
        this.server = server;
        this.name = name;
        // Derived from the name, so equal names give equal UIDs; Paper stores a random one with
        // the world.
        this.uid = UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8));
        this.environment = environment;
        this.minHeight = environment == Environment.NORMAL ? -64 : 0;
        this.maxHeight = environment == Environment.NORMAL ? 320 : 256;
        this.ground = environment == Environment.NORMAL ? 64 : environment == Environment.NETHER ? 100 : 60;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public Environment getEnvironment() {
        return environment;
    }

    public int getMinHeight() {
        return minHeight;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public int getViewDistance() {
        // Fixed at 2 here; Paper reports the configured view distance.
        return 2;
    }

    public Level getHandle() {
        return handle;
    }

    public Location getSpawnLocation() {
        return new Location(this, 8.5, ground, 8.5);
    }

    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(p -> p.getWorld() == this).map(p -> (Player) p).toList();
    }

    /** Loads the chunk, generating it on first access. */
    public Chunk getChunkAt(int x, int z) {
        Chunk chunk = chunks.computeIfAbsent(key(x, z), key -> generate(x, z));
        if (!chunk.loaded) {
            chunk.loaded = true;
            server.getPluginManager().callEvent(new ChunkLoadEvent(chunk));
        }
        return chunk;
    }

    public boolean isChunkLoaded(int x, int z) {
        Chunk chunk = chunks.get(key(x, z));
        return chunk != null && chunk.loaded;
    }

    private static long key(int x, int z) {
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    public Chunk[] getLoadedChunks() {
        return chunks.values().stream().filter(Chunk::isLoaded).toArray(Chunk[]::new);
    }

    /** Takes the chunk from the clients that have it, then unloads it. */
    public boolean unloadChunk(int x, int z) {
        if (!isChunkLoaded(x, z)) {
            return false;
        }
        Chunk chunk = getChunkAt(x, z);
        for (Player player : getPlayers()) {
            player.unloadClientChunk(chunk);
        }
        server.getPluginManager().callEvent(new ChunkUnloadEvent(chunk));
        chunk.loaded = false;
        return true;
    }

    public org.bukkit.block.Block getBlockAt(int x, int y, int z) {
        return new org.bukkit.block.Block(this, x, y, z);
    }

    /** A voxel walk along the ray; the first block that is not air (nor passable, when asked) is the hit. */
    public RayTraceResult rayTraceBlocks(Location start, Vector direction, double maxDistance,
                                         FluidCollisionMode fluids, boolean ignorePassableBlocks) {
        // Unlike Bukkit, a zero direction is not rejected, and every block counts as a full cube
        // rather than its collision shape.
        double length = direction.length();
        double[] from = {start.getX(), start.getY(), start.getZ()};
        double[] dir = {direction.getX() / length, direction.getY() / length, direction.getZ() / length};
        int[] block = new int[3];
        int[] step = new int[3];
        double[] next = new double[3];
        double[] delta = new double[3];
        for (int a = 0; a < 3; a++) {
            block[a] = (int) Math.floor(from[a]);
            step[a] = dir[a] > 0 ? 1 : -1;
            delta[a] = dir[a] == 0 ? Double.POSITIVE_INFINITY : 1 / Math.abs(dir[a]);
            next[a] = dir[a] == 0 ? Double.POSITIVE_INFINITY
                    : (dir[a] > 0 ? block[a] + 1 - from[a] : from[a] - block[a]) * delta[a];
        }
        for (double t = 0; t <= maxDistance; ) {
            if (block[1] >= minHeight && block[1] < maxHeight) {
                org.bukkit.block.Block hit = getBlockAt(block[0], block[1], block[2]);
                Material type = hit.getType();
                boolean fluid = type == Material.WATER || type == Material.LAVA;
                // Non-solid stands in for Bukkit's passable test, and SOURCE_ONLY acts as ALWAYS
                // since fluid levels are not kept.
                if (!type.isAir() && !(ignorePassableBlocks && !type.isSolid())
                        && !(fluid && fluids == FluidCollisionMode.NEVER)) {
                    return new RayTraceResult(hit);
                }
            }
            int a = next[0] < next[1] ? (next[0] < next[2] ? 0 : 2) : (next[1] < next[2] ? 1 : 2);
            block[a] += step[a];
            t = next[a];
            next[a] += delta[a];
        }
        return null;
    }

    /** Bedrock floor, deepslate below y 0, stone, dirt and grass; nether and end; ores from a seeded random. */
    private Chunk generate(int chunkX, int chunkZ) {
        int sections = (maxHeight - minHeight) >> 4;
        LevelChunk level = new LevelChunk(handle, chunkX, chunkZ, minHeight, sections);
        Chunk chunk = new Chunk(this, level);
        for (int y = minHeight; y < ground; y++) {
            Material type = y == minHeight && environment != Environment.THE_END ? Material.BEDROCK
                    : environment == Environment.NETHER ? Material.NETHERRACK
                    : environment == Environment.THE_END ? Material.END_STONE
                    : y < 0 ? Material.DEEPSLATE : y < ground - 4 ? Material.STONE
                    : y < ground - 1 ? Material.DIRT : Material.GRASS_BLOCK;
            for (int i = 0; i < 256; i++) {
                level.setBlockState(i & 15, y, i >> 4, Block.of(type).defaultBlockState());
            }
        }
        Random random = new Random(uid.getLeastSignificantBits() ^ chunkX * 341873128712L ^ chunkZ * 132897987541L);
        int ores = environment == Environment.THE_END ? 0 : 24;
        for (int i = 0; i < ores; i++) {
            int x = random.nextInt(16);
            int z = random.nextInt(16);
            int y = minHeight + 1 + random.nextInt(ground - 6 - minHeight);
            Material[] pool = environment == Environment.NETHER ? NETHER_ORES : y < 0 ? DEEP_ORES : OVERWORLD_ORES;
            Material ore = pool[random.nextInt(pool.length)];
            for (int n = 1 + random.nextInt(3); n > 0; n--, x = Math.min(15, x + 1)) {
                level.setBlockState(x, y, z, Block.of(ore).defaultBlockState());
            }
        }
        return chunk;
    }
}
