// Stand-in of the Paper API (io.papermc.paper.threadedregions.scheduler.GlobalRegionScheduler): Folia's
// global-region scheduler; the stand-in server runs it on its main thread.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface GlobalRegionScheduler {
    void execute(Plugin plugin, Runnable run);
    ScheduledTask runAtFixedRate(Plugin plugin, Consumer<ScheduledTask> task, long initialDelayTicks, long periodTicks);
}
