package me.alvemex.antixray.config;

import java.io.File;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Chat texts from {@code messages.yml}, written in MiniMessage.
 *
 * <p>A key missing from the file is shown as the key itself.</p>
 */
public final class Messages {

    private static final MiniMessage MINI = MiniMessage.miniMessage();

    private final JavaPlugin plugin;
    /** Volatile so threads sending messages see the file read by the latest reload. */
    private volatile YamlConfiguration messages;

    public Messages(final JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /** Writes the bundled {@code messages.yml} when it is missing, then reads it. */
    public void load() {
        final File file = new File(plugin.getDataFolder(), "messages.yml");
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(file);
    }

    public Component get(final String key, final TagResolver... resolvers) {
        return MINI.deserialize(messages.getString(key, key), resolvers);
    }

    public void send(final CommandSender sender, final String key, final TagResolver... resolvers) {
        sender.sendMessage(get(key, resolvers));
    }

    /** Sends each line of a list key as its own message; a plain string key sends one line. */
    public void sendList(final CommandSender sender, final String key, final TagResolver... resolvers) {
        final YamlConfiguration current = messages;
        final List<String> lines = current.isList(key) ? current.getStringList(key) : List.of(current.getString(key, key));
        for (String line : lines) {
            sender.sendMessage(MINI.deserialize(line, resolvers));
        }
    }

    /** A placeholder inserted as plain text; tags in the value are never parsed. */
    public static TagResolver value(final String name, final Object value) {
        return Placeholder.unparsed(name, String.valueOf(value));
    }

    /** A placeholder whose value is parsed as MiniMessage. */
    public static TagResolver styled(final String name, final String miniMessage) {
        return Placeholder.parsed(name, miniMessage);
    }

    public static Component mini(final String miniMessage) {
        return MINI.deserialize(miniMessage);
    }
}
