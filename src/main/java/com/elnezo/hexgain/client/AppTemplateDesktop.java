/*
 * Desktop launcher: createConfig turns the scale, width and height options into a ViewerConfig,
 * and launch runs the shared setup and then blocks. With a GUI it closes any splash screen, opens
 * an LWJGL3 window sized from the config and exits the JVM once the window closes. Without a GUI
 * it waits on this object's monitor until exit() notifies it. Text-input requests from the game
 * are answered through a Swing dialog, and the result is handed back on the render thread.
 */
package com.elnezo.hexgain.client;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.DefaultLwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Input;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.elnezo.gain.client.gdx.DesktopOrientationService;
import com.elnezo.gain.infra.GainDimension;
import com.elnezo.hexgain.client.viewer.ViewerConfig;

import java.awt.SplashScreen;

import javax.swing.JOptionPane;

import org.apache.commons.cli.CommandLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AppTemplateDesktop extends AppTemplate{
	private static final Logger logger = LoggerFactory.getLogger(AppTemplateDesktop.class.getSimpleName());

	public AppTemplateDesktop(String appID, ViewerConfig viewerConfig) {
		super(appID, viewerConfig);
	}

	/**
	 * Defaults are 1080x1920 at scale 1; with -x 0.5 the window becomes 540x960. A non-numeric
	 * value throws NumberFormatException.
	 */
	protected static ViewerConfig createConfig(CommandLine cmd) {
		float scale = 1f;
		int width = 1080;
		int height = 1920;
		if (cmd.hasOption(CmdLineArgs.OptScale))
			scale = Float.valueOf(cmd.getOptionValue(CmdLineArgs.OptScale));
		if (cmd.hasOption(CmdLineArgs.OptX))
			width = Integer.valueOf(cmd.getOptionValue(CmdLineArgs.OptX));
		if (cmd.hasOption(CmdLineArgs.OptY))
			height = Integer.valueOf(cmd.getOptionValue(CmdLineArgs.OptY));

		// The same scale is used on both axes, and the int cast truncates: width 1081 at scale 0.5
		// gives 540.
		ViewerConfig config = new ViewerConfig(scale, scale, new GainDimension((int) (width*scale), (int) (height*scale)),"gain app");
		return config;
	}	

	@Override
	public void launch(CommandLine cmd) {
		super.launch(cmd);

		if(hasGui()){
			// getSplashScreen returns null when the JVM was started without a splash image, hence
			// the null check.
			SplashScreen splash = SplashScreen.getSplashScreen();

			if (splash != null){
				splash.close();
			}
			logger.info("starting (desktop) gui client - blocking");
			Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();

			String iconPath = viewerConfig.getIcon();
			if (iconPath != null)
				config.setWindowIcon(Files.FileType.Internal, iconPath);
			config.setTitle(viewerConfig.getTitle());
			if (viewerConfig.getScreenSize() != null){
				config.setWindowedMode(viewerConfig.getScreenSize().getWidth(), viewerConfig.getScreenSize().getHeight());
			}
			config.setResizable(true);
			// Set before the application is constructed, since construction starts the GUI.
			gui.setOrientationService(new DesktopOrientationService());
			// The Lwjgl3Application constructor runs the render loop and only returns after the
			// window is closed.
			new Lwjgl3Application(gui, config) {
				// the lwjgl3 backend has no text input dialog: ask with a swing dialog, off the render thread
				@Override
				public Lwjgl3Input createInput(Lwjgl3Window window) {
					return new DefaultLwjgl3Input(window) {
						@Override
						public void getTextInput(TextInputListener listener, String title, String text, String hint, OnscreenKeyboardType type) {
							new Thread(() -> {
								String input = JOptionPane.showInputDialog(null, title, text);
								// The listener is called back on the render thread; a null result
								// means the dialog was cancelled.
								Gdx.app.postRunnable(() -> {
									if (input == null) listener.canceled(); else listener.input(input);
								});
							}, "text input").start();
						}
					};
				}
			};
			logger.info("window closed, exiting client");
			// Ends the JVM, so the final log line below is reached only on the non-GUI path.
			System.exit(0);
		}
		else{
			logger.info("waiting for exit notification");
			synchronized (this) {
				try {
					// Returns once exit() calls notify on this same object, or when the thread is
					// interrupted.
					wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		logger.info("exiting client");
	}


	@Override
	protected void platformCreate() {
		//nothing
	}

	@Override
	public GainDimension getPreferredAppSize() {
		return viewerConfig.getScreenSize(); 
	}	
}
