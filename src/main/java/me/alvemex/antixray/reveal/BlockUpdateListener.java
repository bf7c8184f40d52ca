/*
 * Translates Bukkit block events into calls on RevealService, passing positions as longs from
 * BlockPos.pack. Single-block removals reveal the neighbours at once and then report the change.
 * Explosions reveal every destroyed position at once and then report a batch, while piston moves
 * only report a batch. Fades and non-air entity changes only report the change. Every handler runs
 * at MONITOR and ignores cancelled events, so it sees the final outcome.
 */
package me.alvemex.antixray.reveal;

import java.util.List;

import me.alvemex.antixray.util.BlockPos;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockFadeEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPistonRetractEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityExplodeEvent;

/**
 * Reveals the neighbours of damaged and removed blocks and reports block
 * changes to the {@link RevealService}.
 */
public final class BlockUpdateListener implements Listener {

    private final RevealService reveal;

    public BlockUpdateListener(RevealService reveal) {
        this.reveal = reveal;
    }

    // ---- partial breaking ----------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onDamage(BlockDamageEvent event) {
        // Damage passes the player, whereas removals pass null, and it fires on damage, before any
        // break.
        reveal.revealNeighboursNow(event.getPlayer(), event.getBlock().getWorld(), single(event.getBlock()));
    }

    // ---- block source changes -------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        removed(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        removed(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onFade(BlockFadeEvent event) {
        reveal.blockChanged(event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) {
        // The block at the explosion location serves both as the anchor and as the extra position
        // in the batch.
        Block center = event.getLocation().getBlock();
        revealNow(event.blockList());
        batch(center, event.blockList(), null, center);
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) {
        revealNow(event.blockList());
        batch(event.getBlock(), event.blockList(), null, event.getBlock());
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonExtend(BlockPistonExtendEvent event) {
        // The extra position is the piston's neighbour along the event direction.
        batch(event.getBlock(), event.getBlocks(), event.getDirection(),
                event.getBlock().getRelative(event.getDirection()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPistonRetract(BlockPistonRetractEvent event) {
        batch(event.getBlock(), event.getBlocks(), event.getDirection(),
                event.getBlock().getRelative(event.getDirection()));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityChangeBlock(EntityChangeBlockEvent event) {
        // An entity turning a block into air counts as removing it.
        if (event.getTo().isAir()) {
            removed(event.getBlock());
        } else {
            reveal.blockChanged(event.getBlock());
        }
    }

    /** Reveals the neighbours of a removed block and reports the change. */
    private void removed(Block block) {
        // Neighbours are revealed before blockChanged is reported.
        reveal.revealNeighboursNow(null, block.getWorld(), single(block));
        reveal.blockChanged(block);
    }

    /** Reveals the neighbours of a group of destroyed blocks immediately. */
    private void revealNow(List<Block> blocks) {
        if (blocks.isEmpty()) {
            return;
        }
        // The positions hold one packed entry per destroyed block, and the world is taken from the
        // first block.
        long[] positions = new long[blocks.size()];
        for (int i = 0; i < positions.length; i++) {
            Block block = blocks.get(i);
            positions[i] = BlockPos.pack(block.getX(), block.getY(), block.getZ());
        }
        reveal.revealNeighboursNow(null, blocks.get(0).getWorld(), positions);
    }

    private static long[] single(Block block) {
        return new long[] {BlockPos.pack(block.getX(), block.getY(), block.getZ())};
    }

    /**
     * The array puts extra first, then each block's own position, then, when a direction is given,
     * the cell one step along it; a piston pushing 3 blocks east yields 1 + 3 × 2 = 7 entries:
     * extra, b1, b1+east, b2, b2+east, b3, b3+east.
     */
    private void batch(Block anchor, List<Block> blocks, BlockFace direction, Block extra) {
        int perBlock = direction == null ? 1 : 2;
        // Explosions pass a null direction, so they need one slot per block plus the extra slot.
        long[] positions = new long[blocks.size() * perBlock + 1];
        int i = 0;
        positions[i++] = BlockPos.pack(extra.getX(), extra.getY(), extra.getZ());
        for (Block block : blocks) {
            positions[i++] = BlockPos.pack(block.getX(), block.getY(), block.getZ());
            if (direction != null) {
                positions[i++] = BlockPos.pack(
                        block.getX() + direction.getModX(),
                        block.getY() + direction.getModY(),
                        block.getZ() + direction.getModZ());
            }
        }
        // The anchor supplies the world and the x and z coordinates passed along with the
        // positions.
        reveal.blocksChanged(anchor.getWorld(), anchor.getX(), anchor.getZ(), positions);
    }
}
