/*
 * Drives the admin menu on a test server: every command alias must open an AdminMenu, then clicks
 * go into the worlds menu, toggle the default world in and out of disabled-worlds, go back, switch
 * AntiXray off and run the self-test. config.yml is read from disk after each change, and the
 * click helper checks that the clicked item stays in its slot.
 */
package me.alvemex.antixray;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.List;

import me.alvemex.antixray.gui.AdminMenu;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.inventory.Inventory;
import org.junit.jupiter.api.Test;

class AdminMenuTest {

    @Test
    void menuOpensSwitchesWorldsAndSettingsWithoutMovingItems() throws Exception {
        try (TestServer t = new TestServer()) {
            t.start();
            Player p = t.join("Alex", "antixray.admin");
            for (String line : List.of("antixray", "antixray gui", "antixray menu", "antixray panel")) {
                p.closeInventory();
                t.run(p, line);
                assertInstanceOf(AdminMenu.class, top(p).getHolder(), line);
            }
            File file = new File(t.dataFolder, "config.yml");
            click(p, 20);
            assertEquals("WorldsMenu", top(p).getHolder().getClass().getSimpleName());
            // The first click writes ["world"] to disabled-worlds and the second empties it, so
            // this slot toggles.
            click(p, 10);
            assertEquals(List.of("world"), YamlConfiguration.loadConfiguration(file).getStringList("disabled-worlds"));
            click(p, 10);
            assertEquals(List.of(), YamlConfiguration.loadConfiguration(file).getStringList("disabled-worlds"));
            // Slot 22 of the worlds menu returns to the admin menu.
            click(p, 22);
            assertInstanceOf(AdminMenu.class, top(p).getHolder());
            click(p, 19);
            assertFalse(YamlConfiguration.loadConfiguration(file).getBoolean("enabled"));

            int before = p.messages().size();
            // Clicks without the helper, since the self-test closes the menu.
            p.click(23, ClickType.LEFT);
            t.ticks(1);
            // The self-test answers twice, so before + 1 is the result, sent a tick later.
            assertTrue(p.messages().get(before + 1).startsWith("Self-test passed: "), p.messages()::toString);
        }
    }

    private static Inventory top(Player p) {
        return p.getOpenInventory().getTopInventory();
    }

    private static void click(Player p, int slot) {
        // Kept from before the click so the check still looks at this menu if the click opens
        // another.
        Inventory menu = top(p);
        p.click(slot, ClickType.LEFT);
        assertNotNull(menu.getItem(slot));
    }
}
