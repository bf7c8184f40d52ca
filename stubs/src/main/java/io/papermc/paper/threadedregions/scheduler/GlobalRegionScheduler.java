// Stand-in for the Paper server: the global region's scheduler, run by the server's tick.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class GlobalRegionScheduler {

    private final Server server;

    public GlobalRegionScheduler(Server server) {
        this.server = server;
    }

    public void execute(Plugin plugin, Runnable run) {
        server.schedule(plugin, null, task -> run.run(), 1, 0);
    }

    public ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks) {
        return server.schedule(plugin, null, task, initialDelayTicks, periodTicks);
    }
}
