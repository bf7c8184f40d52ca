/*
 * Builds an inventory menu with one clickable icon for each loaded server world, showing its
 * dimension, online player count and whether AntiXray is on there. Clicking an icon adds or
 * removes that world in the "disabled-worlds" setting and redraws the menu. The menu height comes
 * from rows(), which render() also uses to stop before the bottom row and to place the back button
 * there.
 */
package me.alvemex.antixray.gui;

import java.util.ArrayList;
import java.util.List;

import me.alvemex.antixray.AntiXrayPlugin;
import me.alvemex.antixray.config.Messages;
import me.alvemex.antixray.config.Settings;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;

/** Per-world AntiXray enable/disable. */
final class WorldsMenu extends Menu {

    WorldsMenu(AntiXrayPlugin plugin) { super(plugin); }

    @Override protected Component title() {
        return Messages.mini("<gradient:#00d2ff:#3a7bd5><bold>AntiXray</bold></gradient> <dark_gray>» worlds");
    }

    @Override protected int rows() {
        int worlds = plugin.getServer().getWorlds().size();
        // There are two frame rows plus one row for every seven worlds, rounded up, and the result
        // is kept between 3 and 6. For example, 10 worlds gives 2 + 16/7 = 4 rows.
        return Math.min(6, Math.max(3, 2 + (worlds + 6) / 7));
    }

    @Override protected void render() {
        Settings s = plugin.settings();
        frame();

        List<World> worlds = plugin.getServer().getWorlds();
        // Slot 10 is row two, column two, just inside the frame.
        int slot = 10;
        for (World world : worlds) {
            // Column 8 is the right frame edge, so this skips to column 1 of the next row. For
            // example, slot 17 becomes 19.
            if (slot % 9 == 8) slot += 2;
            // Worlds that would land on the bottom frame row are not shown. At 6 rows at most 28
            // worlds fit.
            if (slot >= (rows() - 1) * 9) break;
            boolean enabled = s.isWorldEnabled(world.getName());
            set(slot++, item(icon(world), (enabled ? "<green>" : "<red>") + world.getName(),
                    "Dimension: <white>" + dimension(world.getEnvironment()),
                    "Players: <white>" + playerCount(world),
                    "AntiXray: " + onOff(enabled),
                    "",
                    "<yellow>Click to toggle"), (p, c) -> {
                // Reads the settings again at click time instead of using the render-time
                // snapshot. remove() returning false means the world was enabled, so it gets
                // added, which makes each click a toggle.
                List<String> disabled = new ArrayList<>(plugin.settings().disabledWorlds);
                if (!disabled.remove(world.getName())) disabled.add(world.getName());
                plugin.updateSetting("disabled-worlds", disabled);
                // Re-renders so the name colour and the on/off line show the new state.
                redraw();
            });
        }

        set(rows() * 9 - 5, item(Material.ARROW, "<white>Back"), (p, c) -> AdminMenu.open(plugin, p));
    }

    private int playerCount(World world) {
        int count = 0;
        // Counts only online players whose current world equals this one.
        for (Player p : plugin.getServer().getOnlinePlayers()) if (p.getWorld().equals(world)) count++;
        return count;
    }

    private static Material icon(World world) {
        return switch (world.getEnvironment()) {
            case NETHER -> Material.NETHERRACK;
            case THE_END -> Material.END_STONE;
            default -> Material.GRASS_BLOCK;
        };
    }

    private static String dimension(World.Environment environment) {
        return switch (environment) {
            case NETHER -> "Nether";
            case THE_END -> "End";
            case NORMAL -> "Overworld";
            default -> "Custom";
        };
    }
}
