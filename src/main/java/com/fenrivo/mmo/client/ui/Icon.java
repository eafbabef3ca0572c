/*
 * Sprite widget that can hold child widgets and forwards clicks and long clicks to them. onEvent
 * converts the event position into coordinates relative to the icon for children with relative
 * positioning, and stops at the first child that handles it. Otherwise it falls back to Playable's
 * handling. The constructors differ in whether the position is relative to a parent and whether a
 * requested size is set.
 */
package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

public class Icon extends Playable {

    public Icon(GameContext gameContext, TextureInfo textureInfo, V2d pos) {
        super(gameContext);
        spriteModel = new SpriteModel(textureInfo, pos);
    }

    public Icon(GameContext gameContext, TextureInfo textureInfo, V2d pos, V2d size) {
        this(gameContext, textureInfo, pos);
        spriteModel.setRequestedSize(size);
    }

    public Icon(GameContext gameContext, TextureInfo textureInfo, V2d pos, boolean containsRelativePositioning) {
        super(gameContext);
        spriteModel = new SpriteModel(textureInfo, pos, containsRelativePositioning);
    }

    public Icon(GameContext gameContext, TextureInfo textureInfo, V2d pos, V2d size, boolean containsRelativePositioning) {
        this(gameContext, textureInfo, pos, containsRelativePositioning);
        spriteModel.setRequestedSize(size);
    }


    public Icon(GameContext ctx, TextureInfo textureInfo) {
        super(ctx);
        spriteModel = new SpriteModel(textureInfo);
    }

    public void remove(Playable playable) {
        playables.remove(playable);
    }

    public void setPosition(V2f position) {
        spriteModel.setPosition(position);
    }

    public void setPosition(V2d position) {
        // Converts to V2f before setting, whereas Button passes the V2d to the sprite model
        // unchanged.
        spriteModel.setPosition(new V2f(position));
    }

    public void setTexture(TextureInfo textureInfo) {
        spriteModel.setTextureInfo(textureInfo);
    }

    @Override
    public boolean drawParentFirst() {
        return true;
    }

    @Override
    public boolean onEvent(Event event) {
        // 0 is a click, 2 a long click
        if (event.getEventType() == Event.SINGLE_CLICK || event.getEventType() == Event.LONG_CLICK) {
            // A long click inside the icon makes it the active widget even when a child then
            // handles the event.
            if (event.getEventType() == Event.LONG_CLICK && getSpriteModel().contains(((UIEvent) event).getPosition())) {
                ctx.setActiveWidget(this);
            }
            if (playables.size() > 0) {
                for (Playable playable : playables) {
                    if (playable.getSpriteModel() != null) {
                        // Children without a sprite, and children without relative positioning, do
                        // not receive the event here.
                        if (playable.getSpriteModel().isContainsRelativePositioning()) {
                            UIEvent uiEvent = (UIEvent) event;
                            // The child position is the event position minus the icon's position:
                            // a click at (300, 200) on an icon at (250, 180) reaches the child as
                            // (50, 20). The screen position is passed along as the third argument.
                            V2d pos = V2d.sub(uiEvent.getPosition(), spriteModel.getPosition().toV2d());
                            UIEvent modifiedEvent = new UIEvent(uiEvent.getEventType(), pos, uiEvent.getPosition());
                            if (playable.onEvent(modifiedEvent)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // Other event types, and clicks that no child handles, go to Playable's onEvent.
        return super.onEvent(event);
    }
}
