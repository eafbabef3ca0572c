package de.calronex.gdxgameanalytics;

import com.badlogic.gdx.Gdx;

/**
 * Desktop Extension von {@link GameAnalytics}
 * <p>
 * Erbt die default Methode des {@link GameAnalytics}. Unterschiede:
 * - Setzt die Plattform in welcher die Umgebung läuft
 */

public class DesktopGameAnalytics extends GameAnalytics {

    public void startSession() {
        // Platform fields are set before the session starts so the session uses them.
        setPlatform(GwtIncompatibleStuff.getDefaultPlatform(Gdx.app.getType()));
        setPlatformVersionString("0");
        super.startSession();
    }

    public void closeSession() {
        super.closeSession();
        // Polls flushingQueue every 100 ms at most 30 times, about 3 seconds, on a separate thread
        // so closeSession returns at once.
        Thread waitForFlush = new Thread() {

            public void run() {
                int maxWaitTime = 30;
                int waitTime = 0;

                // Warte bis die Verbindung zum Game Analytisc Serve genutzt wurde solange diesen Thread noch nicht 30 mal abgefragt wird
                while (flushingQueue && waitTime < maxWaitTime) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        // not relevant
                    }
                    waitTime++;
                }
            }
        };
        waitForFlush.start();
    }

    public void registerUncaughtExceptionHandler() {
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) {
                try {
                    // Sent synchronously so the event goes out before the failing thread ends; a
                    // failed send is ignored and the stack trace is always printed.
                    sendThrowableAsErrorEventSync(e);
                } catch (Throwable err2) {

                } finally {
                    e.printStackTrace(System.err);
                }
            }

        });
    }
}
