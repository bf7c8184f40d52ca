// Stand-in for the Paper server: an item's display name and lore.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.text.Component;

/**
 * Unlike Paper's ItemMeta, no getters return the name or lore.
 */
public class ItemMeta implements Cloneable {

    private Component displayName;
    private List<Component> lore;

    public void displayName(Component name) {
        displayName = name;
    }

    public void lore(List<Component> lore) {
        this.lore = lore == null ? null : List.copyOf(lore);
    }

    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
