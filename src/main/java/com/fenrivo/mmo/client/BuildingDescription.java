/*
 * Builds a table of building names, descriptions and texture numbers, keyed by id, from the
 * tab-separated buildings.list asset in the constructor, and records ids in file order as the
 * available list. For a non-empty, non-"en" language, and only when GS.isAlphaOrOmega() returns
 * true, a second pass over translations/buildings_<lang>.list overwrites the name and description
 * of known ids. Any error is logged and stops loading, keeping whatever was read before it.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.util.IOUtil;
import com.fenrivo.mmo.common.util.L;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class BuildingDescription  {

	private final HashMap<Integer, BuildingInfo> buildings = new HashMap<Integer, BuildingInfo>();
	/**
	 * Keeps file order; a repeated id is listed twice, while the map keeps only the last line for
	 * it.
	 */
	private final ArrayList<Integer> availableBuildings = new ArrayList<Integer>(); 

	public BuildingDescription(GameContext ctx, String lang) {
		BufferedReader br = null;
		try {
			br = new BufferedReader(new InputStreamReader(ctx.getFilesManager().openAssetsInputStream("buildings.list"), "UTF-8"));
			String strLine;
			while ((strLine = br.readLine()) != null)   {
				String[] line = strLine.split("\t");
				Integer buildingId = Integer.valueOf(line[0]);
				int textureNumber = Integer.parseInt(line[1]);
				// Only the id and texture columns are required; a missing name or description
				// becomes an empty string.
				String name = line.length > 2 ? line[2] : "";
				String desc = line.length > 3 ? line[3] : "";
				BuildingInfo info = new BuildingInfo();
				info.name = name;
				info.description = desc;
				info.textureNumber = textureNumber;
				buildings.put(buildingId, info);
				availableBuildings.add(buildingId);
			}
			if(lang != null && !lang.equals("en") && !lang.equals("") && GS.isAlphaOrOmega()) {
				// Closes the base file before br is reused; the finally block then closes the
				// translation reader.
				IOUtil.closeQuietly(br);
				br = new BufferedReader(new InputStreamReader(ctx.getFilesManager().openAssetsInputStream("translations/buildings_" + lang + ".list"), "UTF-8"));
				while ((strLine = br.readLine()) != null)
				{
					String[] line = strLine.split("\t");
					Integer id = Integer.valueOf(line[0]);
					BuildingInfo info = buildings.get(id);
					// Ids missing from the base file are skipped; every translation line needs
					// three columns, or the exception ends loading.
					if(info != null) {
						String name = line[1];
						String desc = line[2];
						info.name = name;
						info.description = desc;
					}
				}
			}
		} catch (Exception e) {
			L.error("Error loading buildings", e);
			e.printStackTrace();
		}
		finally {
			IOUtil.closeQuietly(br);
		}
	}

	public BuildingInfo getInfo(int id) {
		// Null for an id that was not loaded.
		return buildings.get(id);
	}

	public ArrayList<Integer> getAvailableBuildings() {
		// Returns the live list, so callers' changes affect this object.
		return availableBuildings;
	}

}
