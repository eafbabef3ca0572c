package com.fenrivo.mmo.common.tiles;

import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.IOUtil;
import com.fenrivo.mmo.common.util.L;
import com.fenrivo.mmo.common.util.V2d;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class TilesLines {
    /**
     * The stream is read as pairs of an int key and a value byte until none are available. Value
     * bytes are sign-extended, and on error a partial map is returned.
     */
    public static HashMap<Integer, Integer> loadBinary(InputStream is) {
        HashMap<Integer, Integer> tilesLines = new HashMap<Integer, Integer>();

        try {
            DataInputStream inputStream =new DataInputStream(new BufferedInputStream(is, 128 * 1024));
            while (inputStream.available() > 0) {

                tilesLines.put(inputStream.readInt(), (int) inputStream.readByte());
            }

        } catch (Exception e) {
            L.error("loading", e);
        }
        return tilesLines;
    }

    /**
     * Each line is "<V2d> <int>". Only IOException is caught, so a malformed line throws.
     */
    public static HashMap<Integer, Integer> load(InputStream is) {
        HashMap<Integer, Integer> tilesLines = new HashMap<Integer, Integer>();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(is));

            String strLine;
            while ((strLine = br.readLine()) != null) {
                String[] s = strLine.split(" ");
                V2d tt = V2d.fromString(s[0]);
                int pos = Integer.parseInt(s[1]);
                // The key packs the tile as x * 200 + y, so (3,5) becomes 605.
                tilesLines.put(tt.getX() * 200 + tt.getY(), pos);
            }
        } catch (IOException e) {
            L.error("exception clouds ", e);
            return tilesLines;
        } finally {
            IOUtil.closeQuietly(br);
        }
        return tilesLines;
    }

    /**
     * Each key is written whole, as load's keys exceed a byte. writeByte keeps only the low 8 bits
     * of each value, matching loadBinary's one-byte reads.
     */
    public static void save(FilesManager filesManager, HashMap<Integer, Integer> tilesLines) {
        DataOutputStream outputStream = null;
        try {
            outputStream =new DataOutputStream(new BufferedOutputStream(filesManager.openOutputStream("tiles_lines.bin"), 128 * 1024));

            for (Map.Entry<Integer, Integer> entry : tilesLines.entrySet()) {
                outputStream.writeInt(entry.getKey());
                outputStream.writeByte(entry.getValue());
            }
            // flush the buffered bytes to the file
            outputStream.close();
        } catch (Exception e) {
            L.error("saving", e);
        } finally {
            IOUtil.closeQuietly(outputStream);
        }
    }
}
