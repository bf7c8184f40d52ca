/*
 * Drives the monitor command for an admin player through both display styles. After toggling it on
 * and ticking, the boss bar or action bar must carry a line that starts with the chunk rate, and
 * toggling it off must clear that display. The switch to the action bar style goes through the
 * config file and a console reload, so the reload path is what applies monitor.style.
 */
package me.alvemex.antixray;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Iterator;
import java.util.List;

import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

class LiveMonitorTest {

    @Test
    void monitorShowsStatsInBossBarOrActionBarAndHidesAgain() throws Exception {
        try (TestServer t = new TestServer()) {
            t.start();
            Player p = t.join("Alex", "antixray.admin");
            assertEquals(List.of("Live monitor on."), t.run(p, "antixray monitor"));
            // The refresh at tick 40 shows the rate sampled at tick 20 (the join's 25 chunks); tick 41 shows it.
            t.ticks(40);
            Iterator<? extends BossBar> bars = p.activeBossBars().iterator();
            String line = PlainTextComponentSerializer.plainText().serialize(bars.next().name());
            // Exactly one boss bar may be shown, so repeated refreshes must not stack further
            // bars.
            assertFalse(bars.hasNext());
            assertTrue(line.startsWith("AntiXray | 25 chunks/s | "), line);
            assertEquals(List.of("Live monitor off."), t.run(p, "antixray monitor"));
            assertFalse(p.activeBossBars().iterator().hasNext());

            t.config("monitor.style", "ACTIONBAR");
            t.console("antixray reload");
            t.run(p, "antixray monitor");
            t.ticks(20);
            assertTrue(p.actionBar().startsWith("AntiXray | 0 chunks/s | "), p.actionBar());
            assertFalse(p.activeBossBars().iterator().hasNext());
            t.run(p, "antixray monitor");
            // Turning the monitor off leaves an empty action bar rather than the last stats line.
            assertEquals("", p.actionBar());
        }
    }
}
