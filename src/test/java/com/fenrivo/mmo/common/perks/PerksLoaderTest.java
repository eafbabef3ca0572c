/*
 * Checks PerksLoader.loadSkills on tab-separated perk lists served from memory. A translation list
 * for the chosen language is overlaid by perk id.
 */
package com.fenrivo.mmo.common.perks;

import com.fenrivo.mmo.common.util.FilesManager;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PerksLoaderTest {

    /** Serves the given texts as asset files. */
    private static FilesManager files(Map<String, String> texts) {
        return new FilesManager() {
            @Override
            public void init(String decompressPath) {
            }

            @Override
            public String[] dirList(String path) {
                return new String[0];
            }

            @Override
            public InputStream openAssetsInputStream(String name) {
                return new ByteArrayInputStream(texts.get(name).getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public OutputStream openOutputStream(String name) {
                return null;
            }

            @Override
            public void saveSetting(String key, String value) {
            }

            @Override
            public String readSetting(String key, String def) {
                return def;
            }

            @Override
            public boolean exists(String key) {
                return texts.containsKey(key);
            }
        };
    }

    @Test
    void readsColumnsAndOverlaysTranslation() {
        Map<String, String> texts = new HashMap<>();
        texts.put("skills.list", "1\t0\t5\tcombat\t2\tactive:5:30\tStrike\tHits hard\n"
                + "2\t1:3\t6\tmagic\t1\tPASSIVE\tWard\t#TODO later\n");
        // Translation rows give an id, a name and an optional description. Perk 1 keeps its own
        // description, perk 2 gets both, and id 9 matches no perk and adds nothing.
        texts.put("translations/skills_de.list", "1\tSchlag\n2\tSchutz\tSchützt\n9\tNichts\n");

        HashMap<Integer, Perk> perks = PerksLoader.loadSkills(files(texts), "de", "skills.list");

        Perk strike = perks.get(1);
        assertEquals(PerkType.ACTIVE, strike.getType());
        assertEquals(5, strike.getActiveTime());
        assertEquals(30, strike.getCooldownTime());
        assertEquals(Arrays.asList(0), strike.getParentId());
        assertEquals("Schlag", strike.getName());
        assertEquals("Hits hard", strike.getDescription());
        assertTrue(strike.isImplemented());

        Perk ward = perks.get(2);
        assertEquals(Arrays.asList(1, 3), ward.getParentId());
        // A type with no cooldown part leaves the cooldown at -1.
        assertEquals(-1, ward.getCooldownTime());
        assertEquals("Schützt", ward.getDescription());
        assertFalse(ward.isImplemented());
        assertEquals(2, perks.size());
    }

    @Test
    void badTypeKeepsPerkAndBadLineEndsLoading() {
        Map<String, String> texts = new HashMap<>();
        // An unknown type leaves the perk with a null type. An id that is not a number stops the
        // whole load, so the valid perk 3 after it is never read.
        texts.put("skills.list", "1\t0\t5\tcombat\t2\tsometimes\tOdd\tdesc\n"
                + "x\t0\t5\tcombat\t2\tPASSIVE\tBroken\tdesc\n"
                + "3\t0\t5\tcombat\t2\tPASSIVE\tLate\tdesc\n");

        HashMap<Integer, Perk> perks = PerksLoader.loadSkills(files(texts), "en", "skills.list");

        assertNull(perks.get(1).getType());
        assertEquals(1, perks.size());
    }
}
