/*
 * Runs configured console commands on a repeating schedule inside a Bukkit server. On enable, the
 * config is reset to defaults if its version differs. Each enabled entry under Timers then becomes
 * a Timer in either the global list or the player list. Global timers are scheduled once at
 * startup. Player timers are templates: each joining player gets a scheduled copy, which is
 * cancelled when that player quits.
 */
package com.Evsavia.PyTimer;

import com.google.common.io.Files;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PyTimer extends JavaPlugin implements Listener {
	/**
	 * Maps each per-player copy made in onJoin to its scheduler task id so onQuit can cancel it;
	 * the templates in playerTasks are never keys here.
	 */
	HashMap<Timer, Integer> playerTaskTracker = new HashMap<Timer, Integer>();
	HashMap<Timer, Integer> globalTaskTracker = new HashMap<Timer, Integer>();
	
	ArrayList<Timer> globalTasks = new ArrayList<Timer>();
	ArrayList<Timer> playerTasks = new ArrayList<Timer>();
	
	public static PyTimer instance;
	public static final String version = "a.04";
	
	FileConfiguration c;
	boolean freshInstall = false;
	
	public static final String prefix = ChatColor.GOLD + "[" + ChatColor.GREEN + "PyTimer" + ChatColor.GOLD + "] " + ChatColor.RESET;
	
	public void onEnable() {
		instance = this;
		
		c = getConfig();
		String ver = getConfig().getString("version");
		// A missing version key counts as outdated, so such a config is also backed up and reset.
		if (ver == null || !ver.equals(version)) {
			// Back up the outdated config under a timestamped name before writing a fresh one
			try {
				// Any failure of the move is swallowed, so the reset below still happens.
				File configFile = new File(getDataFolder() + File.separator + "config.yml");
				if (configFile.exists()) {
					DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd HH-mm-ss");
					Date date = new Date();
					
					Files.move(configFile, new File(getDataFolder() + File.separator + dateFormat.format(date) + ".yml"));
				}
			} catch (Exception e){}
			// freshInstall suppresses the empty-timers notice in loadTimers for this startup.
			freshInstall = true;
			initConfig();
		}
		
		loadTimers();
		startTimers();
		getServer().getPluginManager().registerEvents(this, this);
	}
	
	/**
	 * Sets up the config for use and example
	 */
	public void initConfig() {
		c.set("version", version);
		
		c.set("settings.runGlobalsOnStartup", false);
		
		c.set("Replace.player", "$p");
		c.set("Replace.allPlayers", "$ap");
		c.set("Replace.randomPlayer", "$rp");
		
		c.set("Timers.Autosave.cmd", "save-all");
		c.set("Timers.Autosave.timeStyle", "global");
		c.set("Timers.Autosave.time", 15);
		c.set("Timers.Autosave.msg", "'Saved the world.'");
		c.set("Timers.Autosave.usePerm", false);
		c.set("Timers.Autosave.enabled", true);
		c.set("Timers.Autosave.usePrefix", true);
		c.set("Timers.Autosave.comment", "'Because this is global and has no player variables, the 'usePerm' value is ignored'");
		
		saveConfig();
	}
	
	/**
	 * Loads the timers from the config
	 */
	public void loadTimers() {
		String tp = "Timers.";
		// getValues(false) returns only the direct children of Timers, so each key is one timer
		// name.
		Map<String, Object> t = c.getConfigurationSection("Timers").getValues(false);
		
		if (t.isEmpty() & !freshInstall) {
			System.out.println("- - - - PyTimer - - - -");
			System.out.println("- - - - Attention! - - - -");
			System.out.println("- No timers were detected! -");
			System.out.println("- If you have not created any, ignore this message -");
			System.out.println("- Otherwise, send any errors and your config to support@mail.example -");
			System.out.println("- xoxo ~<3 Sam Rowe-");
			return;
		}
		
		for (String s : t.keySet()) {
			try {
				if (!c.getBoolean(tp + s + ".enabled")) {
					continue;
				}
				String cmd = c.getString(tp + s + ".cmd");
				String msg = c.getString(tp + s + ".msg");
				String tStyle = c.getString(tp + s + ".timeStyle");
				
				// A time of zero or less is clamped to 1 with a warning rather than the timer
				// being rejected.
				int time = c.getInt(tp + s + ".time");
				if (time <= 0) {
					time = 1;
					att();
					System.out.println("- " + s + ".time must be greater than 0!' -");
				}
				String perm = c.getString("PyTimer." + s);
				boolean usePerm = c.getBoolean(tp + s + ".usePerm");
				
				// A missing timeStyle makes this line throw, which the catch below reports before
				// moving on to the next timer.
				if (!tStyle.equals("player") && !tStyle.equals("global")) {
					att();
					System.out.println("- " + s + ".timeStyle must be 'player' or 'global' -");
					System.out.println("- (It's case-sensitive) -");
					continue;
				}
				boolean global = tStyle.equals("global");
				
				// The message is enabled only when msg is present and is not the literal text
				// null, compared ignoring case.
				Timer ti = new Timer(s, cmd, msg != null && !msg.equalsIgnoreCase("null"), msg, global, usePerm, perm, time, c.getBoolean(tp + s + ".usePrefix"));
				
				if (global)
					globalTasks.add(ti);
				else
					playerTasks.add(ti);
			} catch (Exception ex) {
				ex.printStackTrace();
				continue;
			}
		}
	}
	
	public void att() {
		System.out.println("- - - - PyTimer - - - -");
		System.out.println("- - - - Attention! - - - -");
	}
	
	/**
	 * Starts global timers (checks if present and enabled once during loadtimers)
	 */
	public void startTimers() {
		for (Timer t : globalTasks) {
			// time is in minutes, at 20 ticks per second times 60, so the default of 15 gives a
			// period of 18000 ticks; the delay of 0 fires a first run at once, which Timer.run may
			// skip through gRun.
			int i = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, t, 0, (t.time * 20 * 60));
			
			globalTaskTracker.put(t, i);
		}
	}
	
	public void onDisable() {
		
	}
	
	public void error(String s) {
		System.out.println(s);
	}
	
	@EventHandler
	public void onJoin(PlayerJoinEvent e) { //ONLY Player timers should be here!
		for (Timer t : playerTasks) {
			// Each join gets its own copy, so the template stays unbound and every player has an
			// independent task and skip-once state.
			Timer clone = new Timer(t);
			clone.setPlayer(e.getPlayer());
			
			e.getPlayer().sendMessage("Adding task " + t.name);
			
			int i = Bukkit.getScheduler().scheduleSyncRepeatingTask(this, clone, 0, (clone.time * 20 * 60));
			
			playerTaskTracker.put(clone, i);
		}
	}
	
	@EventHandler
	public void onQuit(PlayerQuitEvent e) {
		ArrayList<Timer> removes = new ArrayList<Timer>();
		// Matching uses reference equality on the bound Player. Entries are removed in a second
		// loop because removing from the keySet while iterating it would throw
		// ConcurrentModificationException.
		for (Timer t : playerTaskTracker.keySet()) { //Loop clones - they have p's
			if (t.p == e.getPlayer()) {
				removes.add(t);
				Bukkit.getScheduler().cancelTask(playerTaskTracker.get(t));
			}
		}
		for (Timer t : removes) {
			playerTaskTracker.remove(t);
		}
	}
	
	public static String colorize(String s) {
		if (s == null) {
			return null;
		}
		// Only &0 to &9 and &a to &f become section-sign colour codes, for example &aHi becomes
		// §aHi; codes such as &l are left unchanged.
		return s.replaceAll("&([0-9a-f])", "\u00A7$1");
	}
}
