/*
 * Dispatches one configured console command each time the scheduler fires it, replacing the
 * configured placeholder tokens with player names. timeStyle true means global mode, false means
 * per-player mode bound to p. run first checks that mode and binding agree and applies the
 * skip-once flag. It then expands tokens through parse and randomPlayer before dispatching and
 * optionally messaging.
 */
package com.Evsavia.PyTimer;

import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class Timer implements Runnable {
	String name = "";
	String cmd = "";
	boolean doMsg = false;
	String msg = "";
	boolean timeStyle = false;
	String perm = "";
	boolean usePerm = false;
	int time;
	
	Player p = null;
	/**
	 * While false, the next run only sets it true and returns, so the delay-0 run on scheduling is
	 * skipped and the first command comes one period later.
	 */
	boolean gRun = false;
	/**
	 * Cleared at the start of each run and set by randomPlayer when no player is available; every
	 * dispatch checks it.
	 */
	boolean cancel = false;
	
	String prefix = PyTimer.prefix;
	boolean usePrefix;
	
	public Timer (String name, String cmd, boolean doMsg, String msg, boolean timeStyle, boolean usePerm, String perm, int time, boolean usePrefix) {
		this.name = name;
		this.cmd = cmd;
		this.doMsg = doMsg;
		this.msg = doMsg ? PyTimer.colorize(msg) : msg;
		this.timeStyle = timeStyle;
		this.usePerm = usePerm;
		this.perm = perm;
		this.time = time;
		
		if (!usePrefix)
			prefix = "";
		this.usePrefix = usePrefix;
		
		// gRun false skips the first scheduled run
		if (timeStyle && !PyTimer.instance.c.getBoolean("settings.runGlobalsOnStartup") || !timeStyle)
			gRun = false;
		else
			gRun = true;
	}
	
	public Timer(Timer t) {
		this.name = t.name;
		this.cmd = t.cmd;
		this.doMsg = t.doMsg;
		this.msg = t.doMsg ? PyTimer.colorize(t.msg) : t.msg;
		this.timeStyle = t.timeStyle;
		this.usePerm = t.usePerm;
		this.perm = t.perm;
		this.time = t.time;
		
		if (!t.usePrefix)
			prefix = "";
		
		// Copies of player timers run on their first call, whereas the main constructor leaves
		// gRun false for player timers; global copies follow runGlobalsOnStartup.
		if (!timeStyle || PyTimer.instance.c.getBoolean("settings.runGlobalsOnStartup"))
			gRun = true;
		else
			gRun = false;
	}
	
	public void setPlayer(Player p) {
		this.p = p;
	}

	@Override
	public void run() {
		cancel = false;
		
		if (!gRun) {
			gRun = true;
			return;
		}
		if (!timeStyle && p == null) {
			PyTimer.instance.att();
			System.out.println("- TimeStyle is player, but player is null! -");
			Bukkit.broadcastMessage(PyTimer.prefix + "An error has occured - check the console!");
			return;
		}
		if (timeStyle && p != null) {
			PyTimer.instance.att();
			System.out.println("- TimeStyle is global, but player is not null! -");
			Bukkit.broadcastMessage(PyTimer.prefix + "An error has occured - check the console!");
			return;
		}
		
		// Picked once per run so the command and the message target the same random player.
		Player rndPlayer = randomPlayer();
		String parsed = parse(cmd, rndPlayer);
		
		if (this.timeStyle) {
			if (this.cmd.contains(PyTimer.instance.c.getString("Replace.player"))) {
				PyTimer.instance.att();
				System.out.println("- TimeStyle is global, but cmd contains Replace.player variable! -");
				Bukkit.broadcastMessage(PyTimer.prefix + "An error has occured - check the console!");
				return;
			}
			
			if (containsVars(this.cmd)) {
				if (this.cmd.contains(PyTimer.instance.c.getString("Replace.allPlayers"))) {
					// Returns on an empty server, since randomPlayer then yields null.
					if (randomPlayer() == null)
						return;
					for (Player p : Bukkit.getOnlinePlayers()) {
						if (((usePerm && p.hasPermission(perm)) || !usePerm) && !cancel) {
							// The all-players token is replaced after parse, so each online player
							// who passes the permission check gets a separate dispatch with their
							// own name.
							Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsed.replace(PyTimer.instance.c.getString("Replace.allPlayers"), p.getName()));
							
							if (doMsg)
								p.sendMessage(prefix + msg);
						}
					}
					return;
				}
				// Only randomPlayer is left here: check and message the player the command was parsed with.
				if (!cancel && ((usePerm && rndPlayer.hasPermission(perm)) || !usePerm)) {
					// Reached only when cancel is false, which also guarantees rndPlayer is
					// non-null because randomPlayer sets cancel whenever it returns null.
					Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsed);
					
					if (doMsg)
						rndPlayer.sendMessage(prefix + this.msg);
				}
				return;
			}
			
			// With no placeholders the command runs once and the message is broadcast to everyone.
			if (!cancel) {
				Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsed);
				
				if (doMsg)
					Bukkit.broadcastMessage(prefix + this.msg);
			}
			return;
		} else {
			if (cmd.contains(PyTimer.instance.c.getString("Replace.allPlayers"))) {
				for (Player p : Bukkit.getOnlinePlayers()) {
					if (((usePerm && p.hasPermission(perm)) || !usePerm) && !cancel) {
						Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parsed.replace(PyTimer.instance.c.getString("Replace.allPlayers"), p.getName()));
						
						if (doMsg)
							p.sendMessage(prefix + msg);
					}
				}
				return;
			}
			// Permission is checked against the bound player p, who also receives the message.
			if (((usePerm && this.p.hasPermission(perm)) || !usePerm) && !cancel) {
				Bukkit.dispatchCommand(Bukkit.getConsoleSender(), parse(parsed, randomPlayer()));
				
				if (doMsg)
					p.sendMessage(prefix + msg);
			}
		}
	}
	private String parse(String cmd, Player rndPlayer) {
		// With no random player the command comes back untouched, so the bound-player token is not
		// replaced either.
		if (rndPlayer == null)
			return cmd;
		// Tokens come from the Replace section; with the defaults, 'kick $rp' becomes 'kick '
		// followed by the chosen player's name.
		String newCmd = cmd.replace(PyTimer.instance.c.getString("Replace.randomPlayer"), rndPlayer.getName());
		
		if (p == null)
			return newCmd;
		return newCmd.replace(PyTimer.instance.c.getString("Replace.player"), p.getName());
	}
	
	private boolean containsVars(String cmd) {
		return cmd.contains(PyTimer.instance.c.getString("Replace.randomPlayer")) || cmd.contains(PyTimer.instance.c.getString("Replace.player")) || cmd.contains(PyTimer.instance.c.getString("Replace.allPlayers"));
	}
	
	public Player randomPlayer() {
		if (Bukkit.getOnlinePlayers().isEmpty()) {
			cancel = true;
			return null;
		}
		
		Random ran = new Random();
		// r is uniform in 0 to size-1 and the loop steps past r players, so with three online and
		// r = 2 the third in iteration order is returned.
		int r = ran.nextInt(Bukkit.getOnlinePlayers().size());
		
		for (Player p : Bukkit.getOnlinePlayers()) {
			if (r <= 0)
				return p;
			--r;
		}
		// Reached only if the loop ends before r reaches zero; cancel is set just as for an empty
		// server.
		cancel = true;
		return null;
	}
}
