// Stand-in for the Bukkit server API: not Bukkit's own code.
package org.bukkit;

public enum ChatColor {
	GOLD('6'), GREEN('a'), RESET('r');
	
	private final char code;
	
	ChatColor(char code) {
		this.code = code;
	}
	
	@Override
	public String toString() {
		return "\u00A7" + code;
	}
}
