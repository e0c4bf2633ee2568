// Stand-in for the Bukkit server API: not Bukkit's own code. Reaches the one running stand-in Server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class Bukkit {
	static Server server;
	
	public static Server getScheduler() {
		return server;
	}
	
	public static Collection<Player> getOnlinePlayers() {
		return server.online.values();
	}
	
	public static void broadcastMessage(String message) {
		for (Player p : getOnlinePlayers())
			p.sendMessage(message);
		server.console.sendMessage(message);
	}
	
	public static boolean dispatchCommand(CommandSender sender, String commandLine) {
		// The stand-in runs no Minecraft command; it shows what would run.
		System.out.println(sender.getName() + " runs: " + commandLine);
		return true;
	}
	
	public static CommandSender getConsoleSender() {
		return server.console;
	}
}
