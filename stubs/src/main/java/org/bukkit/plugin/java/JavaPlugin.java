// Stand-in for the Bukkit server API: not Bukkit's own code.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;

import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;

public abstract class JavaPlugin {
	private Server server;
	private File dataFolder;
	private FileConfiguration config;
	
	/**
	 * Called by the server that loads this plugin, before onEnable.
	 */
	public final void setUp(Server server, File dataFolder) {
		this.server = server;
		this.dataFolder = dataFolder;
	}
	
	public void onEnable() {
	}
	
	public void onDisable() {
	}
	
	public Server getServer() {
		return server;
	}
	
	public File getDataFolder() {
		return dataFolder;
	}
	
	/**
	 * Reads config.yml the first time and keeps that object.
	 */
	public FileConfiguration getConfig() {
		if (config == null) {
			try {
				config = FileConfiguration.load(new File(dataFolder, "config.yml"));
			} catch (IOException e) {
				throw new IllegalStateException("Cannot read config.yml", e);
			}
		}
		return config;
	}
	
	public void saveConfig() {
		dataFolder.mkdirs();
		try {
			getConfig().save(new File(dataFolder, "config.yml"));
		} catch (IOException e) {
			e.printStackTrace(System.out);
		}
	}
}
