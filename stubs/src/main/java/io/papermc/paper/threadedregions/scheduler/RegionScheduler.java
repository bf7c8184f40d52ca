// Stand-in for the Paper server: the scheduler of the region that owns a chunk; plain Paper runs it on the server's tick.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

public class RegionScheduler {

    private final Server server;

    public RegionScheduler(Server server) {
        this.server = server;
    }

    public ScheduledTask run(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task) {
        return runDelayed(plugin, world, chunkX, chunkZ, task, 1);
    }

    public ScheduledTask runDelayed(Plugin plugin, World world, int chunkX, int chunkZ, Consumer<ScheduledTask> task,
                                    long delayTicks) {
        return server.schedule(plugin, null, task, delayTicks, 0);
    }
}
