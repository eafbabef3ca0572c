/*
 * Starts the desktop build of the game. It takes the window size or fullscreen mode from the
 * command line and builds the window title from a version file. It then loads the logging
 * configuration and sets up analytics before handing the game to an LWJGL3 application.
 */
package com.fenrivo.mmo.desktop;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.fenrivo.mmo.common.util.IOUtil;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.screens.MMOGame;

import de.calronex.gdxgameanalytics.DesktopGameAnalytics;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.log4j.PropertyConfigurator;

public class DesktopLauncher {

    public static void main(String[] arg) {
        Lwjgl3ApplicationConfiguration conf = new Lwjgl3ApplicationConfiguration();
        int width = 800;
        int height = 1200;
        boolean fullscreen = false;
        // A first argument of "fullscreen" wins. Otherwise exactly two arguments are parsed as
        // width and height, e.g. "1024 768". Any other count keeps the 800x1200 default. A
        // non-numeric size throws from parseInt and stops startup.
        if (arg.length > 0) {
            if (arg[0].equals("fullscreen")) {
                fullscreen = true;
            } else if (arg.length == 2) {
                width = Integer.parseInt(arg[0]);
                height = Integer.parseInt(arg[1]);
            }
        }

        BufferedReader br = null;
        try {
            // The first line of version.txt is the version and the second is the name, so the
            // title reads "name version". If reading fails, the error is logged and both the title
            // and the icon are skipped, since setWindowIcon sits inside the same try.
            br = new BufferedReader(new InputStreamReader(Files.newInputStream(Paths.get("version.txt"))));
            String version = br.readLine();
            String name = br.readLine();
            conf.setTitle(name + " " + version);
            conf.setWindowIcon("small_icon.png");
        } catch (Exception e) {
            L.error("Error loading version", e);
        } finally {
            IOUtil.closeQuietly(br);
        }
        if (fullscreen) {
            // Uses the last entry of the display-mode array returned by the backend.
            conf.setFullscreenMode(Lwjgl3ApplicationConfiguration.getDisplayModes()[Lwjgl3ApplicationConfiguration.getDisplayModes().length - 1]);
        } else {
            conf.setWindowedMode(width, height);
        }

        PropertyConfigurator.configure("logger.properties");
        DesktopGameAnalytics gameAnalytics = new DesktopGameAnalytics();
        // Registered before the Lwjgl3Application is built, because that constructor runs the game
        // loop and does not return until the window closes.
        gameAnalytics.registerUncaughtExceptionHandler();
        MMOGame game = new MMOGame(null, null, gameAnalytics);
        new Lwjgl3Application(game, conf);
    }
}
