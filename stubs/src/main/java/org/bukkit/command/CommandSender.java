// Stand-in for the Bukkit server API: not Bukkit's own code. A message sent to it is printed.
package org.bukkit.command;

public class CommandSender {
	private final String name;
	
	public CommandSender(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}
	
	public void sendMessage(String message) {
		System.out.println("to " + name + ": " + message);
	}
}
