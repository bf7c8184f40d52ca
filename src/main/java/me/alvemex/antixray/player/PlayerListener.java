package me.alvemex.antixray.player;

import io.papermc.paper.event.packet.PlayerChunkUnloadEvent;

import me.alvemex.antixray.AntiXrayPlugin;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Hands player joins, quits and chunk unloads to the plugin. */
public final class PlayerListener implements Listener {

    private final AntiXrayPlugin plugin;

    public PlayerListener(final AntiXrayPlugin plugin) {
        this.plugin = plugin;
    }

    /** LOWEST, so the player is attached before other plugins' join handlers run. */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(final PlayerJoinEvent event) {
        plugin.handleJoin(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(final PlayerQuitEvent event) {
        plugin.handleQuit(event.getPlayer());
    }

    /** The client dropped the chunk, so what was tracked for it is dropped too. */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkUnload(final PlayerChunkUnloadEvent event) {
        plugin.reveal().forgetChunk(event.getPlayer(), event.getChunk().getX(), event.getChunk().getZ());
    }
}
