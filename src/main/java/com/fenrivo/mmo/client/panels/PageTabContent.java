/*
 * Adds paging to TabContent with a page counter, previous and next buttons and a horizontal fling
 * gesture, each of which changes page and calls refresh. Subclasses set lastPageIndex before show
 * so that updatePageButtons shows next only below the last page and previous only above the first.
 */
package com.fenrivo.mmo.client.panels;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.common.util.V2d;

/**
 * page and lastPageIndex are zero-based, so one page means lastPageIndex 0.
 */
public class PageTabContent extends TabContent {
    protected final Button nextButton;
    protected final Button prevButton;
    protected int page = 0;
    protected int lastPageIndex = 0;

    protected PageTabContent(GameContext ctx, Button nextButton, Button prevButton) {
        super(ctx);
        this.nextButton = nextButton;
        this.prevButton = prevButton;
    }

    @Override
    public void show(int slotSize, int offset) {
        super.show(slotSize, offset);
        add(prevButton);
        add(nextButton);

        prevButton.setOnClickListener(() -> {
            if (page > 0) {
                page--;
                refresh();
            }
            return true;
        });
        // There is no upper bound check here; updatePageButtons keeps this button shown only while
        // page is below lastPageIndex.
        nextButton.setOnClickListener(() -> {
            page++;
            refresh();
            return true;
        });

        updatePageButtons();
    }

    protected void updatePageButtons() {
        if (page < lastPageIndex) {
            if (!icons.contains(nextButton)) {
                add(nextButton);
            }
        } else {
            // A hidden button is removed both from the icon list and from the window layer.
            icons.remove(nextButton);
            ctx.getLayerManager().getWindowLayer().remove(nextButton);
        }
        if (page > 0) {
            if (!icons.contains(prevButton)) {
                add(prevButton);
            }
        } else {
            icons.remove(prevButton);
            ctx.getLayerManager().getWindowLayer().remove(prevButton);
        }
    }

    @Override
    public void fling(V2d velocity, V2d position) {
        // Fling works only with more than one page and an x speed above 80. A rightward fling goes
        // back and a leftward one goes forward, wrapping at both ends: with lastPageIndex 2, a
        // leftward fling on page 2 goes to page 0.
        if (lastPageIndex > 0) {
            if (Math.abs(velocity.getX()) > 80) {
                if (velocity.getX() > 0) {
                    page--;
                } else {
                    page++;
                }
                if (page > lastPageIndex) {
                    page = 0;
                } else if (page < 0) {
                    page = lastPageIndex;
                }
                refresh();
            }
        }
    }
}
