// Stand-in for a Minecraft server that runs the Bukkit API: not the real server. It loads one plugin
// from its jar through plugin.yml, hands it join and quit events, runs its repeating tasks at 20 ticks
// a second and prints all that the plugin makes it do. The current folder is the server folder.
// Console lines: join NAME [PERMISSION...], quit NAME, wait MINUTES, stop.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
	static class Task {
		final Runnable run;
		final long period;
		long due;
		
		Task(Runnable run, long due, long period) {
			this.run = run;
			this.due = due;
			this.period = period;
		}
	}
	
	final File folder;
	final CommandSender console = new CommandSender("CONSOLE");
	final Map<String, Player> online = new LinkedHashMap<String, Player>();
	final List<Listener> listeners = new ArrayList<Listener>();
	final Map<Integer, Task> tasks = new TreeMap<Integer, Task>();
	int nextTaskId = 1;
	long tick = 0;
	JavaPlugin plugin;
	String pluginName;
	
	public Server(File folder) {
		this.folder = folder;
		Bukkit.server = this;
	}
	
	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("").getAbsoluteFile());
		server.load(new File(args[0]));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		do {
			line = in.readLine();
		} while (server.console(line == null ? "stop" : line));
	}
	
	/**
	 * Loads the plugin from a jar or a class folder holding plugin.yml, and enables it.
	 */
	public void load(File jar) throws Exception {
		ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, getClass().getClassLoader());
		Map<String, Object> description;
		try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
			description = new Yaml().load(in);
		}
		pluginName = String.valueOf(description.get("name"));
		plugin = (JavaPlugin) loader.loadClass(String.valueOf(description.get("main"))).getDeclaredConstructor().newInstance();
		plugin.setUp(this, new File(folder, "plugins" + File.separator + pluginName));
		System.out.println("Enabling " + pluginName + " " + description.get("version"));
		plugin.onEnable();
	}
	
	/**
	 * Runs one console line; false once the server has stopped.
	 */
	public boolean console(String line) {
		String[] words = line.trim().split("\\s+");
		switch (words[0]) {
		case "join":
			Player player = new Player(words[1], Arrays.asList(words).subList(2, words.length));
			online.put(words[1], player);
			System.out.println(words[1] + " joined");
			call(new PlayerJoinEvent(player));
			return true;
		case "quit":
			if (!online.containsKey(words[1])) {
				System.out.println(words[1] + " is not online");
				return true;
			}
			call(new PlayerQuitEvent(online.get(words[1])));
			online.remove(words[1]);
			System.out.println(words[1] + " left");
			return true;
		case "wait":
			for (long end = tick + Long.parseLong(words[1]) * 1200; tick < end;)
				tick();
			return true;
		case "stop":
			System.out.println("Disabling " + pluginName);
			plugin.onDisable();
			return false;
		default:
			System.out.println("Unknown console line: " + line);
			return true;
		}
	}
	
	void tick() {
		tick++;
		for (Integer id : new ArrayList<Integer>(tasks.keySet())) {
			Task task = tasks.get(id);
			if (task == null || task.due != tick)
				continue;
			task.due += task.period;
			try {
				task.run.run();
			} catch (RuntimeException e) {
				System.out.println("Task " + id + " threw:");
				e.printStackTrace(System.out);
			}
		}
	}
	
	void call(Object event) {
		for (Listener listener : listeners) {
			for (Method method : listener.getClass().getMethods()) {
				if (!method.isAnnotationPresent(EventHandler.class) || !method.getParameterTypes()[0].isInstance(event))
					continue;
				try {
					method.invoke(listener, event);
				} catch (ReflectiveOperationException e) {
					e.printStackTrace(System.out);
				}
			}
		}
	}
	
	/**
	 * The task first runs after delay ticks (0: the next tick), then every period ticks.
	 */
	public int scheduleSyncRepeatingTask(JavaPlugin owner, Runnable task, long delay, long period) {
		tasks.put(nextTaskId, new Task(task, tick + Math.max(delay, 1), period));
		return nextTaskId++;
	}
	
	public void cancelTask(int id) {
		tasks.remove(id);
	}
	
	public Server getPluginManager() {
		return this;
	}
	
	public void registerEvents(Listener listener, JavaPlugin owner) {
		listeners.add(listener);
	}
}
