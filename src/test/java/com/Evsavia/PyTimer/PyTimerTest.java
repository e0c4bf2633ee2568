/*
 * Tests the plugin by writing a config.yml into a temporary server folder, loading the plugin from
 * target/classes with Server, then feeding console lines and comparing everything printed to
 * System.out with the expected text. start and console both go through capture, which swaps
 * System.out for a buffer and restores it even when the action throws. console uses the server
 * field that start sets, so every test calls start first. A wait line advances 1200 ticks per
 * minute, so config times in minutes line up with wait minutes.
 */
package com.Evsavia.PyTimer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the plugin as the stand-in server loads it from target/classes, through console lines.
 */
class PyTimerTest {
	/**
	 * Config prefix the tests build on; its only "false" is runGlobalsOnStartup, which
	 * configChecks turns to true with replace.
	 */
	static final String HEAD = "version: a.04\nsettings:\n  runGlobalsOnStartup: false\nReplace:\n  player: $p\n  allPlayers: $ap\n  randomPlayer: $rp\nTimers:\n";
	
	/**
	 * JUnit supplies a new empty directory per test, so plugins/PyTimer is created fresh under it
	 * each time.
	 */
	@TempDir
	File folder;
	Server server;
	
	File config() {
		return new File(folder, "plugins/PyTimer/config.yml");
	}
	
	String capture(Executable action) throws Throwable {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			action.execute();
		} finally {
			System.setOut(stdout);
		}
		// Drops the enabling line that load prints, so tests compare only output caused by the
		// plugin; it matches version a.04 exactly.
		return out.toString(StandardCharsets.UTF_8).replace("Enabling PyTimer a.04\n", "");
	}
	
	/**
	 * Writes config.yml when given, then loads and enables the plugin; returns what it printed.
	 */
	String start(String yaml) throws Throwable {
		// Null means the config file is left absent, which is the first-start case.
		if (yaml != null) {
			// The plugins/PyTimer folders do not exist yet in a fresh temp directory, and
			// writeString needs them.
			config().getParentFile().mkdirs();
			Files.writeString(config().toPath(), yaml);
		}
		// The Server constructor also sets Bukkit's static server, so each start replaces the
		// server that Bukkit's static calls reach.
		server = new Server(folder);
		return capture(() -> server.load(new File("target/classes")));
	}
	
	String console(String... lines) throws Throwable {
		return capture(() -> {
			for (String line : lines)
				server.console(line);
		});
	}
	
	@Test
	void firstStartWritesDefaultsAndRunsAutosaveEveryFifteenMinutes() throws Throwable {
		start(null);
		assertTrue(Files.readString(config().toPath()).startsWith(HEAD + "  Autosave:\n    cmd: save-all\n    timeStyle: global\n    time: 15\n"));
		// After join and fifteen minutes nothing but the join has printed; the save only shows in
		// the following minute.
		assertEquals("Alice joined\n", console("join Alice", "wait 15"));
		String saved = PyTimer.prefix + "'Saved the world.'\n";
		assertEquals("CONSOLE runs: save-all\nto Alice: " + saved + "to CONSOLE: " + saved, console("wait 1"));
	}
	
	@Test
	void otherVersionIsMovedAsideAndDefaultsWritten() throws Throwable {
		String old = "version: a.03\nTimers: {}\n";
		start(old);
		// The moved-aside file is named by a date and time pattern, and exactly one such file must
		// exist.
		File[] backups = config().getParentFile().listFiles((dir, name) -> name.matches("\\d{4}_\\d\\d_\\d\\d \\d\\d-\\d\\d-\\d\\d\\.yml"));
		assertEquals(1, backups.length);
		assertEquals(old, Files.readString(backups[0].toPath()));
		String written = Files.readString(config().toPath());
		assertTrue(written.startsWith("version: a.04\n") && written.contains("  Autosave:\n    cmd: save-all\n"));
	}
	
	@Test
	void globalAllPlayersTimerRunsForEachPlayerHoldingThePermission() throws Throwable {
		start(HEAD + "  All: {cmd: say a $ap, timeStyle: global, time: 1, msg: '&ahi', usePerm: false, enabled: true, usePrefix: true}\n"
				+ "  Held: {cmd: say h $ap, timeStyle: global, time: 1, msg: '&ahi', usePerm: true, enabled: true, usePrefix: true}\nPyTimer:\n  Held: pytimer.held\n");
		console("join Alice pytimer.held", "join Bob");
		String hi = PyTimer.prefix + "\u00A7ahi\n";
		// All runs for each online player in join order, because online is a LinkedHashMap; Held
		// runs only for Alice, who joined holding pytimer.held.
		assertEquals("CONSOLE runs: say a Alice\nto Alice: " + hi + "CONSOLE runs: say a Bob\nto Bob: " + hi + "CONSOLE runs: say h Alice\nto Alice: " + hi, console("wait 2"));
	}
	
	@Test
	void playerTimerRunsOnJoinAndEveryTimeMinutes() throws Throwable {
		start(HEAD + "  Daily: {cmd: give $p bread, timeStyle: player, time: 2, msg: '&aBread', enabled: true, usePrefix: false}\n");
		assertEquals("Alice joined\nto Alice: Adding task Daily\n", console("join Alice"));
		String run = "CONSOLE runs: give Alice bread\nto Alice: \u00A7aBread\n";
		// One run in the first minute after join and one in the next two minutes, matching time 2.
		assertEquals(run, console("wait 1"));
		assertEquals(run, console("wait 2"));
	}
	
	@Test
	void quitStopsOnlyThatPlayersTimers() throws Throwable {
		start(HEAD + "  Hello: {cmd: say $p, timeStyle: player, time: 1, enabled: true}\n");
		console("join Alice", "join Bob");
		// Alice quits before the wait, so only Bob's one-minute timer runs, once per minute for
		// two minutes.
		assertEquals("Alice left\nCONSOLE runs: say Bob\nCONSOLE runs: say Bob\n", console("quit Alice", "wait 2"));
	}
	
	@Test
	void configChecks() throws Throwable {
		String warnings = start(HEAD.replace("false", "true") + "  Disabled: {cmd: say disabled, timeStyle: global, time: 1, enabled: false}\n"
				+ "  Zero: {cmd: say zero, timeStyle: global, time: 0, enabled: true}\n  Odd: {cmd: say odd, timeStyle: Global, time: 1, enabled: true}\n"
				+ "  Each: {cmd: say $ap, timeStyle: global, time: 1, enabled: true}\n  Bad: {cmd: kick $p, timeStyle: global, time: 1, enabled: true}\n");
		// These warnings are printed while the plugin starts, so they come back from start.
		assertTrue(warnings.contains("- Zero.time must be greater than 0!' -") && warnings.contains("- Odd.timeStyle must be 'player' or 'global' -"));
		String error = "- - - - PyTimer - - - -\n- - - - Attention! - - - -\n- TimeStyle is global, but cmd contains Replace.player variable! -\n";
		String broadcast = PyTimer.prefix + "An error has occured - check the console!\n";
		// Each minute Zero still runs and Each expands $ap to Alice; Bad, a global timer using $p,
		// prints the error block and the broadcast, which reaches every online player and the
		// console; Disabled and Odd print nothing.
		String online = "CONSOLE runs: say zero\nCONSOLE runs: say Alice\n" + error + "to Alice: " + broadcast + "to CONSOLE: " + broadcast;
		assertEquals("Alice joined\n" + online, console("join Alice", "wait 1"));
		assertEquals(online, console("wait 1"));
		// With nobody online, Each runs no command, while Bad still errors and the broadcast
		// reaches only the console.
		assertEquals("Alice left\n" + error + "to CONSOLE: " + broadcast, console("quit Alice", "wait 1"));
		
		// Pointing folder at a subfolder makes the next start load a separate config file.
		folder = new File(folder, "empty");
		assertTrue(start("version: a.04\nTimers: {}\n").contains("- No timers were detected! -"));
	}
	
	@Test
	void globalRandomPlayerTimerChecksAndMessagesThatPlayer() throws Throwable {
		start(HEAD + "  Lucky: {cmd: give $rp diamond 1, timeStyle: global, time: 1, msg: '&aYou won', usePerm: true, enabled: true, usePrefix: true}\nPyTimer:\n  Lucky: pytimer.lucky\n");
		// With nobody online the $rp timer prints nothing at all.
		assertEquals("", console("wait 2"));
		assertEquals("Alice joined\nCONSOLE runs: give Alice diamond 1\nto Alice: " + PyTimer.prefix + "\u00A7aYou won\n", console("join Alice pytimer.lucky", "wait 1"));
	}
}
