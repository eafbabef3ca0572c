/*
 * Draws page navigation: a page/count label just above the given centre, and previous and next
 * buttons on either side, each calling the listener given at construction. Nothing is drawn when
 * there is one page or fewer. setPage rebuilds all children, so the shown page changes only when
 * it is called.
 */
package com.fenrivo.mmo.client;

import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.ui.Button;
import com.fenrivo.mmo.client.ui.OnClickListener;
import com.fenrivo.mmo.client.ui.TextLabel;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.util.V2d;

public class PageTab extends Playable {

    private final V2d position;
    private final int iconSize;
    private final OnClickListener nextClickListener;
    private final OnClickListener prevClickListener;

    public PageTab(final GameContext ctx, final V2d position, final int iconSize, final int pageCount, final int page,
        final OnClickListener nextClickListener, final OnClickListener prevClickListener) {
        super(ctx);
        // The tab's own sprite uses CommonPack.NULL; everything visible is a child added by
        // setPage.
        spriteModel = new SpriteModel(new TextureInfo(CommonPack.NULL));
        this.iconSize = iconSize;
        this.position = position;
        this.nextClickListener = nextClickListener;
        this.prevClickListener = prevClickListener;
        setPage(page, pageCount);
    }

    public void setPage(final int page, final int pageCount) {
        // The old label and buttons are dropped before rebuilding.
        playables.clear();
        if (pageCount > 1) {
            V2d pagePosition = new V2d(position.getX(), position.getY() + iconSize * 0.4);
            // The page argument is zero-based: page 0 of 3 shows 1/3.
            TextInfo textInfo = new TextInfo((page + 1) + "/" + pageCount, iconSize, ClientGS.settings.DEFAULT_FONT_COLOR,
                ClientGS.settings.DEFAULT_FONT);
            textInfo.setAlign(TextAlign.CENTER);
            TextLabel label = new TextLabel(ctx, textInfo, pagePosition);
            label.getSpriteModel().setContainsRelativePositioning(true);
            add(label);
            // Buttons sit 1.8 icon sizes from the centre in MMORTS mode and 1.4 otherwise, and are
            // 1.2 icon sizes wide. With iconSize 50 that is 90 or 70 pixels away and 60 wide.
            final V2d nextPosition = new V2d(position.getX() + iconSize * (GS.isMMORTS() ? 1.8 : 1.4), position.getY());
            final Button nextPage = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, RpgCategory.NEXT_PAGE), nextPosition, true);
            nextPage.getSpriteModel().setRequestedSize(new V2d((int) (iconSize * 1.2)));
            add(nextPage);
            nextPage.setOnClickListener(nextClickListener);

            final V2d prevPosition = new V2d(position.getX() - iconSize * (GS.isMMORTS() ? 1.8 : 1.4), position.getY());
            final Button prevPage = new Button(ctx, new TextureInfo(CommonPack.UI_CONTROLLS, RpgCategory.PREVIOUS_PAGE), prevPosition, true);
            prevPage.getSpriteModel().setRequestedSize(new V2d((int) (iconSize * 1.2)));
            add(prevPage);
            prevPage.setOnClickListener(prevClickListener);
        }
    }

    @Override
    public boolean onEvent(final Event event) {
        if (event.getEventType() == Event.SINGLE_CLICK) {
            // A click on the centre square shows the swipe notification and is consumed before any
            // child sees it; other clicks go to the children in order until one consumes them.
            if (contains(((UIEvent) event).getPosition())) {
                ctx.getNotificationsManager().showNotification("swipe", 0);
                return true;
            } else {
                for (Playable playable : playables) {
                    if (playable.onEvent(event)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private boolean contains(final V2d point) {
        // With no children, meaning one page or fewer, nothing counts as inside. Bounds are
        // strict: iconSize 50 at (200, 100) accepts x in (175, 225) and y in (75, 125), with the
        // edges excluded.
        if (playables.size() > 0) {
            final float left = position.getX() - iconSize / 2f;
            final float right = position.getX() + iconSize / 2f;
            final float up = position.getY() + iconSize / 2f;
            final float down = position.getY() - iconSize / 2f;
            return left < point.getX() && right > point.getX() && up > point.getY() && down < point.getY();
        }
        return false;
    }
}
