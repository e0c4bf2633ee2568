// Stand-in for the Bukkit server API: not Bukkit's own code.
package org.bukkit.entity;

import java.util.Collection;

import org.bukkit.command.CommandSender;

public class Player extends CommandSender {
	private final Collection<String> permissions;
	
	public Player(String name, Collection<String> permissions) {
		super(name);
		this.permissions = permissions;
	}
	
	public boolean hasPermission(String name) {
		return permissions.contains(name);
	}
}
