/*
 * Turns plugin metrics and settings into MiniMessage tag resolvers for the status, stats and help
 * screens. Values that carry their own markup go through Messages.styled, plain values through
 * Messages.value, and the timing color through Placeholder.styling. Numbers are formatted with
 * Locale.ROOT so the output does not depend on the server locale.
 */
package me.alvemex.antixray.command;

import java.util.Locale;
import java.util.StringJoiner;

import me.alvemex.antixray.AntiXrayPlugin;
import me.alvemex.antixray.config.Messages;
import me.alvemex.antixray.config.Settings;
import me.alvemex.antixray.metrics.Metrics;

import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextColor;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.World;

/**
 * Builds the data shown on the /antixray status and /antixray stats screens — as
 * {@link TagResolver}s (MiniMessage placeholders), so the text of those screens is fully
 * configurable through messages.yml.
 */
public final class Placeholders {

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private Placeholders() {
    }

    /** Live metrics, with the recent moving average used for both the value and its color. */
    public static TagResolver stats(AntiXrayPlugin plugin) {
        Metrics m = plugin.metrics();
        // Prefer the recent moving average when there is one
        double avg = m.recentAverageMs() > 0 ? m.recentAverageMs() : m.averageMs();
        return TagResolver.resolver(
                Messages.value("chunks", format(m.chunks())),
                Messages.value("chunks-rate", format(Math.round(m.chunksRate()))),
                Messages.value("avg", String.format(Locale.ROOT, "%.2f", avg)),
                Placeholder.styling("time-color", timeColor(avg)),
                Messages.value("hidden", format(m.hidden())),
                Messages.value("hidden-rate", format(Math.round(m.hiddenRate()))),
                Messages.value("revealed", format(m.revealed())),
                Messages.value("revealed-rate", format(Math.round(m.revealedRate()))),
                Messages.styled("errors", m.errors() == 0 ? "<green>0</green>" : "<red>" + m.errors() + "</red>")
        );
    }

    /** Server state and settings, for /antixray status. */
    public static TagResolver status(AntiXrayPlugin plugin) {
        Settings s = plugin.settings();
        // When a fallback happened, engine-info shows its reason instead of the running engine's
        // description.
        String engineInfo = plugin.engineFallbackReason() != null
                ? "fallback — " + plugin.engineFallbackReason()
                : plugin.engine().description();
        // Holds MiniMessage tags, which is why it goes through Messages.styled rather than
        // Messages.value.
        String proximity = s.proximityEnabled
                ? "<green>enabled</green> <dark_gray>(" + s.proximityDistance + " blocks, ray-trace: "
                + (s.proximityRayTrace ? "yes" : "no") + ")</dark_gray>"
                : "<red>disabled</red>";
        // Lists only the worlds the settings enable; an empty list is shown as "none".
        StringJoiner worlds = new StringJoiner(", ");
        for (World world : Bukkit.getWorlds()) {
            if (s.isWorldEnabled(world.getName())) {
                worlds.add(world.getName());
            }
        }
        // An engineMode of 2 is labelled fake ores, and any other value is shown as "1 (hide)".
        return TagResolver.resolver(
                Messages.styled("state", s.enabled ? "<green><bold>ENABLED</bold></green>" : "<red><bold>DISABLED</bold></red>"),
                Messages.value("engine", plugin.engine().name()),
                Messages.value("engine-info", engineInfo),
                Messages.value("mode", s.engineMode == 2 ? "2 (fake ores)" : "1 (hide)"),
                Messages.value("hidden-count", s.hiddenBlocks.size()),
                Messages.styled("proximity", proximity),
                Messages.value("worlds", worlds.length() == 0 ? "none" : worlds.toString()),
                Messages.value("server-version", Bukkit.getMinecraftVersion()),
                Messages.value("version", plugin.getDescription().getVersion())
        );
    }

    /**
     * Below 1.5 ms is green, 1.5 up to but not including 4.0 is yellow, and 4.0 or more is red;
     * exactly 1.5 is yellow.
     */
    public static TextColor timeColor(double ms) {
        if (ms < 1.5) {
            return NamedTextColor.GREEN;
        }
        if (ms < 4.0) {
            return NamedTextColor.YELLOW;
        }
        return NamedTextColor.RED;
    }

    /** Thousands separated by a space. */
    public static String format(long value) {
        // Locale.ROOT fixes the grouping character as a comma before it is replaced. For example,
        // 1234567 becomes "1,234,567" and then "1 234 567", and a negative value keeps its minus
        // sign.
        return String.format(Locale.ROOT, "%,d", value).replace(',', ' ');
    }
}
