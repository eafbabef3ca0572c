package com.fenrivo.mmo.common.util;

import java.io.Closeable;
import java.io.IOException;

public final class IOUtil {

    /**
     * Closes the stream, reader or writer, if any. Callers run it in finally blocks, so null is
     * skipped and a failure to close is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
