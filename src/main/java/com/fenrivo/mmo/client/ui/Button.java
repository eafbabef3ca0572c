/*
 * Clickable sprite that turns UI events into calls to up to four listeners: click, long click,
 * touch and click release. onEvent hit-tests the event position against the sprite and passes the
 * event to the matching handler. Click and long click play the click sound and vibrate only when
 * their listener returns true; touch and release give no feedback. The setters forward position,
 * texture and size to the sprite model.
 */
package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.ClientGS;
import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.SoundDefinitions;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

public class Button extends Playable {
    private OnClickListener onClickListener;
    private OnClickListener onLongClickListener;
    private OnClickListener onTouchListener;
    private OnClickListener onClickReleasedListener;
    /**
     * Both base constructors default this to the CLICK sound. Setting it to null silences clicks,
     * but vibration still runs.
     */
    private String clickSound;

    public Button(GameContext gameContext, TextureInfo textureInfo, V2d position) {
        super(gameContext);

        clickSound = SoundDefinitions.CLICK.getName();
        spriteModel = new SpriteModel(textureInfo, position);
    }

    public Button(GameContext gameContext, TextureInfo textureInfo, V2d position, boolean containsRelativePositioning) {
        this(gameContext, textureInfo, position);
        // With relative positioning set, an Icon parent forwards events to this button in
        // coordinates relative to that parent.
        spriteModel.setContainsRelativePositioning(containsRelativePositioning);
    }

    public Button(GameContext gameContext, TextureInfo textureInfo) {
        super(gameContext);

        clickSound = SoundDefinitions.CLICK.getName();
        spriteModel = new SpriteModel(textureInfo);
    }

    @Override
    public boolean onEvent(Event event) {

        // event types: 0 click, 1 click released, 2 long click, 3 touch
        if (event.getEventType() == Event.SINGLE_CLICK) {
            // Every branch casts to UIEvent, so these event types must carry a position. A point
            // outside the sprite falls through and returns false.
            if (spriteModel.contains(((UIEvent) event).getPosition())) {
                return click();
            }
        } else if (event.getEventType() == 3) {
            if (spriteModel.contains(((UIEvent) event).getPosition())) {
                return touch();
            }
        } else if (event.getEventType() == Event.LONG_CLICK) {
            if (spriteModel.contains(((UIEvent) event).getPosition())) {
                // The button becomes the active widget before its listener runs, whether or not
                // the listener handles the event.
                ctx.setActiveWidget(this);
                return longClick();
            }
        }else if (event.getEventType() == Event.CLICK_RELEASED) {
            if (spriteModel.contains(((UIEvent) event).getPosition())) {
                return clickReleased();
            }
        }
        return false;
    }

    public void setOnClickListener(OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    public void setOnTouchListener(OnClickListener onClickListener) {
        this.onTouchListener = onClickListener;
    }

    public void setOnLongClickListener(OnClickListener onLongClickListener) {
        this.onLongClickListener = onLongClickListener;
    }

    public void setOnClickReleasedListener(OnClickListener onClickReleasedListener) {
        this.onClickReleasedListener = onClickReleasedListener;
    }

    public void setPosition(V2f position) {
        spriteModel.setPosition(position);
    }

    public void setPosition(V2d position) {
        spriteModel.setPosition(position);
    }

    public void setTextureInfo(TextureInfo textureInfo) {
        spriteModel.setTextureInfo(textureInfo);
    }

    public void remove(Playable playable) {
        playables.remove(playable);
    }

    public void trigger() {
        // Runs the click listener directly, skipping the hit test, sound and vibration; it expects
        // a click listener to be set.
        onClickListener.onClick();
    }

    private boolean touch() {
        return onTouchListener != null && onTouchListener.onClick();
    }

    public boolean click() {
        // A missing listener, or one that returns false, leaves the click unhandled and gives no
        // feedback.
        if (onClickListener != null && onClickListener.onClick()) {
            if (clickSound != null) {
                ctx.getEffectsManager().playSound(clickSound);
            }
            ctx.getEffectsManager().vibrate(ClientGS.settings.CLICK_VIBRATE_TIME);
            return true;
        }
        return false;
    }

    private boolean longClick() {
        if (onLongClickListener != null && onLongClickListener.onClick()) {
            if (clickSound != null) {
                ctx.getEffectsManager().playSound(clickSound);
            }
            ctx.getEffectsManager().vibrate(ClientGS.settings.CLICK_VIBRATE_TIME);
            return true;
        }
        return false;
    }

    public boolean clickReleased() {
        // Returns true only if a release listener exists and handled the event.
        return onClickReleasedListener != null && onClickReleasedListener.onClick();
    }

    public void removeAllPlayables() {
        // Drops every child widget, such as a CountButton's number badge.
        playables.clear();
    }

    public void setClickSound(String sound) {
        this.clickSound = sound;
    }

    public void setSize(V2d size) {
        spriteModel.setRequestedSize(size);
    }
}
