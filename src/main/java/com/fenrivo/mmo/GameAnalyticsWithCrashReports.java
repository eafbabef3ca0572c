package com.fenrivo.mmo;

import com.fenrivo.mmo.common.util.L;

import de.calronex.gdxgameanalytics.GameAnalytics;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Reports uncaught exceptions to analytics, then hands them on to the handler that was installed
 * before.
 */
public class GameAnalyticsWithCrashReports extends GameAnalytics {
    private Thread.UncaughtExceptionHandler androidUncaughtExceptionHandler;

    /**
     * Prefixed to every crash report. It starts empty so the report is just the stack trace until
     * info is set.
     */
    private String additionalInfo = "";

    /**
     * Installs a default uncaught exception handler that reports crashes before passing them on.
     */
    public void registerUncaughtExceptionHandler() {
        // registern nur ausführen, wenn nicht eh schon registriert
        if (androidUncaughtExceptionHandler != null)
            return;

        // default handler merken zum weitergeben
        androidUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // unsern handler einstellen
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                // Any failure while reporting is swallowed. The original exception then still
                // reaches the previous handler in finally.
                try {
                    final StringWriter sw = new StringWriter();
                    final PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    String exceptionAsString = sw.toString();

                    submitErrorEvent(ErrorType.error, additionalInfo + exceptionAsString);
                    flushQueueImmediately();
                    L.d("sending exception!" + exceptionAsString);
                    // Waits at most 10 × 100 ms = 1 s for the flush to finish before the crash is
                    // passed on.
                    int ti = 0;
                    while (flushingQueue && ti < 10) {
                        Thread.sleep(100);
                        ti++;
                    }
                } catch (Throwable throwable) {
                    // sollte besser nicht sterben
                } finally {
                    // zum originalen error handler zurückspringen
                    if (androidUncaughtExceptionHandler != null)
                        androidUncaughtExceptionHandler.uncaughtException(t, e);
                    else
                        e.printStackTrace();
                }

            }
        });
    }

    /**
     * Restores the previously installed default uncaught exception handler.
     */
    public void unregisterUncaughtExceptionHandler() {
        // unregistern nur ausführen, wenn registriert
        if (androidUncaughtExceptionHandler == null)
            return;
        // Clearing the field lets a later register call install the handler again.
        Thread.setDefaultUncaughtExceptionHandler(androidUncaughtExceptionHandler);
        androidUncaughtExceptionHandler = null;
    }

    public void setAdditionalInfo(String additionalInfo) {
        this.additionalInfo = additionalInfo;
    }
}
