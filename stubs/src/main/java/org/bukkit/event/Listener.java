// Stand-in for the Bukkit server API: not Bukkit's own code.
package org.bukkit.event;

public interface Listener {
}
