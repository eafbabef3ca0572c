/*
 * Checks that a text label reacts only to taps inside the box its text was drawn in. The box
 * stretches right and down from the label position, and event type 2 reaches the long-click
 * listener.
 */
package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.TestGameContext;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.common.util.V2d;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

class TextLabelTest {

    @Test
    void clicksInsideTheDrawnTextReachItsListeners() {
        GameContext ctx = TestGameContext.create(new java.util.ArrayList<>());
        TextLabel label = new TextLabel(ctx, new TextInfo("chat line", 20, -1, TextAlign.LEFT), new V2d(10, 100));
        ArrayList<String> calls = new ArrayList<>();
        label.onClickListener(() -> calls.add("click"));
        label.setOnLongClickListener(() -> calls.add("long"));

        assertFalse(label.onEvent(new UIEvent(0, new V2d(60, 90), null)), "not drawn yet, so no size");
        // as drawn: 100 wide from x 10, 20 high down from y 100
        label.getSpriteModel().setRequestedSize(new V2d(100, 20));
        // Of the three type-0 taps, only 100,85 lies inside x 10 to 110 and y 80 to 100. 5,90 is
        // left of the box and 60,105 is above it, so exactly one click is expected.
        label.onEvent(new UIEvent(0, new V2d(100, 85), null));
        label.onEvent(new UIEvent(0, new V2d(5, 90), null));
        label.onEvent(new UIEvent(0, new V2d(60, 105), null));
        label.onEvent(new UIEvent(2, new V2d(60, 90), null));

        assertEquals("[click, long]", calls.toString());
    }
}
