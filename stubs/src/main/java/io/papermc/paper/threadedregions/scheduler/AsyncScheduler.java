// Stand-in of the Paper API (io.papermc.paper.threadedregions.scheduler.AsyncScheduler): Folia's async scheduler.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;

import org.bukkit.plugin.Plugin;

public interface AsyncScheduler {
    ScheduledTask runNow(Plugin plugin, Consumer<ScheduledTask> task);
}
