/*
 * Shows one text string as a sprite and passes taps on it to optional click and long-click
 * listeners. The text sits in a TextInfo held by the SpriteModel. Each setter builds a new
 * TextInfo from the current one with a single value swapped and installs it. Hit testing uses the
 * sprite model's own bounds.
 */
package com.fenrivo.mmo.client.ui;

import com.fenrivo.mmo.client.GameContext;
import com.fenrivo.mmo.client.event.UIEvent;
import com.fenrivo.mmo.client.view.model.Playable;
import com.fenrivo.mmo.client.view.model.SpriteModel;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.common.event.Event;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.V2d;

public class TextLabel extends Playable implements TextWidget{
	private OnClickListener onClickListener;
	private OnClickListener onLongClickListener;
	
	public TextLabel(final GameContext ctx,
			final TextInfo textInfo) {
		super(ctx);
		// With no position given, the text sits at the origin and is flagged for relative
		// positioning. Labels also turn off the shiftable flag, which SpriteModel sets to true by
		// default.
		spriteModel = new SpriteModel(textInfo, ConstantV2d.V0, true);
		spriteModel.setShiftable(false);
	}

	public TextLabel(final GameContext ctx,
			final TextInfo textInfo, V2d pos){
		super(ctx);
		spriteModel = new SpriteModel(textInfo, pos);
		spriteModel.setShiftable(false);
	}

	public void setText(String text, int color){
		TextInfo t = spriteModel.getTextInfo();
		// Scale and line spacing are not constructor arguments, so they are copied onto the new
		// TextInfo after it is built; every setter below does the same.
		TextInfo ti = new TextInfo(text, t.getFontSize(), color, t.getFont(), t.getAlign(),
				t.getBackgroundColor(), t.isVCentered(), t.getBorderColor());
		spriteModel.setTextInfo(ti);
		ti.setScaleX(t.getTextScaleX());
		ti.setSpaceBetweenLines(t.getSpaceBetweenLines());
	}

	public String getText(){
		return spriteModel.getTextInfo().getText();
	}
	@Override
	public void setText(String text){
		TextInfo t = spriteModel.getTextInfo();
		TextInfo ti = new TextInfo(text, t.getFontSize(), t.getColor(), t.getFont(), t.getAlign(),
				t.getBackgroundColor(), t.isVCentered(), t.getBorderColor());
		ti.setScaleX(t.getTextScaleX());
		ti.setSpaceBetweenLines(t.getSpaceBetweenLines());
		spriteModel.setTextInfo(ti);
	}
	
	public int getColor(){
		return spriteModel.getTextInfo().getColor();
	}
	
	public void setColor(int color){
		TextInfo t = spriteModel.getTextInfo();
		TextInfo ti = new TextInfo(t.getText(), t.getFontSize(), color, t.getFont(), t.getAlign(),
				t.getBackgroundColor(), t.isVCentered(), t.getBorderColor());
		spriteModel.setTextInfo(ti);
		ti.setScaleX(t.getTextScaleX());
		ti.setSpaceBetweenLines(t.getSpaceBetweenLines());
	}
	
	public void setTextSize(int size){
		TextInfo t = spriteModel.getTextInfo();
		TextInfo ti = new TextInfo(t.getText(), size, t.getColor(), t.getFont(), t.getAlign(),
				t.getBackgroundColor(), t.isVCentered(), t.getBorderColor());
		spriteModel.setTextInfo(ti);
		ti.setScaleX(t.getTextScaleX());
		ti.setSpaceBetweenLines(t.getSpaceBetweenLines());
	}

	public void onClickListener(OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public void setOnLongClickListener(OnClickListener onLongClickListener) {
		this.onLongClickListener = onLongClickListener;
	}

	/**
	 * A click (0) or long click (2) inside the drawn text goes to its listener, as on a Button.
	 */
	@Override
	public boolean onEvent(Event event) {
		// Only SINGLE_CLICK and LONG_CLICK pick a listener. Any other event type gets null, so the
		// method returns false and the layer offers the event to its next child.
		OnClickListener listener = event.getEventType() == Event.SINGLE_CLICK ? onClickListener : event.getEventType() == Event.LONG_CLICK ? onLongClickListener : null;
		// The cast to UIEvent is reached only for the two click types, and only when a listener is
		// set. The listener runs only when the point is inside the text. Its return value decides
		// whether the event is consumed.
		return listener != null && spriteModel.contains(((UIEvent) event).getPosition()) && listener.onClick();
	}

}
