/*
 * Lets code that reads a libGDX file handle read an already open stream instead; closing the
 * stream is left to the caller.
 */
package com.fenrivo.mmo;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;

public class GdxFileHandle extends FileHandle {
    private final InputStream inputStream;

    public GdxFileHandle(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public byte[] readBytes() {
        byte[] b = null;
        try {
            // available() is only a size hint, since copying reads to the end of the stream. An
            // IOException yields null.
            b = StreamUtils.copyStreamToByteArray(inputStream, inputStream.available());
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }

    @Override
    public InputStream read() {
        return inputStream;
    }
}
