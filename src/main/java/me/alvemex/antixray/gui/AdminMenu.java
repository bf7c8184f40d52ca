/*
 * Builds the four-row admin chest menu on top of Menu. Menu.open creates the inventory and calls
 * render, which frames it, draws a status beacon and six action items, and registers one click
 * handler per slot. Handlers that change state call redraw, so the same inventory is cleared and
 * drawn again with the new values; the self-test handler closes the menu instead. The viewer is
 * kept so the monitor item shows that player's watch state.
 */
package me.alvemex.antixray.gui;

import me.alvemex.antixray.AntiXrayPlugin;
import me.alvemex.antixray.command.AntiXrayCommand;
import me.alvemex.antixray.config.Messages;
import me.alvemex.antixray.config.Settings;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Material;
import org.bukkit.entity.Player;

/** The main menu: status, the on/off switch and the admin actions. */
public final class AdminMenu extends Menu {

    /** The player the menu was opened for, whose monitor state it shows. */
    private final Player viewer;

    /**
     * Private, so a menu is only made by open, which opens it for the same player it was built
     * for.
     */
    private AdminMenu(AntiXrayPlugin plugin, Player viewer) {
        super(plugin);
        this.viewer = viewer;
    }

    public static void open(AntiXrayPlugin plugin, Player player) { new AdminMenu(plugin, player).open(player); }

    @Override protected Component title() {
        return Messages.mini("<gradient:#00d2ff:#3a7bd5><bold>AntiXray</bold></gradient> <dark_gray>» admin");
    }

    /**
     * Four rows give 36 slots; frame covers 0–8, 27–35 and columns 0 and 8, leaving 10–16 and
     * 19–25 for items.
     */
    @Override protected int rows() { return 4; }

    @Override protected void render() {
        Settings s = plugin.settings();
        frame();

        // The fallback reason is error text, so its tags are escaped rather than parsed.
        String reason = plugin.engineFallbackReason();
        // Without a fallback the line shows the engine's own description instead.
        String engineInfo = reason != null
                ? "<red>fallback: " + MiniMessage.miniMessage().escapeTags(reason)
                : plugin.engine().description();
        set(13, item(Material.BEACON, "<aqua>Status",
                "AntiXray: " + onOff(s.enabled),
                "Engine: <white>" + plugin.engine().name(),
                "<dark_gray>" + engineInfo,
                "Mode: <white>" + s.engineMode,
                "Proximity tracked: <white>" + plugin.reveal().trackedCount(),
                "Player-placed tracked: <white>" + plugin.placedBlocks().trackedCount()), (p, c) -> { });

        set(19, item(s.enabled ? Material.LIME_DYE : Material.GRAY_DYE, "<white>AntiXray: " + onOff(s.enabled),
                "", "<yellow>Click to toggle"), (p, c) -> {
            // Reads the setting again at click time rather than using s, so the switch flips the
            // current value even after a reload or an earlier click.
            plugin.updateSetting("enabled", !plugin.settings().enabled);
            redraw();
        });
        set(20, item(Material.GRASS_BLOCK, "<white>Worlds", "Enable or disable per world",
                "", "<yellow>Click to open"), (p, c) -> new WorldsMenu(plugin).open(p));
        set(21, item(Material.CLOCK, "<white>Live monitor: " + onOff(plugin.monitor().isWatching(viewer)),
                "Processing cost, once a second", "", "<yellow>Click to toggle"), (p, c) -> {
            // Toggles the clicker, which is the viewer when the menu came from open, so the
            // redrawn clock label matches.
            plugin.monitor().toggle(p);
            redraw();
        });
        set(23, item(Material.ENDER_EYE, "<white>Self-test", "Runs the engine on your chunk",
                "", "<yellow>Click to run"), (p, c) -> {
            AntiXrayCommand.selfTest(plugin, p);
            // The result comes back as chat, so the menu is closed rather than redrawn.
            p.closeInventory();
        });
        set(24, item(Material.REPEATER, "<white>Reload", "Config and messages",
                "", "<yellow>Click to reload"), (p, c) -> {
            plugin.reload();
            redraw();
        });
        set(25, item(Material.BARRIER, "<white>Reset statistics", "", "<yellow>Click to reset"), (p, c) -> {
            plugin.metrics().reset();
            redraw();
        });
    }
}
