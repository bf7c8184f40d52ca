/*
 * Keeps an in-memory set of packed block positions per world and per chunk, mirroring a long array
 * stored in each chunk's persistent data container under one key. Chunk load reads that array into
 * a concurrent set, and chunk unload drops the set without writing, because each change has
 * already been saved. Placing a tracked block adds its position, while breaks and explosions
 * remove positions, and each change rewrites the whole array for that chunk. loadLoadedChunks
 * fills the map for chunks that were loaded before the listener began receiving events, and get
 * exposes the live set to readers.
 */
package me.alvemex.antixray.placed;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import me.alvemex.antixray.AntiXrayPlugin;
import me.alvemex.antixray.util.BlockPos;

import org.bukkit.Chunk;
import org.bukkit.NamespacedKey;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.event.world.ChunkUnloadEvent;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Records which blocks players placed themselves, grouped by chunk.
 *
 * <p>The set is persisted in the chunk's persistent data container, loaded
 * when the chunk loads and dropped from memory when it unloads.</p>
 */
public final class PlacedBlockTracker implements Listener {

    private final AntiXrayPlugin plugin;
    private final NamespacedKey key;

    /** world -> chunk key -> packed placed-block positions. */
    private final Map<UUID, Map<Long, Set<Long>>> worlds = new ConcurrentHashMap<>();

    public PlacedBlockTracker(AntiXrayPlugin plugin) {
        this.plugin = plugin;
        // The same key is used by load and save, so the stored array stays tied to this plugin's
        // namespace.
        this.key = new NamespacedKey(plugin, "player_placed");
    }

    /**
     * The placed blocks of a chunk, or {@code null} when it has none.
     * Returns the live set; callers must not modify it.
     */
    public Set<Long> get(UUID worldId, int chunkX, int chunkZ) {
        Map<Long, Set<Long>> chunks = worlds.get(worldId);
        if (chunks == null) {
            return null;
        }
        // An empty set can stay in the map after forget removes a chunk's last position, so it is
        // reported as null just like a missing chunk.
        Set<Long> set = chunks.get(BlockPos.chunkKey(chunkX, chunkZ));
        return set == null || set.isEmpty() ? null : set;
    }

    public void loadLoadedChunks() {
        if (AntiXrayPlugin.FOLIA) {
            // ChunkLoadEvent still covers chunks as they load.
            return;
        }
        for (World world : plugin.getServer().getWorlds()) {
            for (Chunk chunk : world.getLoadedChunks()) {
                load(chunk);
            }
        }
    }

    /**
     * Counts only chunks held in memory, so positions persisted in unloaded chunks are not
     * included.
     */
    public int trackedCount() {
        int total = 0;
        for (Map<Long, Set<Long>> chunks : worlds.values()) {
            for (Set<Long> set : chunks.values()) {
                total += set.size();
            }
        }
        return total;
    }

    // ---- chunks --------------------------------------------------------

    @EventHandler(priority = EventPriority.LOWEST)
    public void onChunkLoad(ChunkLoadEvent event) {
        // LOWEST priority runs before other listeners of the same load event, so the set is
        // already present when they handle it.
        load(event.getChunk());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(ChunkUnloadEvent event) {
        Map<Long, Set<Long>> chunks = worlds.get(event.getWorld().getUID());
        if (chunks != null) {
            // Only the in-memory entry is dropped and the persisted array is left as it is.
            chunks.remove(BlockPos.chunkKey(event.getChunk().getX(), event.getChunk().getZ()));
        }
    }

    // ---- internals -----------------------------------------------------

    private void load(Chunk chunk) {
        long[] stored = chunk.getPersistentDataContainer().get(key, PersistentDataType.LONG_ARRAY);
        // A missing or empty array creates no entry, so get returns null for this chunk.
        if (stored == null || stored.length == 0) {
            return;
        }
        Set<Long> set = ConcurrentHashMap.newKeySet(stored.length);
        for (long pos : stored) {
            set.add(pos);
        }
        // Replaces any set already held for this chunk with the freshly loaded one.
        chunks(chunk.getWorld()).put(BlockPos.chunkKey(chunk.getX(), chunk.getZ()), set);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        Block block = event.getBlockPlaced();
        // Blocks whose type the profile does not track are never recorded.
        if (!plugin.profile().isTrackedWhenPlaced(block.getType())) {
            return;
        }
        Chunk chunk = block.getChunk();
        Set<Long> set = chunks(block.getWorld())
                .computeIfAbsent(BlockPos.chunkKey(chunk.getX(), chunk.getZ()), k -> ConcurrentHashMap.newKeySet());
        // add returns false for a position that is already present, so placing the same position
        // twice does not rewrite the container.
        if (set.add(BlockPos.pack(block.getX(), block.getY(), block.getZ()))) {
            save(chunk, set);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        forget(List.of(event.getBlock()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        forget(event.blockList());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        forget(event.blockList());
    }

    private void forget(List<Block> blocks) {
        if (blocks.isEmpty()) {
            return;
        }
        // The whole list is looked up in the world of its first block.
        Map<Long, Set<Long>> chunks = worlds.get(blocks.get(0).getWorld().getUID());
        if (chunks == null) {
            return;
        }
        Map<Long, Chunk> changed = new HashMap<>();
        for (Block block : blocks) {
            // Chunk coordinates come from an arithmetic shift by 4, so x = 17 gives 1 and x = -1
            // gives -1, without fetching the chunk for every block.
            long chunkKey = BlockPos.chunkKey(block.getX() >> 4, block.getZ() >> 4);
            Set<Long> set = chunks.get(chunkKey);
            if (set != null && set.remove(BlockPos.pack(block.getX(), block.getY(), block.getZ()))) {
                // Each changed chunk is recorded once, so an explosion removing forty positions
                // across two chunks writes only two arrays.
                changed.computeIfAbsent(chunkKey, k -> block.getChunk());
            }
        }
        for (Map.Entry<Long, Chunk> entry : changed.entrySet()) {
            // getOrDefault supplies an empty set when no entry remains for the chunk.
            save(entry.getValue(), chunks.getOrDefault(entry.getKey(), Set.of()));
        }
    }

    private void save(Chunk chunk, Set<Long> set) {
        PersistentDataContainer data = chunk.getPersistentDataContainer();
        // An empty set removes the key instead of storing an empty array, and load treats both
        // cases the same.
        if (set.isEmpty()) {
            data.remove(key);
            return;
        }
        // The set is concurrent and can grow while it is iterated, so the array doubles when it
        // fills and is trimmed at the end; if size() was 3 but 4 positions are seen, it grows to 6
        // and is stored as 4.
        long[] array = new long[set.size()];
        int i = 0;
        for (long pos : set) {
            if (i == array.length) {
                array = Arrays.copyOf(array, i * 2);
            }
            array[i++] = pos;
        }
        data.set(key, PersistentDataType.LONG_ARRAY, i == array.length ? array : Arrays.copyOf(array, i));
    }

    private Map<Long, Set<Long>> chunks(World world) {
        // Creates the per-world map on first use.
        return worlds.computeIfAbsent(world.getUID(), id -> new ConcurrentHashMap<>());
    }
}
