package me.alvemex.antixray.gui;

import me.alvemex.antixray.AntiXrayPlugin;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

/** Keeps items in {@link Menu}s in place and passes clicks on their slots to the menu. */
public final class MenuListener implements Listener {

    /** Menus carry the plugin themselves, so it is not kept here. */
    public MenuListener(AntiXrayPlugin plugin) { }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        if (!(event.getInventory().getHolder() instanceof Menu menu)) return;
        // Every click while a menu is open is cancelled, also those in the player's own inventory.
        event.setCancelled(true);
        int slot = event.getRawSlot();
        // Raw slots below the menu's size are the menu's own; higher ones are the player's.
        if (slot >= 0 && slot < event.getInventory().getSize() && event.getWhoClicked() instanceof Player player) {
            menu.click(player, slot, event.getClick());
        }
    }
}
