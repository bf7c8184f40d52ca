/*
 * Shows live processing cost to each player who toggles it on, either as one shared boss bar or as
 * an action-bar line, depending on the monitor style setting. A global-region task calls update()
 * every 20 ticks. update() builds the "monitor" message from the stats placeholders, sets the bar
 * fill and colour from the recent average ms per chunk, and sends the result to each watcher on
 * that player's own scheduler. Watchers are kept as UUIDs in a concurrent set. stop() cancels the
 * task and forgets all watchers.
 */
package me.alvemex.antixray.monitor;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import me.alvemex.antixray.AntiXrayPlugin;
import me.alvemex.antixray.command.Placeholders;
import me.alvemex.antixray.config.Settings;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Realtime display of processing cost, refreshed once a second while at least
 * one player has it toggled on.
 */
public final class LiveMonitor {

    /** Average ms/chunk that fills the bar. */
    private static final double FULL_SCALE_MS = 5.0D;

    private final AntiXrayPlugin plugin;
    private final Set<UUID> watchers = ConcurrentHashMap.newKeySet();
    private final BossBar bar = BossBar.bossBar(Component.empty(), 0F, BossBar.Color.BLUE, BossBar.Overlay.NOTCHED_10);
    private ScheduledTask task;

    public LiveMonitor(AntiXrayPlugin plugin) { this.plugin = plugin; }

    public void start() {
        // Cancelling any earlier task keeps repeated start() calls from running two refresh loops.
        if (task != null) task.cancel();
        // Uses a 20-tick initial delay and a 20-tick period, which is once a second at the normal
        // tick rate.
        task = Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, t -> update(), 20L, 20L);
        // Hides the bar from current watchers. The next update shows it again only if the style is
        // still the boss bar, so a style change leaves no stale bar.
        forEachWatcher(p -> p.hideBossBar(bar));
    }

    public void stop() {
        if (task != null) task.cancel();
        task = null;
        forEachWatcher(p -> p.hideBossBar(bar));
        watchers.clear();
    }

    /** Toggles for {@code player}; returns the new state. */
    public boolean toggle(Player player) {
        // remove() returns true when the player was watching, so this branch turns the monitor
        // off. Both displays are cleared because either style may have been in use.
        if (watchers.remove(player.getUniqueId())) {
            player.hideBossBar(bar);
            player.sendActionBar(Component.empty());
            return false;
        }
        watchers.add(player.getUniqueId());
        // Refreshes immediately so a new watcher does not wait up to a second for the first
        // display.
        update();
        return true;
    }

    public boolean isWatching(Player player) { return player != null && watchers.contains(player.getUniqueId()); }

    public void remove(Player player) { watchers.remove(player.getUniqueId()); }

    private void update() {
        // Skips building the message when nobody would see it.
        if (watchers.isEmpty()) return;
        Component line = plugin.messages().get("monitor", Placeholders.stats(plugin));
        double avg = plugin.metrics().recentAverageMs();
        bar.name(line);
        // Fill scales with the recent average cost per chunk.
        bar.progress((float) Math.max(0, Math.min(1, avg / FULL_SCALE_MS)));
        // Below 1.5 ms the bar is green, below 4.0 ms it is yellow, and from 4.0 ms up it is red.
        bar.color(avg < 1.5D ? BossBar.Color.GREEN : avg < 4.0D ? BossBar.Color.YELLOW : BossBar.Color.RED);
        boolean bossBar = plugin.settings().monitorStyle == Settings.MonitorStyle.BOSSBAR;
        forEachWatcher(p -> {
            if (bossBar) p.showBossBar(bar);
            else p.sendActionBar(line);
        });
    }

    private void forEachWatcher(Consumer<Player> action) {
        for (UUID id : watchers) {
            Player p = plugin.getServer().getPlayer(id);
            // Offline players are skipped but stay in the set. The action runs on the player's own
            // entity scheduler, not on the calling thread.
            if (p != null) p.getScheduler().run(plugin, t -> action.accept(p), null);
        }
    }
}
