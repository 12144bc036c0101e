// Stand-in for the Bukkit API, not the real one.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public interface BukkitScheduler {

    /** Delay and period in ticks, 20 a second. */
    BukkitTask runTaskTimer(JavaPlugin plugin, Runnable task, long delay, long period);
}
