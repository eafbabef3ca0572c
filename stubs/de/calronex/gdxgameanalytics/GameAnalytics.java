// Stand-in for the game analytics library this package copies (not served here) and for the
// analytics web service it reports to (an outside host). It keeps the session state and writes
// each event it is given to the client's log; nothing leaves this machine.
package de.calronex.gdxgameanalytics;

import com.badlogic.gdx.Preferences;
import com.fenrivo.mmo.common.util.L;

public class GameAnalytics {

    public enum ErrorType {info, warning, error}

    public enum Platform {Windows, Linux, MacOS, Android, iOS, WebGL}

    /**
     * True while events are on their way to the service. Events are only logged here, so nothing
     * is ever on its way.
     */
    protected volatile boolean flushingQueue;

    private String gameKey;
    private String gameSecretKey;
    private String gameBuildNumber;
    private Platform platform;
    private String platformVersionString;
    private Preferences prefs;
    private boolean sessionStarted;

    public void setGameKey(String gameKey) {
        this.gameKey = gameKey;
    }

    public void setGameSecretKey(String gameSecretKey) {
        this.gameSecretKey = gameSecretKey;
    }

    public void setGameBuildNumber(String gameBuildNumber) {
        this.gameBuildNumber = gameBuildNumber;
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    public void setPlatformVersionString(String platformVersionString) {
        this.platformVersionString = platformVersionString;
    }

    public void setPrefs(Preferences prefs) {
        this.prefs = prefs;
    }

    /**
     * @throws IllegalStateException when the game key or the secret key is not set
     */
    public void startSession() {
        if (gameKey == null || gameSecretKey == null) {
            throw new IllegalStateException("game key and secret key must be set before a session starts");
        }
        if (sessionStarted) {
            return;
        }
        sessionStarted = true;
        L.info("analytics: session started, build " + gameBuildNumber + ", platform " + platform + " " + platformVersionString);
    }

    public void closeSession() {
        if (sessionStarted) {
            sessionStarted = false;
            L.info("analytics: session closed");
        }
    }

    public void submitErrorEvent(ErrorType type, String message) {
        L.info("analytics " + type + ": " + message);
    }

    public void sendThrowableAsErrorEventSync(Throwable throwable) {
        L.error("analytics error: uncaught exception", throwable);
    }

    /**
     * Events are logged when they are submitted, so no queue is waiting.
     */
    public void flushQueueImmediately() {
    }
}
