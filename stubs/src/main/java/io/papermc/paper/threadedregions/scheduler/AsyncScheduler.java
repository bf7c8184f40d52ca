// Stand-in for the Paper server: runs tasks off the server thread; the next tick waits for them.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class AsyncScheduler {

    private final Server server;

    public AsyncScheduler(Server server) {
        this.server = server;
    }

    public ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task) {
        return server.runAsync(plugin, task);
    }
}
