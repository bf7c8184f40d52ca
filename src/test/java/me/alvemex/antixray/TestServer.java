package me.alvemex.antixray;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/** The stand-in server with one world, loading the plug-in from its classes folder as Paper loads its jar. */
final class TestServer implements AutoCloseable {

    static final File CLASSES;

    static {
        try {
            CLASSES = new File(AntiXrayPlugin.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    final File root;
    final Server server;
    final World world;
    final File dataFolder;
    AntiXrayPlugin plugin;

    /** Settings are path and value pairs written over the bundled config.yml before the start. */
    TestServer(Object... settings) {
        try {
            root = Files.createTempDirectory("antixray").toFile();
            server = new Server(root);
            world = server.createWorld("world", World.Environment.NORMAL);
            dataFolder = new File(root, "plugins/AntiXray");
            if (settings.length > 0) {
                config(settings);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes the settings over the data folder's config.yml, or over the bundled one when there is none. */
    void config(Object... settings) throws IOException {
        File file = new File(dataFolder, "config.yml");
        YamlConfiguration config = YamlConfiguration.loadConfiguration(file.exists() ? file : new File(CLASSES, "config.yml"));
        for (int i = 0; i < settings.length; i += 2) {
            config.set((String) settings[i], settings[i + 1]);
        }
        config.save(file);
    }

    AntiXrayPlugin start() throws Exception {
        plugin = (AntiXrayPlugin) server.loadPlugin(CLASSES);
        return plugin;
    }

    Player join(String name, String... permissions) {
        return server.join(name, permissions);
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    /** Runs a command line, then one tick; returns the replies it got. */
    List<String> run(CommandSender sender, String line) {
        List<String> messages = sender instanceof Player p ? p.messages() : ((ConsoleCommandSender) sender).messages();
        int before = messages.size();
        server.dispatch(sender, line);
        server.tick();
        return new ArrayList<>(messages.subList(before, messages.size()));
    }

    List<String> console(String line) {
        return run(server.getConsoleSender(), line);
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
        try (var files = Files.walk(root.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
    }
}
