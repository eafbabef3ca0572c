/*
 * Checks that the perk info popup offers a learn button only once the attribute of the perk's
 * category reaches the perk's level. It also checks that pressing the button sends a learn packet
 * for that perk.
 */
package com.fenrivo.mmo.client.windows;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.RpgPack;
import com.fenrivo.mmo.client.TestGameContext;
import com.fenrivo.mmo.client.panels.PageTabContent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.network.MMONetwork;
import com.fenrivo.mmo.common.perks.Perk;
import com.fenrivo.mmo.common.perks.PerkType;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class PerkInfoWindowTest {

    @Test
    void aPerkCanBeLearnedWhenTheAttributeOfItsCategoryReachesItsLevel() {
        ArrayList<Object> sent = new ArrayList<>();
        GameContext ctx = TestGameContext.create(sent);
        // Categories map to attributes by position: agility is index 1 here, so the second
        // attribute value is the one compared.
        ClientGS.settings.PERK_CATEGORIES = new ArrayList<>(Arrays.asList("strength", "agility"));
        PageTabContent parent = new PageTabContent(ctx, new Button(ctx, new TextureInfo(CommonPack.ARROWS)),
                new Button(ctx, new TextureInfo(CommonPack.ARROWS))) {
        };
        // Perk 3 is in the agility category, and the 2 after the category is the level the test
        // compares against.
        Perk perk = new Perk(3, new ArrayList<>(Arrays.asList(-1)), 0, "agility", 2, PerkType.PASSIVE, "dodge", "", -1, -1, true);

        // Agility 1 is below 2, so no learn button should appear. The popup layer is then cleared,
        // so the second window is the only one searched.
        new PerkInfoWindow(ctx, perk, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(Arrays.asList(5, 1)),
                TestGameContext.sender(sent), 1, parent);
        assertNull(learnButton(ctx));
        ctx.getLayerManager().getPopupLayer().clear();
        new PerkInfoWindow(ctx, perk, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(Arrays.asList(0, 2)),
                TestGameContext.sender(sent), 1, parent);
        // Agility 2 meets the level. One list collects both notifications and packets, so finding
        // the learn packet first also shows that no notification came before it.
        learnButton(ctx).click();
        assertEquals(3, ((MMONetwork.PacketLearnPerk) sent.get(0)).perkId);
    }

    private static Button learnButton(GameContext ctx) {
        for (Playable p : ctx.getLayerManager().getPopupLayer().getContainedPlayables()) {
            if (p instanceof Button && p.getSpriteModel().getTextureInfo().getPack() == RpgPack.TEXT_BUTTONS) {
                return (Button) p;
            }
        }
        return null;
    }
}
