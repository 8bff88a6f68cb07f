package com.elnezo.gbd.client.ai;

import com.elnezo.gain.client.lobby.ILobby;
import com.elnezo.gain.infra.platform.comm.rest.client.RestClientSession;
import com.elnezo.gain.server.TestGameServer;
import com.elnezo.gbd.client.GbdAppDesktop;
import com.elnezo.gbd.shared.wire.GbdSharedWireModule;
import com.elnezo.gbd.system.GbdScenarioGenerator;
import com.elnezo.hexgain.client.CmdLineArgs;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Robot clients started in the test JVM against {@link TestGameServer}, once per name, as
 * {@code shmadzk.jar -a <class> -u <robot> -p <pw>} starts them, after seeding their goblins
 * with the seeding tool. They join only the games they are invited to
 * ({@code client.ai.mingames=-3}), so they stay out of other tests' games.
 */
public final class TestRobots {

	/**
	 * Every robot logs in with this password, both in the seeding tool and in the client launch.
	 */
	public static final String PASSWORD = "pw";

	private static final Set<String> started = new HashSet<>();

	private TestRobots() {
	}

	public static synchronized void start(String robot, Class<?> aiClass) throws Exception {
		// A repeated name returns here without seeding or launching again, so tests can share one
		// robot per JVM.
		if (!started.add(robot)) {
			return;
		}
		URI server = URI.create(TestGameServer.baseUrl());
		// These properties are JVM-wide and must be set before the client thread starts reading
		// them.
		System.setProperty(ILobby.SYSPROP_DEFAULT_CLIENT_HOST, server.getHost());
		System.setProperty(ILobby.SYSPROP_DEFAULT_CLIENT_PORT, String.valueOf(server.getPort()));
		System.setProperty("client.ai.mingames", "-3");
		seedGoblins(robot);
		GbdSharedWireModule.verifyLoaded(false);
		RestClientSession.setExpectedGameProtocol("gbd-wire-v14");
		String[] args = { "-a", aiClass.getName(), "-u", robot, "-p", PASSWORD };
		Thread t = new Thread(() -> new GbdAppDesktop(robot, null).launch(CmdLineArgs.parseCommandLine(args)),
				"robot " + robot);
		// Daemon, so running robots never keep the JVM alive after the tests end.
		t.setDaemon(true);
		t.start();
	}

	/** Fills the user's goblins up to the cap on the test server, as the seeding tool does. */
	public static void seedGoblins(String user) throws Exception {
		GbdScenarioGenerator.main(new String[] { "-server", TestGameServer.baseUrl(), "-password", PASSWORD,
				"-goblins", user });
	}

	/** Waits up to the given seconds for the condition; false when it never held. */
	public static boolean await(int seconds, Callable<Boolean> condition) throws Exception {
		// The long literal keeps seconds * 1000 from overflowing int.
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			// A null answer counts as false.
			if (Boolean.TRUE.equals(condition.call())) {
				return true;
			}
			Thread.sleep(200);
		}
		return false;
	}
}
