package me.alvemex.antixray.reveal;

import io.papermc.paper.math.Position;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import me.alvemex.antixray.AntiXrayPlugin;
import me.alvemex.antixray.config.Settings;
import me.alvemex.antixray.obfuscation.MaterialProfile;
import me.alvemex.antixray.util.BlockPos;

import org.bukkit.Bukkit;
import org.bukkit.FluidCollisionMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.TileState;
import org.bukkit.block.data.BlockData;
import org.bukkit.entity.Player;
import org.bukkit.util.RayTraceResult;
import org.bukkit.util.Vector;

/**
 * Sends the real data of masked blocks to the players who should be able to perceive them.
 *
 * <p>Work is split across three passes:
 *
 * <ul>
 *   <li>the border pass reads blocks inside a per-tick nanosecond budget and leaves positions in
 *       inaccessible chunks in a resumable per-chunk queue;
 *   <li>the proximity pass walks tracked exposed ores inside the configured range;
 *   <li>the update pass handles single, multi and explosion block changes and reveals exposed
 *       masked blocks to the players within view distance.
 * </ul>
 */
public final class RevealService {

  /** Direct neighbours: +x -x +y -y +z -z. */
  private static final int[][] FACES = {
    {1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1},
  };

  /**
   * Result codes of exposure(). UNKNOWN means that no face proved the block visible and at least
   * one neighbour sat in an inaccessible chunk; the border pass defers such positions instead of
   * dropping them.
   */
  private static final int EXPOSURE_HIDDEN = 0;
  private static final int EXPOSURE_VISIBLE = 1;
  private static final int EXPOSURE_UNKNOWN = 2;

  /** 1.5 milliseconds of border scanning per player per tick. */
  private static final long BORDER_BUDGET_NANOS = 1_500_000L;

  /** Ticks between bypass state refreshes. */
  private static final int BYPASS_REFRESH_TICKS = 100;

  private final AntiXrayPlugin plugin;
  private final Map<UUID, PlayerView> views = new ConcurrentHashMap<>();

  public RevealService(AntiXrayPlugin plugin) {
    this.plugin = plugin;
  }

  public void start() {
    for (Player player : plugin.getServer().getOnlinePlayers()) {
      attach(player);
    }
  }

  public void stop() {
    for (PlayerView view : views.values()) {
      view.cancel();
    }
  }

  /** Cancels every player ticker and forgets all tracked state. */
  public void clear() {
    stop();
    views.clear();
  }

  // --- player tracking ---------------------------------------------------

  public void attach(Player player) {
    // Idempotent: a player with a live ticker keeps it. The lock pairs with PlayerView.cancel so a
    // ticker is not started and cancelled at the same time.
    PlayerView view = views.computeIfAbsent(player.getUniqueId(), id -> new PlayerView());
    synchronized (view) {
      if (view.ticker != null && !view.ticker.isCancelled()) {
        return;
      }
      view.ticker =
          player
              .getScheduler()
              .runAtFixedRate(plugin, task -> tickPlayer(player, view), null, 1L, 1L);
    }
  }

  public void forgetPlayer(UUID playerId) {
    PlayerView view = views.remove(playerId);
    if (view != null) {
      view.cancel();
    }
  }

  /**
   * Drops tracked and deferred positions of the chunk; border tasks already queued for it remain.
   */
  public void forgetChunk(Player player, int chunkX, int chunkZ) {
    PlayerView view = views.get(player.getUniqueId());
    if (view == null) {
      return;
    }
    long key = BlockPos.chunkKey(chunkX, chunkZ);
    view.proximity.remove(key);
    view.unresolved.remove(key);
  }

  /** Total number of proximity-tracked positions across all players. */
  public int trackedCount() {
    // Counts proximity sets only, not deferred or queued border positions.
    int total = 0;
    for (PlayerView view : views.values()) {
      for (Set<Long> set : view.proximity.values()) {
        total += set.size();
      }
    }
    return total;
  }

  // --- incoming chunk data -----------------------------------------------

  /**
   * Records the proximity set and border positions of a chunk sent to a player. Switching worlds
   * resets the player's state.
   *
   * @param border packed border positions to check for exposure
   * @param borderCount number of entries in {@code border}
   */
  public void onChunkSent(
      UUID playerId,
      UUID worldId,
      int chunkX,
      int chunkZ,
      Set<Long> proximity,
      long[] border,
      int borderCount) {
    PlayerView view = views.computeIfAbsent(playerId, id -> new PlayerView());
    // A chunk from another world discards everything tracked for the old world before this chunk
    // is recorded.
    if (!worldId.equals(view.worldId)) {
      view.reset(worldId);
    }
    long key = BlockPos.chunkKey(chunkX, chunkZ);
    if (proximity != null && !proximity.isEmpty()) {
      view.proximity.put(key, proximity);
    } else {
      view.proximity.remove(key);
    }
    // The new border task replaces any positions deferred for an earlier copy of this chunk.
    view.unresolved.remove(key);
    if (borderCount > 0) {
      // The copy trims the array to borderCount entries.
      view.border.add(new BorderTask(key, Arrays.copyOf(border, borderCount)));
    }
    // Deferred positions of the neighbouring chunks may be resolvable now.
    view.requeueUnresolved(BlockPos.chunkKey(chunkX + 1, chunkZ));
    view.requeueUnresolved(BlockPos.chunkKey(chunkX - 1, chunkZ));
    view.requeueUnresolved(BlockPos.chunkKey(chunkX, chunkZ + 1));
    view.requeueUnresolved(BlockPos.chunkKey(chunkX, chunkZ - 1));
  }

  /**
   * Immediately reveals the masked blocks adjacent to positions that have just been removed.
   *
   * <p>Neighbours in chunks that are not loaded or not owned by the current region are skipped.
   * With exposed-ore tracking enabled, ores are only sent to players within proximity distance.
   *
   * <p>{@code onlyPlayer} restricts recipients (pass {@code null} for everyone). Recipients are
   * always filtered by view distance.
   */
  public void revealNeighboursNow(Player onlyPlayer, World world, long[] removed) {
    Settings settings = plugin.settings();
    if (!settings.enabled || removed.length == 0 || !settings.isWorldEnabled(world.getName())) {
      return;
    }
    // A restricted call for a bypassing player does nothing; other calls filter bypass per player
    // below.
    if (onlyPlayer != null && plugin.bypass().hasBypass(onlyPlayer.getUniqueId())) {
      return;
    }
    MaterialProfile profile = plugin.profile();
    // Masked materials: hidden blocks and mode-2 replaceable blocks.
    byte mask = MaterialProfile.HIDDEN | MaterialProfile.REPLACEABLE;
    // Removed positions are never revealed themselves. visited stops a neighbour shared by two
    // removed positions from being read twice.
    Set<Long> excluded = new HashSet<>(removed.length * 2);
    for (long packed : removed) {
      excluded.add(packed);
    }
    Map<Position, BlockData> stone = new HashMap<>();
    List<Block> ores = new ArrayList<>();
    Set<Long> visited = new HashSet<>();
    for (long packed : removed) {
      int x = BlockPos.x(packed);
      int y = BlockPos.y(packed);
      int z = BlockPos.z(packed);
      for (int[] face : FACES) {
        int nx = x + face[0];
        int ny = y + face[1];
        int nz = z + face[2];
        long neighbour = BlockPos.pack(nx, ny, nz);
        if (excluded.contains(neighbour) || !visited.add(neighbour)) {
          continue;
        }
        // Out-of-height neighbours and chunks this region cannot read are skipped, not deferred.
        if (ny < world.getMinHeight() || ny >= world.getMaxHeight()
            || !accessible(world, nx >> 4, nz >> 4)) {
          continue;
        }
        Block b = world.getBlockAt(nx, ny, nz);
        byte flags = profile.flags(b.getType());
        if ((flags & mask) == 0) {
          continue;
        }
        if ((flags & MaterialProfile.HIDDEN) != 0) {
          ores.add(b);
        } else {
          stone.put(Position.block(nx, ny, nz), b.getBlockData());
        }
      }
    }
    if (stone.isEmpty() && ores.isEmpty()) {
      return;
    }
    double proximityRange = (double) settings.proximityDistance * settings.proximityDistance;
    // View distance plus one chunk, in blocks, compared squared. View distance 10 gives 176 blocks
    // and a squared range of 30976.
    int viewDistance = (world.getViewDistance() + 1) * 16;
    double range = (double) viewDistance * viewDistance;
    // Range is measured from the first removed position only.
    Location origin =
        new Location(world, BlockPos.x(removed[0]) + 0.5, BlockPos.y(removed[0]) + 0.5,
            BlockPos.z(removed[0]) + 0.5);
    for (Player player : (onlyPlayer != null ? List.of(onlyPlayer) : playersIn(world))) {
      if (plugin.bypass().hasBypass(player.getUniqueId())) {
        continue;
      }
      if (player.getLocation().distanceSquared(origin) > range) {
        continue;
      }
      // Copied per player because the ores added below depend on each player's distance.
      Map<Position, BlockData> batch = new HashMap<>(stone);
      for (Block ore : ores) {
        if (settings.trackExposedOres()
            && !(player.getLocation().distanceSquared(ore.getLocation()) <= proximityRange)) {
          continue;
        }
        batch.put(Position.block(ore.getX(), ore.getY(), ore.getZ()), ore.getBlockData());
      }
      if (!batch.isEmpty()) {
        player.sendMultiBlockChange(batch);
        plugin.metrics().recordRevealed(batch.size());
      }
    }
  }

  // --- block changes -----------------------------------------------------

  /** A single block changed: reveal the exposed masked blocks around it. */
  public void blockChanged(Block block) {
    blocksChanged(block.getWorld(), block.getX(), block.getZ(),
        new long[]{BlockPos.pack(block.getX(), block.getY(), block.getZ())});
  }

  /**
   * Several blocks changed in one region: reveal the exposed masked blocks around them in a single
   * task scheduled one tick later on the anchor's region.
   */
  public void blocksChanged(World world, int anchorX, int anchorZ, long[] positions) {
    if (positions.length == 0) {
      return;
    }
    // Runs one tick later on the region owning the anchor chunk, so blocks are read after the
    // triggering change.
    Bukkit.getRegionScheduler()
        .runDelayed(plugin, world, anchorX >> 4, anchorZ >> 4,
            task -> processBlockUpdates(world, positions), 1L);
  }

  private void processBlockUpdates(World world, long[] positions) {
    Settings settings = plugin.settings();
    if (!settings.enabled || !settings.isWorldEnabled(world.getName())) {
      return;
    }
    MaterialProfile profile = plugin.profile();
    int radius = settings.updateRadius;
    // Masked materials: hidden blocks and mode-2 replaceable blocks.
    byte revealMask = MaterialProfile.HIDDEN | MaterialProfile.REPLACEABLE;
    List<Player> players = playersIn(world);
    if (players.isEmpty()) {
      return;
    }
    // The cubes around nearby positions overlap. Each block is read once per call. A radius of 2
    // gives 125 blocks per position.
    Set<Long> checked = new HashSet<>();
    for (long packed : positions) {
      int cx = BlockPos.x(packed);
      int cy = BlockPos.y(packed);
      int cz = BlockPos.z(packed);
      for (int x = cx - radius; x <= cx + radius; x++) {
        for (int z = cz - radius; z <= cz + radius; z++) {
          if (!accessible(world, x >> 4, z >> 4)) {
            continue;
          }
          // y is clamped to the world height; x and z are limited only by chunk accessibility.
          for (int y = Math.max(world.getMinHeight(), cy - radius);
              y <= Math.min(world.getMaxHeight() - 1, cy + radius);
              y++) {
            if (!checked.add(BlockPos.pack(x, y, z))) {
              continue;
            }
            Block block = world.getBlockAt(x, y, z);
            byte flags = profile.flags(block.getType());
            if ((flags & revealMask) == 0 || !isExposed(world, x, y, z, profile)) {
              continue;
            }
            revealAfterUpdate(world, players, block, flags, settings);
          }
        }
      }
    }
  }

  private void revealAfterUpdate(
      World world, List<Player> players, Block block, byte flags, Settings settings) {
    // With exposed-ore tracking, an ore beyond proximity distance is handed to the proximity pass.
    boolean needsLook = (flags & MaterialProfile.HIDDEN) != 0 && settings.trackExposedOres();
    double proximityRange = (double) settings.proximityDistance * settings.proximityDistance;
    int viewDistance = (world.getViewDistance() + 1) * 16;
    double range = (double) viewDistance * viewDistance;
    Location center = block.getLocation().add(0.5, 0.5, 0.5);
    long packed = BlockPos.pack(block.getX(), block.getY(), block.getZ());
    Reveal reveal = Reveal.of(block, plugin.profile());
    for (Player player : players) {
      if (plugin.bypass().hasBypass(player.getUniqueId())) {
        continue;
      }
      double distance = player.getLocation().distanceSquared(center);
      if (distance > range) {
        continue;
      }
      PlayerView view = views.get(player.getUniqueId());
      if (view == null) {
        continue;
      }
      // An ore that is in view range but beyond proximity distance is added to this player's
      // proximity set. The proximity pass then reveals it once the player comes close.
      if (needsLook && distance > proximityRange) {
        view.proximity
            .computeIfAbsent(BlockPos.chunkKey(block.getX() >> 4, block.getZ() >> 4),
                key -> ConcurrentHashMap.newKeySet())
            .add(packed);
        continue;
      }
      view.queue(reveal);
    }
  }

  private List<Player> playersIn(World world) {
    List<Player> result = new ArrayList<>();
    UUID id = world.getUID();
    for (Player player : plugin.getServer().getOnlinePlayers()) {
      if (player.getWorld().getUID().equals(id)) {
        result.add(player);
      }
    }
    return result;
  }

  // --- per-player tick ---------------------------------------------------

  private void tickPlayer(Player player, PlayerView view) {
    Settings settings = plugin.settings();
    // The counter advances every tick. The bypass is refreshed every 100 ticks, and the proximity
    // interval below is measured against the same counter.
    if (++view.ticks % BYPASS_REFRESH_TICKS == 0) {
      plugin.bypass().refresh(player);
    }
    if (settings.enabled) {
      World world = player.getWorld();
      // The border and proximity passes run only once chunk data for the player's current world
      // has been recorded.
      if (world.getUID().equals(view.worldId)) {
        processBorder(player, world, view, settings);
        if (settings.proximityEnabled && view.ticks % settings.proximityIntervalTicks == 0) {
          proximity(player, world, view, settings);
        }
      }
    } else {
      // While disabled, pending border work is dropped, but anything already queued is still
      // flushed.
      view.border.clear();
    }
    flush(player, view);
  }

  private void processBorder(Player player, World world, PlayerView view, Settings settings) {
    if (view.border.isEmpty()) {
      return;
    }
    MaterialProfile profile = plugin.profile();
    long deadline = System.nanoTime() + BORDER_BUDGET_NANOS;
    BorderTask task;
    // The deadline is checked only before polling a task, so a started task always finishes and
    // one large task can run past the 1.5 ms budget. Remaining tasks wait for the next tick.
    while (System.nanoTime() < deadline && (task = view.border.poll()) != null) {
      long[] unresolved = null;
      int unresolvedCount = 0;
      for (long packed : task.positions) {
        int x = BlockPos.x(packed);
        int y = BlockPos.y(packed);
        int z = BlockPos.z(packed);
        int result =
            accessible(world, x >> 4, z >> 4) ? exposure(world, x, y, z, profile) : EXPOSURE_UNKNOWN;
        if (result == EXPOSURE_UNKNOWN) {
          if (unresolved == null) {
            // Allocated only on the first undecided position and sized for the worst case, then
            // trimmed by the copy below.
            unresolved = new long[task.positions.length];
          }
          unresolved[unresolvedCount++] = packed;
        } else if (result == EXPOSURE_VISIBLE) {
          // With tracking on, every visible border position goes to the proximity set rather than
          // being sent at once.
          if (settings.trackExposedOres()) {
            view.proximity
                .computeIfAbsent(task.chunkKey, key -> ConcurrentHashMap.newKeySet())
                .add(packed);
          } else {
            view.queue(Reveal.of(world.getBlockAt(x, y, z), profile));
          }
        }
      }
      if (unresolvedCount > 0) {
        // Deferred positions are appended to any already stored for the chunk. They are re-queued
        // once a horizontal neighbour chunk arrives.
        view.unresolved.merge(
            task.chunkKey, Arrays.copyOf(unresolved, unresolvedCount), RevealService::concat);
      }
    }
  }

  private void proximity(Player player, World world, PlayerView view, Settings settings) {
    if (view.proximity.isEmpty()) {
      return;
    }
    MaterialProfile profile = plugin.profile();
    int distance = settings.proximityDistance;
    double distanceSq = (double) distance * distance;
    // One extra chunk of margin covers the eye's offset inside its chunk. A distance of 20 gives a
    // radius of 2, so a 5x5 chunk area is scanned.
    int chunkRadius = (distance >> 4) + 1;
    int revealed = 0;
    Location eye = player.getEyeLocation();
    int pcx = eye.getBlockX() >> 4;
    int pcz = eye.getBlockZ() >> 4;
    for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
      for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
        long key = BlockPos.chunkKey(pcx + dx, pcz + dz);
        Set<Long> positions = view.proximity.get(key);
        // Positions in inaccessible chunks stay tracked for a later pass.
        if (positions == null || !accessible(world, pcx + dx, pcz + dz)) {
          continue;
        }
        Iterator<Long> iterator = positions.iterator();
        while (iterator.hasNext()) {
          long packed = iterator.next();
          int x = BlockPos.x(packed);
          int y = BlockPos.y(packed);
          int z = BlockPos.z(packed);
          double ddx = x + 0.5 - eye.getX();
          double ddy = y + 0.5 - eye.getY();
          double ddz = z + 0.5 - eye.getZ();
          double distSq = ddx * ddx + ddy * ddy + ddz * ddz;
          if (distSq > distanceSq) {
            // outside the configured range: keep it tracked for a later pass
            continue;
          }
          if (!isExposed(world, x, y, z, profile)) {
            continue;
          }
          // Within 3 blocks (squared distance 9) the ray trace is skipped.
          if (settings.proximityRayTrace && distSq > 9 && !canSee(world, eye, x, y, z)) {
            continue;
          }
          view.queue(Reveal.of(world.getBlockAt(x, y, z), profile));
          // A revealed position leaves the set, so each one is sent once.
          iterator.remove();
          revealed++;
        }
        if (positions.isEmpty()) {
          // The two-argument remove drops the entry only if it still maps to this set, so a set
          // replaced meanwhile by onChunkSent is kept.
          view.proximity.remove(key, positions);
        }
      }
    }
    if (revealed > 0 && settings.debug) {
      plugin.getLogger().info("[debug] Proximity hider revealed " + revealed + " blocks for " + player.getName() + ".");
    }
  }

  /** Whether the chunk is owned by the current region and loaded, so its blocks can be read. */
  private static boolean accessible(World world, int chunkX, int chunkZ) {
    return Bukkit.isOwnedByCurrentRegion(world, chunkX, chunkZ)
        && world.isChunkLoaded(chunkX, chunkZ);
  }

  private void flush(Player player, PlayerView view) {
    if (!view.outgoing.isEmpty()) {
      Map<Position, BlockData> batch = new HashMap<>();
      for (Map.Entry<Position, BlockData> entry : view.outgoing.entrySet()) {
        // Removing with the expected value claims only entries unchanged since they were read.
        // Data queued again for the same position during the loop stays for the next flush.
        if (view.outgoing.remove(entry.getKey(), entry.getValue())) {
          batch.put(entry.getKey(), entry.getValue());
        }
      }
      if (!batch.isEmpty()) {
        player.sendMultiBlockChange(batch);
        plugin.metrics().recordRevealed(batch.size());
      }
    }
    TileReveal tile;
    while ((tile = view.tiles.poll()) != null) {
      try {
        player.sendBlockUpdate(tile.location, tile.state);
      } catch (IllegalArgumentException ignored) {
        // a tile state that cannot be sent is skipped
      }
    }
  }

  // --- exposure ----------------------------------------------------------

  private boolean isExposed(World world, int x, int y, int z, MaterialProfile profile) {
    return exposure(world, x, y, z, profile) == EXPOSURE_VISIBLE;
  }

  /**
   * A block is visible when some face neighbour is not occluding or lies above the world top.
   * Neighbours below the world bottom are ignored. If no face is visible but some neighbour lies in
   * an inaccessible chunk, the result is unknown.
   */
  private int exposure(World world, int x, int y, int z, MaterialProfile profile) {
    boolean unknown = false;
    for (int[] face : FACES) {
      int nx = x + face[0];
      int ny = y + face[1];
      int nz = z + face[2];
      // Below the bottom a face counts as covered; above the top it counts as open.
      if (ny < world.getMinHeight()) {
        continue;
      }
      if (ny >= world.getMaxHeight()) {
        return EXPOSURE_VISIBLE;
      }
      if (!accessible(world, nx >> 4, nz >> 4)) {
        unknown = true;
        continue;
      }
      Material neighbour = world.getBlockAt(nx, ny, nz).getType();
      // A neighbour that is not occluding leaves this face open. Any open face wins over unknown
      // neighbours found earlier.
      if ((profile.flags(neighbour) & MaterialProfile.OCCLUDING) == 0) {
        return EXPOSURE_VISIBLE;
      }
    }
    return unknown ? EXPOSURE_UNKNOWN : EXPOSURE_HIDDEN;
  }

  /**
   * Whether the player can plausibly see the block. Rays are traced from the eye to the block
   * centre and to the centres of the three faces turned toward the eye; the block counts as seen
   * if any ray hits nothing or hits the block itself. Errors count as not seen.
   */
  private boolean canSee(World world, Location eye, int x, int y, int z) {
    double ex = eye.getX();
    double ey = eye.getY();
    double ez = eye.getZ();
    // A face target uses the face plane nearer the eye. For an eye at x 5.3 and a block at x 10,
    // the x target is 10; from x 12 it is 11.
    double[][] targets = {
      {x + 0.5, y + 0.5, z + 0.5},
      {ex < x ? x : x + 1.0, y + 0.5, z + 0.5},
      {x + 0.5, ey < y ? y : y + 1.0, z + 0.5},
      {x + 0.5, y + 0.5, ez < z ? z : z + 1.0},
    };
    try {
      for (double[] target : targets) {
        Vector direction =
            new Vector(target[0] - ex, target[1] - ey, target[2] - ez);
        double length = direction.length();
        // With the eye on the target point there is nothing to trace.
        if (length < 0.0001) {
          return true;
        }
        RayTraceResult hit =
            world.rayTraceBlocks(
                eye,
                direction.multiply(1 / length),
                length + 0.05,
                FluidCollisionMode.NEVER,
                true);
        if (hit == null) {
          return true;
        }
        Block block = hit.getHitBlock();
        if (block != null && block.getX() == x && block.getY() == y && block.getZ() == z) {
          return true;
        }
      }
      return false;
    } catch (RuntimeException exception) {
      return false;
    }
  }

  /**
   * Elements of a followed by those of b.
   */
  private static long[] concat(long[] a, long[] b) {
    long[] result = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, result, a.length, b.length);
    return result;
  }

  // --- state -------------------------------------------------------------

  private static final class PlayerView {
    volatile UUID worldId;
    final Map<Long, Set<Long>> proximity = new ConcurrentHashMap<>();
    final Map<Long, long[]> unresolved = new ConcurrentHashMap<>();
    final Queue<BorderTask> border = new ConcurrentLinkedQueue<>();
    /** Latest data per position, sent on the next flush. */
    final Map<Position, BlockData> outgoing = new ConcurrentHashMap<>();
    final Queue<TileReveal> tiles = new ConcurrentLinkedQueue<>();
    ScheduledTask ticker;
    int ticks;

    /**
     * The world id is checked again under the lock, so concurrent callers for the same world reset
     * only once.
     */
    synchronized void reset(UUID worldId) {
      if (worldId.equals(this.worldId)) {
        return;
      }
      this.worldId = worldId;
      proximity.clear();
      unresolved.clear();
      border.clear();
    }

    /** Re-queues the positions of a chunk whose exposure could not be decided earlier. */
    void requeueUnresolved(long key) {
      // Removing while reading means a deferred batch is re-queued at most once.
      long[] positions = unresolved.remove(key);
      if (positions != null) {
        border.add(new BorderTask(key, positions));
      }
    }

    void queue(Reveal reveal) {
      // A later reveal of the same position replaces the earlier data before the flush.
      outgoing.put(reveal.position, reveal.data);
      if (reveal.tile != null) {
        tiles.add(new TileReveal(reveal.location, reveal.tile));
      }
    }

    synchronized void cancel() {
      if (ticker != null) {
        ticker.cancel();
      }
      ticker = null;
    }
  }

  private record BorderTask(long chunkKey, long[] positions) {}

  private record Reveal(Position position, BlockData data, Location location, TileState tile) {

    static Reveal of(Block block, MaterialProfile profile) {
      TileState tile = null;
      // Only proximity materials capture a tile state, sent separately after the block batch.
      if ((profile.flags(block.getType()) & MaterialProfile.PROXIMITY) != 0) {
        BlockState state = block.getState();
        if (state instanceof TileState t) {
          tile = t;
        }
      }
      return new Reveal(
          Position.block(block.getX(), block.getY(), block.getZ()),
          block.getBlockData(),
          block.getLocation(),
          tile);
    }
  }

  private record TileReveal(Location location, TileState state) {}
}
