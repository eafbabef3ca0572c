/*
 * Fetches an XML configuration for the current client version and syncs asset files against it. It
 * keeps files whose MD5 differs or that are missing, downloads them, and asks the files manager to
 * remove files that are no longer listed. It then collects server messages newer than the last ids
 * saved in settings, plus "download_failed" or "update_required" keys, and returns them to the
 * caller. While downloadConfig runs, it updates the byte counters read by getProgress and the
 * reload flag read by reloadNeeded.
 */
package com.fenrivo.mmo;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.common.util.IOUtil;
import com.fenrivo.mmo.common.util.L;

import de.calronex.gdxgameanalytics.GameAnalytics;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class RemoteConfiguration {
    private final GdxFilesManager filesManager;
    private boolean reload;
    /**
     * totalSize starts at 1, so getProgress never divides by zero even when nothing needs
     * downloading.
     */
    private long totalSize = 1, currentSize;

    public RemoteConfiguration(GdxFilesManager filesManager) {
        this.filesManager = filesManager;
    }

    private static byte[] createChecksum(InputStream fis) throws Exception {
        byte[] buffer = new byte[1024];
        MessageDigest complete = MessageDigest.getInstance("MD5");
        int numRead;
        do {
            // Reads 1 KB at a time until end of stream; reads that return zero bytes are skipped
            // without ending the loop.
            numRead = fis.read(buffer);
            if (numRead > 0) {
                complete.update(buffer, 0, numRead);
            }
        } while (numRead != -1);

        // The stream is closed here, so callers must not rely on reading from it afterwards.
        fis.close();
        return complete.digest();
    }

    private static String getMD5Checksum(InputStream fis) throws Exception {
        byte[] b = createChecksum(fis);
        String result = "";
        for (byte value : b) {
            // Adding 0x100 forces three hex digits, and substring(1) keeps the last two: byte 0x0a
            // gives "10a", which becomes "0a"; byte -1 masks to 255 and gives "ff".
            result += Integer.toString((value & 0xff) + 0x100, 16).substring(1);
        }
        L.d("read md5 " + result);
        return result;
    }

    public ArrayList<String> downloadConfig(GameAnalytics analytics) {
        ArrayList<String> messagesToShow = new ArrayList<>();
        try {
            URL url = new URL(ClientGS.settings.CONFIG_URL + ClientGS.VERSION);
            L.d("downloadConfig " + url);
            URLConnection ucon = url.openConnection();
            // Five-second connect and read timeouts bound the config request; when they expire,
            // the outer catch adds "download_failed".
            ucon.setConnectTimeout(5000);
            ucon.setReadTimeout(5000);
            InputStream is = ucon.getInputStream();
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // External entities are switched off so the parser does not fetch or expand content
            // beyond the document itself.
            dbf.setExpandEntityReferences(false);
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (ParserConfigurationException e) {
                // not every parser supports these features
            }
            Document doc;
            try {
                DocumentBuilder db = dbf.newDocumentBuilder();
                doc = db.parse(is);
            } finally {
                // The connection stream is closed even when parsing throws.
                IOUtil.closeQuietly(is);
            }
            Element element;

            // read info
            doc.getDocumentElement().normalize();
            NodeList nodeList = doc.getElementsByTagName("files");
            ArrayList<String> filesToDownload = new ArrayList<>();
            ArrayList<String> fileNames = new ArrayList<>();
            if (nodeList.getLength() > 0) {
                // Only the first "files" element is read, and its "url" attribute is the base for
                // every download.
                element = (Element) nodeList.item(0);
                String filesUrl = element.getAttribute("url");
                NodeList subNodeList = element.getElementsByTagName("file");
                String language = filesManager.readSetting("language", "");
                int failedCount = 0;
                for (int i = 0; i < subNodeList.getLength(); i++) {
                    element = (Element) subNodeList.item(i);
                    String lang;
                    if (element.hasAttribute("lang")) {
                        lang = element.getAttribute("lang");
                        // A file with a lang attribute is kept only when it matches the saved
                        // language, which defaults to "" here; files without the attribute apply
                        // to all languages.
                        if (!lang.equals(language)) continue;
                    }
                    if (element.hasAttribute("min_version")) {
                        String minVersion = element.getAttribute("min_version");
                        // The version bounds are inclusive: with min_version "1.5", version "1.5"
                        // is kept and "1.4" is skipped.
                        if (compareVersion(ClientGS.VERSION, minVersion) < 0) continue;
                    }
                    if (element.hasAttribute("max_version")) {
                        String maxVersion = element.getAttribute("max_version");
                        if (compareVersion(ClientGS.VERSION, maxVersion) > 0) continue;
                    }
                    String fileName = element.getAttribute("name");
                    if (!isRelativePath(fileName)) {
                        L.d("skip file " + fileName);
                        continue;
                    }
                    String fileMd5 = element.getAttribute("md5");
                    // Names are recorded before the checksum test, so files that are up to date
                    // are still passed to removeUnusedFiles as in use.
                    fileNames.add(fileName);
                    InputStream ins = null;
                    try {
                        ins = filesManager.openAssetsInputStream(fileName);
                        // A missing local asset, signalled by null, counts the same as a checksum
                        // mismatch and queues the file for download.
                        if (ins == null || !getMD5Checksum(ins).equals(fileMd5)) {
                            if (fileName.equals("settings.json")) {
                                // A changed settings.json sets the reload flag for reloadNeeded.
                                reload = true;
                            }
                            if (element.hasAttribute("size")) {
                                // Only files that declare a size add to totalSize, the denominator
                                // of getProgress.
                                totalSize += Long.parseLong(element.getAttribute("size"));
                            }
                            filesToDownload.add(fileName);
                        }
                    } catch (Exception e) {
                        // A failure while checksumming is logged and the file is not queued.
                        L.error("open exception", e);
                    } finally {
                        IOUtil.closeQuietly(ins);
                    }
                }

                for (String fileName : filesToDownload) {
                    InputStream in = null;
                    OutputStream out = null;
                    try {
                        L.d("download file " + fileName);
                        // Only spaces are escaped in the download path.
                        URL fileUrl = new URL(filesUrl + "/" + fileName.replace(" ", "%20"));
                        URLConnection filecon = fileUrl.openConnection();
                        filecon.setConnectTimeout(7000);
                        filecon.setReadTimeout(7000);
                        in = filecon.getInputStream();
                        out = filesManager.openOutputStream(fileName);
                        byte[] buf = new byte[1024];
                        int len;
                        // Each copied chunk also advances currentSize, so getProgress can be
                        // polled while downloads run.
                        while ((len = in.read(buf)) > 0) {
                            out.write(buf, 0, len);
                            currentSize += len;
                        }
                    } catch (Exception e) {
                        StringWriter sw = new StringWriter();
                        e.printStackTrace(new PrintWriter(sw));
                        String exceptionAsString = sw.toString();
                        analytics.submitErrorEvent(GameAnalytics.ErrorType.warning, "can't download file " + fileName + " exception=" + exceptionAsString);
                        // "download_failed" is added only for the first failed file; the remaining
                        // files are still attempted.
                        if (failedCount == 0) {
                            messagesToShow.add("download_failed");
                        }
                        failedCount++;
                        L.error("download exception", e);
                    } finally {
                        IOUtil.closeQuietly(in);
                        IOUtil.closeQuietly(out);
                    }
                }
            }
            // cleanup
            if (filesManager.removeUnusedFiles(fileNames)) {
                reload = true;
            }

            // message
            nodeList = doc.getElementsByTagName("msg");
            // Both last-seen ids default to -1, so on first run every message with id 0 or higher
            // qualifies.
            int lastGameId = Integer.parseInt(filesManager.readSetting("last_remote_message_game_id", "-1"));
            int lastGameVersionId = Integer.parseInt(filesManager.readSetting("last_remote_message_game_version_id", "-1"));
            int savedGameId = lastGameId, savedGameVersionId = lastGameVersionId;
            for (int i = 0; i < nodeList.getLength(); i++) {
                element = (Element) nodeList.item(i);
                String msg = element.getFirstChild().getNodeValue();
                int id = Integer.parseInt(element.getAttribute("id"));
                String version = element.getAttribute("version");
                boolean showMessage = false;
                if (version.equals("")) {
                    // Messages without a version are compared with the game-wide id; for example,
                    // with a last id of 3 and message ids 2, 5, 4, messages 5 and 4 are shown and
                    // 5 is saved. Comparison uses the value read before the loop, so order does
                    // not matter.
                    if (id > lastGameId) {
                        showMessage = true;
                        savedGameId = Math.max(savedGameId, id);
                        filesManager.saveSetting("last_remote_message_game_id", String.valueOf(savedGameId));
                    }
                } else if (version.equals(ClientGS.VERSION)) {
                    if (id > lastGameVersionId) {
                        showMessage = true;
                        savedGameVersionId = Math.max(savedGameVersionId, id);
                        filesManager.saveSetting("last_remote_message_game_version_id", String.valueOf(savedGameVersionId));
                    }
                }
                if (showMessage) {
                    messagesToShow.add(msg);
                }
            }
        } catch (Exception e) {
            // Any failure, including a non-numeric id or a msg element with no text, ends
            // processing. Messages gathered so far are kept and "download_failed" is added.
            e.printStackTrace();
            messagesToShow.add("download_failed");
        }
        // This check runs whether or not the download succeeded.
        if (compareVersion(ClientGS.VERSION, ClientGS.settings.MIN_VERSION) < 0) {
            messagesToShow.add("update_required");
        }
        return messagesToShow;
    }

    private static boolean isRelativePath(String fileName) {
        // Rejects absolute paths, such as "/x" or "\x", and any path containing a colon.
        if (fileName.startsWith("/") || fileName.startsWith("\\") || fileName.indexOf(':') >= 0) {
            return false;
        }
        // Rejects a ".." segment on either separator: "a/../b" fails, while "a..b/c" passes.
        for (String part : fileName.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }

    private int compareVersion(String currentVersion, String compVersion) {
        // Only the first two dot-separated numbers count, as major * 1000 + minor: "1.12" against
        // "1.9" gives 1012 - 1009 = 3. A version with fewer than two parts throws.
        String[] v = currentVersion.split("\\.");
        int major1 = Integer.parseInt(v[0]);
        int minor1 = Integer.parseInt(v[1]);
        v = compVersion.split("\\.");
        int major2 = Integer.parseInt(v[0]);
        int minor2 = Integer.parseInt(v[1]);
        return (major1 * 1000 + minor1) - (major2 * 1000 + minor2);
    }

    public boolean reloadNeeded() {
        return reload;
    }

    public int getProgress() {
        // Integer percent of declared bytes: 499 bytes copied of a declared 999 gives 499 * 100 /
        // 1000 = 49.
        return (int) (currentSize * 100 / totalSize);
    }
}
