// Stand-in of the Paper API (io.papermc.paper.threadedregions.scheduler.ScheduledTask): a task of Folia's schedulers.
package io.papermc.paper.threadedregions.scheduler;

public interface ScheduledTask {
}
