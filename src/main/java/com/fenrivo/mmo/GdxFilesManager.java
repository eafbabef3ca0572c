/*
 * File and settings access over libGDX. Reads prefer a local file over the bundled internal asset,
 * and writes go to local storage. Settings live in a named Preferences store, which init must open
 * before any setting is saved or read. The class also deletes local files of known data types
 * whose relative path is absent from a given list of current names.
 */
package com.fenrivo.mmo;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.L;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class GdxFilesManager implements FilesManager {
    private Preferences prefs;

    @Override
    public void init(String name) {
        this.prefs = Gdx.app.getPreferences(name);
    }

    @Override
    public String[] dirList(String directory) {
        ArrayList<String> names = new ArrayList<>();
        // Lists only internal assets, not local overrides, and returns bare names without the
        // directory.
        for (FileHandle fileHandle : Gdx.files.internal(directory).list()) {
            names.add(fileHandle.name());
        }
        return names.toArray(new String[]{});
    }

    @Override
    public InputStream openAssetsInputStream(String path) {
        try {
            // A local copy overrides the internal asset. If opening fails, the error is printed
            // and null is returned.
            if (Gdx.files.local(path).exists()) {
                return Gdx.files.local(path).read();
            }
            return Gdx.files.internal(path).read();
        } catch (GdxRuntimeException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public OutputStream openOutputStream(String path) {
        // false overwrites any existing file instead of appending to it.
        return Gdx.files.local(path).write(false);
    }

    @Override
    public void saveSetting(String name, String value) {
        // Each save is flushed at once, so it persists without a separate commit.
        prefs.putString(name, value);
        prefs.flush();
    }

    @Override
    public String readSetting(String name, String defaultValue) {
        return prefs.getString(name, defaultValue);
    }

    @Override
    public boolean exists(String path) {
        return Gdx.files.local(path).exists() || Gdx.files.internal(path).exists();
    }

    /**
     * @param currentFileNames list of files to use
     * @return true, if settings.json was removed
     */
    boolean removeUnusedFiles(ArrayList<String> currentFileNames) {
        // Starts at the local storage root with an empty prefix, so names are matched as paths
        // relative to it, such as maps/a.png.
        return removeUnusedFiles(currentFileNames, Gdx.files.local(""), "");
    }

    private boolean removeUnusedFiles(ArrayList<String> currentFileNames, FileHandle parent, String relativePath) {
        boolean settingsFileRemoved = false;
        // Nothing is deleted on desktop, where the method returns false.
        if (Gdx.app.getType() != Application.ApplicationType.Desktop) {
            for (FileHandle fileHandle : parent.list()) {
                if (!fileHandle.isDirectory()) {
                    String name = relativePath + fileHandle.name();
                    L.d("list name=" + name);
                    // A file is deleted only if it is missing from the list and has one of these
                    // extensions; all other files stay.
                    if (!currentFileNames.contains(name)) {
                        if (name.endsWith(".png") || name.endsWith(".list") || name.endsWith(".tileset")
                                || name.endsWith(".factors") || name.endsWith(".zktx")
                                || name.endsWith(".bin") || name.endsWith(".properties") || name.endsWith(".txt") || name.endsWith(".json")) {
                            fileHandle.delete();
                            L.d("remove unused file " + fileHandle.path());
                            // name includes the relative path, so only settings.json at the root
                            // sets the flag.
                            if (name.equals("settings.json")) {
                                settingsFileRemoved = true;
                            }
                        }
                    }
                } else {
                    // Subfolders are walked with their path added to the prefix.
                    removeUnusedFiles(currentFileNames, fileHandle, relativePath + fileHandle.name() + "/");
                }
            }
        }
        return settingsFileRemoved;
    }

}
