// Stand-in for the part of the game analytics library (not served here) that finds out which
// platform the game runs on; see GameAnalytics.
package de.calronex.gdxgameanalytics;

import com.badlogic.gdx.Application;

public class GwtIncompatibleStuff {

    protected static GameAnalytics.Platform getDefaultPlatform(Application.ApplicationType type) {
        switch (type) {
            case Android:
                return GameAnalytics.Platform.Android;
            case iOS:
                return GameAnalytics.Platform.iOS;
            case WebGL:
                return GameAnalytics.Platform.WebGL;
            default:
                String os = System.getProperty("os.name", "").toLowerCase();
                if (os.contains("win")) {
                    return GameAnalytics.Platform.Windows;
                } else if (os.contains("mac")) {
                    return GameAnalytics.Platform.MacOS;
                }
                return GameAnalytics.Platform.Linux;
        }
    }
}
