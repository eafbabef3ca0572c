/*
 * Checks that a vertical bar at 30 of 100 fills 30 percent of its height from the bottom edge.
 */
package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.TestGameContext;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.common.util.V2d;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class VerticalProgressBarTest {

    @Test
    void fillGrowsFromTheBottomEdge() {
        VerticalProgressBar bar = new VerticalProgressBar(TestGameContext.create(new java.util.ArrayList<>()), 100, 0);
        bar.setProgress(30);
        bar.resize(new V2d(40, 200), new V2d(500, 300));

        SpriteModel fill = bar.getContainedPlayables().get(1).getSpriteModel();
        assertEquals(new V2d(40, 60), fill.getRequestedSize());
        // 30 percent of 200 is 60 high. With positions as centres, the bar's bottom is 300 minus
        // 100, so the fill is centred at 200 plus 30, which is 230.
        assertEquals(new V2d(500, 230), fill.getPosition().toV2d());
    }
}
