// Stand-in server (stubs/): an entity of the stand-in world, such as an NPC spawned by `npc <name>`; its Folia
// entity scheduler runs on the main thread.
package standin;

import java.util.UUID;
import java.util.function.Consumer;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import io.papermc.paper.threadedregions.scheduler.ScheduledTask;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

public class StandinEntity implements Entity {
    protected final StandinServer server;
    private final int entityId;
    private final UUID uuid;
    protected volatile Location location;

    StandinEntity(StandinServer server, UUID uuid, Location location) {
        this.server = server;
        this.entityId = server.nextEntityId();
        this.uuid = uuid;
        this.location = location;
    }

    /** False once the entity has left the world; the entity scheduler then runs the retired task. */
    boolean valid() { return true; }

    @Override public int getEntityId() { return entityId; }
    @Override public UUID getUniqueId() { return uuid; }
    @Override public Location getLocation() { return location; }
    @Override public World getWorld() { return location.getWorld(); }

    @Override
    public EntityScheduler getScheduler() {
        return new EntityScheduler() {
            @Override
            public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
                return runDelayed(plugin, task, retired, 1);
            }

            @Override
            public ScheduledTask runDelayed(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired, long delay) {
                return server.schedule(t -> {
                    if (valid()) task.accept(t);
                    else if (retired != null) retired.run();
                }, delay, 0);
            }
        };
    }
}
