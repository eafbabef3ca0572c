/*
 * Reads the tab-separated item list asset into a map from id to Item, then, for a language other
 * than English, overlays names and descriptions from a per-language translation list. The fifth
 * column holds either space-separated KEY:value params or plain description text, and a sixth
 * column, if present, replaces the description. The highest id seen is kept for ItemManager. An
 * error inside one param is logged and only that field is dropped; any other exception stops
 * loading, and the items read so far are returned.
 */
package com.fenrivo.mmo.common.items;

import com.fenrivo.mmo.common.GAME;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.WeaponType;
import com.fenrivo.mmo.common.WorkType;
import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.IOUtil;
import com.fenrivo.mmo.common.util.L;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;

public class ItemLoader {

  private final FilesManager filesManager;
  /**
   * Updated only from the base list, and never reset between calls to loadItems.
   */
  private int lastItemId = 0;

  public ItemLoader(FilesManager filesManager) {
    this.filesManager = filesManager;
  }

  public HashMap<Integer, Item> loadItems(String lang) {
    final HashMap<Integer, Item> itemById = new HashMap<Integer, Item>();

    BufferedReader br = null;
    try {
      br = new BufferedReader(new InputStreamReader(filesManager.openAssetsInputStream(GS.ITEMS_LIST_FILE)));
      String strLine;
      while ((strLine = br.readLine()) != null) {
        String[] line = strLine.split("\t");
        // Lines with fewer than four columns are skipped; the columns are id, texture position,
        // type name and item name.
        if (line.length < 4) continue;
        int id = Integer.parseInt(line[0]);
        if (id > lastItemId) {
          lastItemId = id;
        }
        // An unknown type name leaves EMPTY instead of failing the line.
        ItemType type = ItemType.EMPTY;
        try {
          type = ItemType.valueOf(line[2]);
        } catch (Exception ignored) {

        }
        String outfit = null;
        String sound = null;
        float[] matrix = null;
        String desc = "";
        final HashMap<ItemParam, Integer> params = new HashMap<ItemParam, Integer>();
        if (line.length > 4) {
          // The column counts as params only if it has a colon with no space on either side, so
          // prose such as "Note: text" stays a description.
          if (line[4].contains(":") && !line[4].contains(": ") && !line[4].contains(" :")) {
            final String[] fields = line[4].split(" ");
            for (String field : fields) {
              try {
                final String[] pair = field.split(":");
                // An unknown key throws IllegalArgumentException; the catch below drops just that
                // field.
                final ItemParam param = ItemParam.valueOf(pair[0]);
                int value = 0;
                // SUBTYPE and WORK_TYPE store enum ids, e.g. WORK_TYPE:FISHING stores 2.
                if (param == ItemParam.SUBTYPE) {
                  value = WeaponType.valueOf(pair[1]).ordinal();
                } else if (param == ItemParam.WORK_TYPE) {
                  value = WorkType.valueOf(pair[1]).getId();
                } else if (param == ItemParam.OUTFIT) {
                  outfit = pair[1];
                  if (pair.length > 2) {
                    outfit += ":" + pair[2];
                  }
                } else if (param == ItemParam.SOUND) {
                  sound = pair[1];
                } else if (param == ItemParam.MATRIX) {
                  // Comma-separated floats, e.g. MATRIX:1,0,0.5 gives a three-element array that
                  // is applied once the Item exists.
                  final String[] f = pair[1].split(",");
                  matrix = new float[f.length];
                  for (int j = 0; j < f.length; j++) {
                    matrix[j] = Float.parseFloat(f[j]);
                  }
                } else if (pair.length == 1) continue;
                else {
                  value = Integer.parseInt(pair[1]);
                }

                // Under the RPG game type, a wand weapon's DAMAGE is dropped. This depends on
                // field order: it applies only if SUBTYPE appeared earlier on the same line.
                if (GS.gameType == GAME.RPG && type == ItemType.WEAPON && params.containsKey(ItemParam.SUBTYPE) && param == ItemParam.DAMAGE) {
                  final int weaponSubType = params.get(ItemParam.SUBTYPE);
                  if (weaponSubType == WeaponType.WAND.ordinal()) {
                    continue;
                  }
                }

                params.put(param, value);
              } catch (Exception e) {
                L.d(strLine);
                e.printStackTrace();
              }
            }
          } else {
            // With no params, column five is the description; a literal backslash-n becomes a
            // newline.
            desc = line[4].replace("\\n", "\n");
          }
        }
        // A sixth column overrides any description taken from column five.
        if (line.length > 5) {
          desc = line[5].replace("\\n", "\n");
        }
        // A duplicate id replaces the earlier entry in the map.
        final Item item = new Item(id, Integer.parseInt(line[1]), type, line[3], params, desc, outfit, sound);
        itemById.put(id, item);
        if (matrix != null) {
          item.setColorMatrix(matrix);
        }
      }
      // Translation runs only for a non-null language other than "en" or empty.
      if (lang != null && !lang.equals("en") && !lang.equals("")) {
        final String path = "translations/items_" + lang + ".list";
        L.d("load lang items=" + path);
        // The base reader is closed before br is reassigned, and the finally block then closes the
        // translation reader.
        IOUtil.closeQuietly(br);
        // Translations are decoded with GS.ENCODING, whereas the base list uses the platform
        // default charset.
        br = new BufferedReader(new InputStreamReader(filesManager.openAssetsInputStream(path), GS.ENCODING));
        while ((strLine = br.readLine()) != null) {
          String[] line = strLine.split("\t");
          // Translation columns are id, name and an optional description. Ids absent from the base
          // list are ignored, and the description changes only when the third column exists.
          final int id = Integer.parseInt(line[0]);
          final Item item = itemById.get(id);
          if (item != null) {
            String name = line[1];
            if (line.length > 2) {
              String desc = line[2];
              item.setDescription(desc);
            }
            item.setName(name);
          }
        }
      }
    } catch (Exception e) {
      // A missing translation file also ends up here, and the map built so far is still returned.
      L.error("Error loading items", e);
      e.printStackTrace();
    } finally {
      IOUtil.closeQuietly(br);
    }

    return itemById;
  }

  /**
   * Meaningful only after loadItems has run.
   */
  int getLastItemId() {
    return lastItemId;
  }
}
