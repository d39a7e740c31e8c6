// Stand-in of the Bukkit API (org.bukkit.entity.Entity), with Paper's entity scheduler.
package org.bukkit.entity;

import java.util.UUID;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {
    int getEntityId();
    UUID getUniqueId();
    Location getLocation();
    World getWorld();
    EntityScheduler getScheduler();
}
