/*
 * Checks how LayerManager.onEvent routes a tap to buttons. HUD buttons are hit-tested at the
 * event's screen position and units-layer buttons at its world position. A button inside a popup
 * is hit at its offset from the popup.
 */
package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.TestGameContext;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.view.layer.LayerManager;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.V2d;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class ButtonTest {

    @Test
    void tapHitsHudButtonsAtTheScreenPositionAndUnitsAtTheWorldPosition() {
        GameContext ctx = TestGameContext.create(new java.util.ArrayList<>());
        LayerManager layers = ctx.getLayerManager();
        ArrayList<String> clicked = new ArrayList<>();
        layers.getHudLayer().addPlayable(button(ctx, new V2d(50, 50), "hud", clicked));
        layers.getUnitsLayer().addPlayable(button(ctx, new V2d(1000, 1000), "unit", clicked));

        // UIEvent(type, screen position, game world position)
        layers.onEvent(new UIEvent(0, new V2d(50, 50), new V2d(1000, 1000)));
        // Screen 50,50 hits the HUD button placed there. The unit at the matching world position
        // is expected to stay untouched, so the event stops at the first hit.
        assertEquals("[hud]", clicked.toString());
        // Screen 300,300 misses the 40-pixel HUD button, so the same world position now reaches
        // the unit.
        layers.onEvent(new UIEvent(0, new V2d(300, 300), new V2d(1000, 1000)));
        assertEquals("[hud, unit]", clicked.toString());
        // A tap that hits nothing returns false and leaves the event's unshifted position at its
        // screen value.
        UIEvent miss = new UIEvent(0, new V2d(1000, 1000), new V2d(10, 10));
        assertFalse(layers.onEvent(miss));
        assertEquals(new V2d(1000, 1000), miss.getNotShiftedPosition());
    }

    @Test
    void aTextButtonInAPopupIsTappedWhereItStandsInThePopup() {
        GameContext ctx = TestGameContext.create(new ArrayList<>());
        ArrayList<String> clicked = new ArrayList<>();
        Icon popup = new Icon(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, 7), new V2d(400, 600), new V2d(800, 1200));
        TextButton accept = new TextButton(ctx, new TextureInfo(CommonPack.TEXT_BUTTONS), new TextInfo("accept", 20, -1));
        // The offset is added to the popup position, so 400+100 and 600-200 place the button at
        // 500,400, which is where the tap lands.
        accept.setPosition(new V2d(100, -200));
        accept.setSize(new V2d(80, 40));
        accept.setOnClickListener(() -> clicked.add("accept"));
        popup.add(accept);
        ctx.getLayerManager().getPopupLayer().addPlayable(popup);

        ctx.getLayerManager().onEvent(new UIEvent(0, new V2d(500, 400), new V2d(500, 400)));
        assertEquals("[accept]", clicked.toString());
    }

    private static Button button(GameContext ctx, V2d pos, String name, ArrayList<String> clicked) {
        Button button = new Button(ctx, new TextureInfo(CommonPack.FRAME), pos);
        button.setSize(new V2d(40));
        button.setOnClickListener(() -> clicked.add(name));
        return button;
    }
}
