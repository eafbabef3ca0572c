/*
 * Runs RemoteConfiguration against a temporary directory reached through file URLs. It checks
 * which listed files get downloaded for the running client version and which message the call
 * returns.
 */
package com.fenrivo.mmo;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.ClientSettings;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RemoteConfigurationTest {

    /** No local files, so every listed file is outdated; downloads are kept in memory. */
    private final Map<String, ByteArrayOutputStream> written = new HashMap<>();
    private final GdxFilesManager files = new GdxFilesManager() {
        @Override
        public InputStream openAssetsInputStream(String path) {
            return null;
        }

        @Override
        public OutputStream openOutputStream(String path) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            written.put(path, out);
            return out;
        }

        @Override
        public String readSetting(String name, String defaultValue) {
            return defaultValue;
        }

        @Override
        boolean removeUnusedFiles(ArrayList<String> currentFileNames) {
            return false;
        }
    };

    @Test
    void versionBoundsCompareMajorAndMinorAsNumbers(@TempDir Path dir) throws IOException {
        for (String name : new String[]{"old.txt", "same.txt", "new.txt", "wide.txt"}) {
            Files.writeString(dir.resolve(name), name);
        }
        // The directory URI ends in a slash; it is dropped because the test adds its own separator
        // before each name and the config prefix.
        String base = dir.toUri().toString().replaceAll("/$", "");
        // The test puts the config where CONFIG_URL plus VERSION points. As numbers, 1.4 is below
        // 1.5, while 1.12 and 1.10 are above it. Compared as text, 1.12 and 1.10 would both sort
        // below 1.5. So only same.txt and wide.txt are expected, which proves the numeric
        // comparison.
        Files.writeString(dir.resolve("config-1.5"), "<config><files url=\"" + base + "\">"
                + "<file name=\"old.txt\" md5=\"x\" max_version=\"1.4\"/>"
                + "<file name=\"same.txt\" md5=\"x\" min_version=\"1.5\" max_version=\"1.5.9\"/>"
                + "<file name=\"new.txt\" md5=\"x\" min_version=\"1.12\"/>"
                + "<file name=\"wide.txt\" md5=\"x\" max_version=\"1.10\"/>"
                + "</files></config>");
        ClientGS.VERSION = "1.5";
        ClientGS.settings = new ClientSettings();
        ClientGS.settings.CONFIG_URL = base + "/config-";
        // A minimum of 1.12 is above the running 1.5, which the test expects to produce the
        // update_required message.
        ClientGS.settings.MIN_VERSION = "1.12";

        List<String> messages = new RemoteConfiguration(files).downloadConfig(null);

        assertEquals(Set.of("same.txt", "wide.txt"), written.keySet());
        // The downloaded bytes must equal the file the test wrote, whose text is its own name.
        assertEquals("wide.txt", written.get("wide.txt").toString());
        assertEquals(List.of("update_required"), messages);
    }
}
