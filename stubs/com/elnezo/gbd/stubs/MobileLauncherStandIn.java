// Stands in for the platform launcher of the mobile game (an Android AndroidApplication that subclasses
// GbdMobileApp and calls initialize(app.getGuiApp(), config)), which cannot run here: it does that host's
// part, and no more, on the desktop backend (Lwjgl3).
package com.elnezo.gbd.stubs;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.elnezo.gbd.client.GbdMobileApp;

import de.golfgl.gdxgamesvcs.IGameServiceClient;

import java.io.File;

/**
 * Usage, from the asset folder (the mobile app's assets are its internal files, asset root ""):
 * {@code cd assets && java -Dclient.host=HOST -Dclient.port=PORT -Dclient.password=PW -cp ../target/shmadzk.jar
 * com.elnezo.gbd.stubs.MobileLauncherStandIn USER}.
 */
public class MobileLauncherStandIn extends GbdMobileApp {

	private static String user;

	@Override
	public IGameServiceClient createGameServiceClient() {
		return new LocalGameServiceClient(user);
	}

	public static void main(String[] args) {
		user = args.length > 0 ? args[0] : "player1";
		// what the platform launcher sets before GbdMobileApp starts
		if (System.getProperty("client.host") == null) {
			System.setProperty("client.host", "localhost");
		}
		if (System.getProperty("gbd.looks.dir") == null) {
			System.setProperty("gbd.looks.dir", System.getProperty("user.home") + File.separator + ".shmadzk"
					+ File.separator + "looks");
		}
		Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
		config.setTitle("Shmadz'k mobile " + user);
		// A fixed 480 by 800 window, where a device takes its size from its own screen.
		config.setWindowedMode(480, 800);
		new Lwjgl3Application(new MobileLauncherStandIn().getGuiApp(), config);
		System.exit(0);
	}
}
