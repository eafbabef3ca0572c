/*
 * Builds a map of perks keyed by id from a tab-separated asset file. For a language other than
 * English, a second pass then overwrites names and descriptions from a per-language translation
 * file. Any exception in either pass is logged and ends loading, and the returned map keeps
 * whatever was read up to that point.
 */
package com.fenrivo.mmo.common.perks;

import com.fenrivo.mmo.common.util.FilesManager;
import com.fenrivo.mmo.common.util.IOUtil;
import com.fenrivo.mmo.common.util.L;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

public class PerksLoader
{
	public static HashMap<Integer, Perk> loadSkills(FilesManager filesManager, String lang, String fileName)
	{
		HashMap<Integer, Perk> perkById = new HashMap<Integer, Perk>();
		BufferedReader br = null;
		try
		{
			br = new BufferedReader(new InputStreamReader(filesManager.openAssetsInputStream(fileName)));
			String strLine;
			while ((strLine = br.readLine()) != null)
			{
				// Columns are id, parents, view id, category, level, type, name and description; a
				// line with fewer columns throws and stops loading.
				String[] line = strLine.split("\t");
				int id = Integer.parseInt(line[0]);

				String parentStr = line[1];
				ArrayList<Integer> parentId = new ArrayList<Integer>();
				// Parents are colon-separated, so "3:7" gives [3, 7] and "3" gives [3].
				if (parentStr.contains(":"))
				{
					String[] s = parentStr.split(":");
					for (int i = 0; i < s.length; i++)
					{
						parentId.add(Integer.parseInt(s[i]));
					}
				} else
				{
					parentId.add(Integer.parseInt(parentStr));
				}
				int viewId = Integer.parseInt(line[2]);
				String category = line[3];
				int cooldownTime = -1;
				int activeTime = -1;
				int level = Integer.parseInt(line[4]);
				PerkType type = null;
				// A bad type column is caught here, so the perk still loads, with a null type.
				try
				{
					String typeStr = line[5].toUpperCase();
					// The second part is the active time and the third the cooldown;
					// "toggle:10:60" gives TOGGLE, active time 10 and cooldown 60.
					if (typeStr.contains(":"))
					{
						String[] c = typeStr.split(":");
						typeStr = c[0];
						activeTime = Integer.parseInt(c[1]);
						cooldownTime = Integer.parseInt(c[2]);
					}
					type = PerkType.valueOf(typeStr);
				} catch (Exception e)
				{
					e.printStackTrace();
				}
				String name = line[6];
				String description = line[7];
				boolean implemented = true;
				if (description.contains("#TODO"))
				{
					implemented = false;
				}
				perkById.put(id, new Perk(id, parentId, viewId, category, level, type, name, description, cooldownTime, activeTime, implemented));
			}
			// A null or empty language, or "en", skips the translation pass.
			if (lang != null && !lang.equals("en") && !lang.equals(""))
			{
				// Closes the skills reader before br is reused for the translation file; the
				// finally block closes whichever reader is open last.
				IOUtil.closeQuietly(br);
				br = new BufferedReader(new InputStreamReader(filesManager.openAssetsInputStream("translations/skills_" + lang + ".list"), "UTF-8"));
				while ((strLine = br.readLine()) != null)
				{
					String[] line = strLine.split("\t");
					int id = Integer.parseInt(line[0]);
					Perk perk = perkById.get(id);
					// Ids that are not in the skills map are ignored, and a line with only an id
					// and a name keeps the original description.
					if (perk != null)
					{
						String name = line[1];
						if (line.length > 2)
						{
							String desc = line[2];
							perk.setDescription(desc);
						}
						perk.setName(name);
					}
				}
			}
		} catch (Exception e)
		{
			L.error("Error loading skills", e);
			e.printStackTrace();
		} finally
		{
			IOUtil.closeQuietly(br);
		}
		return perkById;
	}
}
