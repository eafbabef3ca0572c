/*
 * Platform file access behind one contract: directory listing, reading bundled assets, writing
 * outputs, key-value settings with a default, and existence checks.
 */
package com.fenrivo.mmo.common.util;

import java.io.InputStream;
import java.io.OutputStream;

public interface FilesManager {

    void init(String prefsName);

    String[] dirList(String path);

    InputStream openAssetsInputStream(String name);

    OutputStream openOutputStream(String name);

    void saveSetting(String  key, String value);

    String readSetting(String  key, String def);

    boolean exists(String  path);
}
