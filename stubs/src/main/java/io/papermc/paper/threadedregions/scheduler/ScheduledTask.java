// Stand-in for the Paper server: a task on one of the tick-driven schedulers.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;

public class ScheduledTask {

    public enum CancelledState { CANCELLED_BY_CALLER, ALREADY_EXECUTED }

    private final Plugin plugin;
    private final Object owner;
    private final Consumer<ScheduledTask> action;
    private final long period;
    private long due;
    private volatile boolean cancelled;

    /** A period of 0 runs once; owner is the player whose scheduler holds it, or null. */
    public ScheduledTask(Plugin plugin, Object owner, Consumer<ScheduledTask> action, long due, long period) {
        this.plugin = plugin;
        this.owner = owner;
        this.action = action;
        this.due = due;
        this.period = period;
    }

    public Plugin getOwningPlugin() {
        return plugin;
    }

    public Object owner() {
        return owner;
    }

    public CancelledState cancel() {
        cancelled = true;
        return CancelledState.CANCELLED_BY_CALLER;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Runs the task when it is due at this tick; false once it is done or cancelled. */
    public boolean tick(long tick) {
        if (cancelled) {
            return false;
        }
        if (tick < due) {
            return true;
        }
        due += period;
        runNow();
        return period > 0 && !cancelled;
    }

    /** Runs the task now; what it throws is logged, as Paper does. */
    public void runNow() {
        try {
            action.accept(this);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Task of " + plugin.getName() + " threw an exception", t);
        }
    }
}
