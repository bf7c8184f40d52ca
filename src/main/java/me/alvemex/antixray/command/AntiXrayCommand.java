/*
 * Dispatches /antixray subcommands to the plugin's menu, monitor, settings, reload, self-test and
 * metrics, and answers through Messages keys. The status, stats and help screens take their
 * placeholder values from Placeholders. The self-test reads the current engine on the calling
 * thread, then runs it on the region scheduler for the target chunk and replies from that task.
 * Tab completion offers subcommand names for the first argument, and world names after "selftest".
 */
package me.alvemex.antixray.command;

import java.util.List;
import java.util.Locale;

import me.alvemex.antixray.AntiXrayPlugin;
import me.alvemex.antixray.config.Messages;
import me.alvemex.antixray.engine.Engine;
import me.alvemex.antixray.gui.AdminMenu;

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** Handles {@code /antixray}. */
public final class AntiXrayCommand implements CommandExecutor, TabCompleter {

    /**
     * Used only for tab completion, so the aliases accepted by onCommand ("menu", "panel",
     * "debug", "test") are never suggested.
     */
    private static final List<String> SUBCOMMANDS = List.of("gui", "status", "stats", "monitor", "toggle", "reload", "selftest", "resetstats", "help");

    private final AntiXrayPlugin plugin;

    public AntiXrayCommand(AntiXrayPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        Messages messages = plugin.messages();
        // With no arguments, players get the menu and other senders the help screen. Lowercasing
        // with Locale.ROOT keeps matching independent of the server's default locale, so "RELOAD"
        // still becomes "reload" under a Turkish locale.
        String sub = args.length == 0 ? (sender instanceof Player ? "gui" : "help") : args[0].toLowerCase(Locale.ROOT);

        switch (sub) {
            case "gui", "menu", "panel" -> {
                if (sender instanceof Player player) {
                    AdminMenu.open(plugin, player);
                } else {
                    messages.send(sender, "player-only");
                }
            }
            case "status" -> messages.sendList(sender, "status", Placeholders.status(plugin));
            case "stats", "debug" -> messages.sendList(sender, "stats", Placeholders.stats(plugin));
            case "monitor" -> {
                if (sender instanceof Player player) {
                    boolean on = plugin.monitor().toggle(player);
                    messages.send(sender, on ? "monitor-on" : "monitor-off");
                } else {
                    messages.send(sender, "player-only");
                }
            }
            case "toggle" -> {
                // Flips the flag that is loaded now; updateSetting writes it and reloads, and the
                // reply uses the computed value rather than rereading settings.
                boolean enable = !plugin.settings().enabled;
                plugin.updateSetting("enabled", enable);
                messages.send(sender, enable ? "toggled-on" : "toggled-off");
            }
            case "reload" -> {
                plugin.reload();
                // Read after reload, so the reply names the engine that reload actually selected,
                // which may be the api fallback.
                messages.send(sender, "reloaded", Messages.value("engine", plugin.engine().name()));
            }
            case "selftest", "test" -> {
                // A missing second argument gives null, which makes selfTest pick the sender's own
                // location.
                World world = args.length > 1 ? plugin.getServer().getWorld(args[1]) : null;
                if (args.length > 1 && world == null) {
                    messages.send(sender, "selftest-fail", Messages.value("reason", "no such world " + args[1]));
                    // Leaves the switch after reporting an unknown world, so no test is scheduled.
                    break;
                }
                selfTest(plugin, sender, world);
            }
            case "resetstats" -> {
                plugin.metrics().reset();
                messages.send(sender, "stats-reset");
            }
            default -> messages.sendList(sender, "help", Placeholders.status(plugin));
        }
        // Returning true in every case keeps Bukkit from printing the command's usage text.
        return true;
    }

    /** Runs the engine self-test on the sender's chunk, or on the first world's spawn chunk for non-players. */
    public static void selfTest(AntiXrayPlugin plugin, CommandSender sender) {
        selfTest(plugin, sender, null);
    }

    /** As above; a non-null target uses that world's spawn chunk instead. */
    public static void selfTest(AntiXrayPlugin plugin, CommandSender sender, World target) {
        Messages messages = plugin.messages();
        Location location;
        if (target != null) {
            location = target.getSpawnLocation();
        } else if (sender instanceof Player player) {
            location = player.getLocation();
        } else {
            // Console and other non-player senders without a target use the first world in the
            // server's world list.
            location = plugin.getServer().getWorlds().get(0).getSpawnLocation();
        }
        World world = location.getWorld();
        // The right shift floor-divides by 16, so negative coordinates map correctly: block X -17
        // gives chunk -2, and block X 31 gives chunk 1.
        int chunkX = location.getBlockX() >> 4;
        int chunkZ = location.getBlockZ() >> 4;
        // Captured before scheduling, so the task tests this engine even if a reload swaps in
        // another before it runs.
        Engine engine = plugin.engine();
        messages.send(sender, "selftest-running", Messages.value("engine", engine.name()),
                Messages.value("chunk", world.getName() + " " + chunkX + ", " + chunkZ));
        // Runs on the thread that owns the chunk's region
        Bukkit.getRegionScheduler().run(plugin, world, chunkX, chunkZ, task -> {
            // The result and the reply both come from the region thread that owns the chunk, not
            // the thread that ran the command.
            Engine.SelfTestResult result = engine.selfTest(world, chunkX, chunkZ);
            if (result.success()) {
                messages.send(sender, "selftest-ok", TagResolver.resolver(
                        Messages.value("total", result.totalOres()),
                        Messages.value("hidden", result.hidden()),
                        Messages.value("exposed", result.exposed()),
                        Messages.value("time", String.format(Locale.ROOT, "%.2f", result.millis()))));
            } else {
                messages.send(sender, "selftest-fail", Messages.value("reason", result.reason()));
            }
        });
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // World names are suggested only when the first argument is "selftest" in any case; the
        // "test" alias gets no suggestions.
        if (args.length == 2 && args[0].equalsIgnoreCase("selftest")) {
            String prefix = args[1].toLowerCase(Locale.ROOT);
            return plugin.getServer().getWorlds().stream()
                    .map(World::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(prefix))
                    .toList();
        }
        if (args.length != 1) {
            return List.of();
        }
        // An empty prefix matches every subcommand, so pressing tab on a bare command lists them
        // all.
        String prefix = args[0].toLowerCase(Locale.ROOT);
        return SUBCOMMANDS.stream().filter(s -> s.startsWith(prefix)).toList();
    }
}
