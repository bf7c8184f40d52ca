// Stand-in for the Paper server: the one server object: worlds, players, plug-ins, schedulers and commands, and the host's own actions.
package org.bukkit;

import io.papermc.paper.threadedregions.scheduler.AsyncScheduler;
import io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler;
import io.papermc.paper.threadedregions.scheduler.RegionScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;

import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {

    private final File root;
    private final Thread thread = Thread.currentThread();
    private final List<World> worlds = new CopyOnWriteArrayList<>();
    private final List<Player> players = new CopyOnWriteArrayList<>();
    private final List<Plugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final PluginManager pluginManager = new PluginManager(this);
    private final List<ScheduledTask> tasks = new CopyOnWriteArrayList<>();
    private final ExecutorService async = Executors.newCachedThreadPool(run -> {
        Thread t = new Thread(run, "async");
        t.setDaemon(true);
        return t;
    });
    private final Queue<Future<?>> running = new ConcurrentLinkedQueue<>();
    private final GlobalRegionScheduler globalScheduler = new GlobalRegionScheduler(this);
    private final RegionScheduler regionScheduler = new RegionScheduler(this);
    private final AsyncScheduler asyncScheduler = new AsyncScheduler(this);
    private final ConsoleCommandSender console = new ConsoleCommandSender();
    private final List<String> log = new CopyOnWriteArrayList<>();
    private volatile long currentTick;

    /** A server whose plug-ins keep their data in root/plugins; the calling thread is the server thread. */
    public Server(File root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    public String getName() {
        return "Paper";
    }

    public String getMinecraftVersion() {
        // Fixed here; a real server reports the version it runs.
        return "1.21.4";
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public List<World> getWorlds() {
        // An unmodifiable snapshot here, where Paper returns a new mutable list.
        return List.copyOf(worlds);
    }

    public World getWorld(String name) {
        return worlds.stream().filter(w -> w.getName().equals(name)).findFirst().orElse(null);
    }

    public List<Player> getOnlinePlayers() {
        // A snapshot here, where Paper returns a live unmodifiable view.
        return List.copyOf(players);
    }

    public Player getPlayer(UUID id) {
        return players.stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginCommand getPluginCommand(String name) {
        // Only plain names from plugin.yml are known here; Paper's command map also resolves
        // aliases and plugin-prefixed labels.
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    public GlobalRegionScheduler getGlobalRegionScheduler() {
        return globalScheduler;
    }

    public RegionScheduler getRegionScheduler() {
        return regionScheduler;
    }

    public AsyncScheduler getAsyncScheduler() {
        return asyncScheduler;
    }

    public boolean isPrimaryThread() {
        return Thread.currentThread() == thread;
    }

    // --- the host's actions --------------------------------------------------------

    public World createWorld(String name, World.Environment environment) {
        World world = new World(this, name, environment);
        worlds.add(world);
        return world;
    }

    /** Loads a plug-in jar or classes folder as Paper does, and enables it. */
    public Plugin loadPlugin(File file) throws Exception {
        return loadPlugin(file, Server.class.getClassLoader());
    }

    /** As above, with the class loader the plug-in's loader delegates to. */
    public Plugin loadPlugin(File file, ClassLoader parent) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, parent);
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(root, "plugins/" + description.getName()), loader);
        // Only the permission key is read; aliases, usage and description are ignored, unlike
        // Paper.
        description.getCommands().forEach((name, keys) -> commands.put(name,
                new PluginCommand(keys == null ? null : (String) keys.get("permission"), plugin)));
        plugins.add(plugin);
        pluginManager.enablePlugin(plugin);
        return plugin;
    }

    /** The player, holding the given permissions, joins at the first world's spawn and is sent every chunk in view. */
    public Player join(String name, String... permissions) {
        Player player = new Player(this, name, worlds.get(0).getSpawnLocation());
        for (String permission : permissions) {
            player.setPermission(permission, true);
        }
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        player.sendChunks();
        return player;
    }

    public void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
        tasks.removeIf(task -> task.owner() == player);
    }

    /** Runs a command line such as "antixray status" for the sender. */
    public boolean dispatch(CommandSender sender, String line) {
        String[] parts = line.trim().split("\\s+");
        PluginCommand command = commandFor(sender, parts[0]);
        // A denied permission gives false here, where Bukkit counts the command handled; a false
        // from the executor prints no usage message.
        return command != null
                && command.getExecutor().onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** Completions for the last word of a partly typed command line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        // Unlike Paper, a first word gets no command-name completions, and an unknown or denied
        // command sends the same chat reply as dispatch.
        PluginCommand command = commandFor(sender, parts[0]);
        return command == null || command.getTabCompleter() == null ? List.of()
                : command.getTabCompleter().onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    private PluginCommand commandFor(CommandSender sender, String label) {
        PluginCommand command = getPluginCommand(label);
        if (command == null || !command.getPlugin().isEnabled() || command.getExecutor() == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return null;
        }
        if (command.getPermission() != null && !sender.hasPermission(command.getPermission())) {
            sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command."));
            return null;
        }
        return command;
    }

    /** One server tick: waits for async work, runs the tasks due, lets each channel run its queued work. */
    public void tick() {
        // Unlike Paper, where ticks never wait for async tasks, all submitted async work finishes
        // here before and after the due tasks, and its exceptions are rethrown as
        // IllegalStateException.
        awaitAsync();
        currentTick++;
        for (ScheduledTask task : tasks) {
            if (!task.tick(currentTick)) {
                tasks.remove(task);
            }
        }
        for (Player player : players) {
            player.flushChannel();
        }
        awaitAsync();
    }

    /** Disables every plug-in. */
    public void shutdown() {
        plugins.forEach(pluginManager::disablePlugin);
        async.shutdownNow();
    }

    /** Every line the plug-ins logged. */
    public List<String> log() {
        return log;
    }

    public Logger logger(String name) {
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                String line = "[" + record.getLevel() + "] [" + name + "] " + record.getMessage();
                log.add(line);
                System.out.println(line);
                if (record.getThrown() != null) {
                    record.getThrown().printStackTrace(System.out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    public ScheduledTask schedule(Plugin plugin, Object owner, Consumer<ScheduledTask> action, long delay, long period) {
        ScheduledTask task = new ScheduledTask(plugin, owner, action, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public ScheduledTask runAsync(Plugin plugin, Consumer<ScheduledTask> action) {
        ScheduledTask task = new ScheduledTask(plugin, null, action, 0, 0);
        running.add(async.submit(task::runNow));
        return task;
    }

    public void cancelTasks(Plugin plugin) {
        tasks.removeIf(task -> task.getOwningPlugin() == plugin && task.cancel() != null);
    }

    private void awaitAsync() {
        for (Future<?> future; (future = running.poll()) != null; ) {
            try {
                future.get();
            } catch (InterruptedException | ExecutionException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
