package me.alvemex.antixray.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import me.alvemex.antixray.AntiXrayPlugin;
import me.alvemex.antixray.config.Messages;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * A chest menu. Subclasses draw their items in {@link #render()}; {@link MenuListener} cancels
 * every click in it and hands clicks on its slots to the handlers set there.
 */
abstract class Menu implements InventoryHolder {

    protected final AntiXrayPlugin plugin;
    private final Map<Integer, BiConsumer<Player, ClickType>> handlers = new HashMap<>();
    private Inventory inventory;

    Menu(AntiXrayPlugin plugin) { this.plugin = plugin; }

    protected abstract Component title();

    protected abstract int rows();

    protected abstract void render();

    @Override public Inventory getInventory() { return inventory; }

    void open(Player player) {
        inventory = Bukkit.createInventory(this, rows() * 9, title());
        render();
        player.openInventory(inventory);
    }

    /** Clears the menu and renders it again into the same inventory. */
    protected void redraw() {
        handlers.clear();
        inventory.clear();
        render();
    }

    /** Runs the handler of a clicked slot, if it has one. */
    void click(Player player, int slot, ClickType click) {
        BiConsumer<Player, ClickType> handler = handlers.get(slot);
        if (handler != null) handler.accept(player, click);
    }

    protected void set(int slot, ItemStack item, BiConsumer<Player, ClickType> handler) {
        inventory.setItem(slot, item);
        handlers.put(slot, handler);
    }

    /** Fills the outer rows and columns with glass panes. */
    protected void frame() {
        ItemStack pane = item(Material.GRAY_STAINED_GLASS_PANE, " ");
        int size = rows() * 9;
        for (int slot = 0; slot < size; slot++) {
            int column = slot % 9;
            if (slot < 9 || slot >= size - 9 || column == 0 || column == 8) inventory.setItem(slot, pane);
        }
    }

    /** An item with a MiniMessage name and lore; lore lines start gray, none are italic. */
    protected static ItemStack item(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.displayName(Messages.mini("<!italic>" + name));
        List<Component> lines = new ArrayList<>(lore.length);
        for (String line : lore) lines.add(Messages.mini("<!italic><gray>" + line));
        meta.lore(lines);
        item.setItemMeta(meta);
        return item;
    }

    protected static String onOff(boolean on) {
        return on ? "<green>on</green>" : "<red>off</red>";
    }
}
