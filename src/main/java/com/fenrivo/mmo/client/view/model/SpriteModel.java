/*
 * Holds the drawing state of one sprite, which shows either a texture or a text. That state covers
 * its position, an optional explicit size or scale, the previously shown texture and modifiers
 * that drive animation and movement. A scale set before the texture pack knows its size is kept
 * and applied on the first getRequestedSize call once the size is known. contains uses the same
 * size for hit testing.
 */
package com.fenrivo.mmo.client.view.model;

import com.fenrivo.mmo.client.view.model.modifiers.SpriteModifier;
import com.fenrivo.mmo.client.view.texture.TextAlign;
import com.fenrivo.mmo.client.view.texture.TextInfo;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.util.Calculator;
import com.fenrivo.mmo.common.util.ConstantV2d;
import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

public class SpriteModel {
	

	/**
	 * The field is final and setters copy values into it, so a reference from getPosition stays
	 * valid and reflects later moves.
	 */
	private final V2f position = new V2f();
	private TextureInfo textureInfo;
	private V2d requestedSize;
	private TextInfo textInfo;
	private int textureNumber = 0;
	private boolean containsRelativePositioning = false;
	private boolean shiftable = true;
	
	private SpriteModifier animationModifier = null;
	private SpriteModifier positionModifier = null;
	private double scale = 1;
	
	private TextureInfo prevTextureInfo;
	private float offset;

	public SpriteModel(V2d position) {
		this.position.setXY(position);
	}
	
	/**
	 * A sprite without a position of its own is placed relative to its parent, like the text of
	 * TextLabel's position-less constructor.
	 */
	public SpriteModel(TextureInfo textureInfo) {
		this(textureInfo, ConstantV2d.V0, true);
	}

	public SpriteModel(TextureInfo textureInfo, V2d position) {
		this.textureInfo = textureInfo;
		// At construction there is no earlier texture, so the previous texture is the current one.
		this.prevTextureInfo = textureInfo;
		this.position.setXY(position);
	}
	
	public SpriteModel(final TextInfo textInfo, V2d position) {
		this.textInfo = textInfo;
		this.position.setXY(position);
	}
	
	public SpriteModel(final TextInfo textInfo, V2d position, boolean containsRelativePositioning) {
		this.textInfo = textInfo;
		this.position.setXY(position);
		this.containsRelativePositioning = containsRelativePositioning; 
	}
	
	public SpriteModel(final TextureInfo textureInfo, V2d position, boolean containsRelativePositioning) {
		this(textureInfo, position);
		this.containsRelativePositioning = containsRelativePositioning; 
	}
	
	/**
	 * Maps a grid cell to the centre of its 32-unit square: (2,3) becomes (80,112).
	 */
	public static V2d toSpriteModelPosition(V2d position) {
		V2d pos = V2d.mul(position, 32); 
		pos.add(16);		
		return pos;
	}
	
	/**
	 * The inverse of toSpriteModelPosition: (80,112) minus 16 gives (64,96), and dividing by 32
	 * gives (2,3).
	 */
	public static V2d fromSpriteModelPosition(V2d position) {
		V2d pos = new V2d(position.getX(),  position.getY());		
		pos.sub(16);
		pos.div(32);
		return pos;
	}
	
	public V2f getPosition() {
		return position;
	}

	public void setPosition(V2f position) {
		this.position.setXY(position);
	}
	
	public void setPosition(V2d position) {
		this.position.setXY(position);
	}	
	
	public V2d getSize() {
		// Text sprites and sprites whose pack is missing report a zero size.
		if (textureInfo == null || textureInfo.getPack() == null) {
			return ConstantV2d.V0; 
		}
		return textureInfo.getPack().getSize();
	}
	
	public int getTextureNumber() {
		return textureNumber;
	}

	public void setTextureNumber(int textureNumber) {
		this.textureNumber = textureNumber;
	}

	public boolean isContainsRelativePositioning() {
		return containsRelativePositioning;
	}

	public void setContainsRelativePositioning(boolean containsRelativePositioning) {
		this.containsRelativePositioning = containsRelativePositioning;
	}

	public TextureInfo getTextureInfo() {
		return textureInfo;
	}

	public void setTextureInfo(TextureInfo textureInfo) {
		// The identity check means setting the same texture again keeps the earlier previous
		// texture.
		if (this.textureInfo != textureInfo) {
			prevTextureInfo = this.textureInfo;						
			this.textureInfo = textureInfo;
		}
	}

	public TextInfo getTextInfo() {
		return textInfo;
	}

	public void setTextInfo(TextInfo textInfo) {
		this.textInfo = textInfo;
	}
	
	public void updatePosition(){
		if (positionModifier != null) {
			positionModifier.update();
		}
	}
	
	
	public void updateAnimation() {
		if (animationModifier != null) {
			animationModifier.update();
		}
	}

	/**
	 * The modifier is given this model, so its update calls act on this sprite; updateAnimation
	 * does nothing while no modifier is set.
	 */
	public void setAnimateModifier(SpriteModifier spriteModifier) {
		this.animationModifier = spriteModifier;
		if (spriteModifier != null) {
			spriteModifier.setSpriteModel(this);	
		}
		
	}
	
	public void scale(double scale){
		// With a known pack size the scaled size is stored now, truncated to int: 64 by 48 at
		// scale 1.5 gives 96 by 72. Otherwise the scale is kept for later.
		if(textureInfo.getPack().getSize().getX()> 0){
		int width = (int) ((textureInfo.getPack().getSize().getX()) * scale);
		int height = (int) ((textureInfo.getPack().getSize().getY()) * scale);
		requestedSize = new V2d(width, height);
		}else{
			this.scale = scale;
		}
	}

	public V2d getRequestedSize() {
		// The deferred scale is applied once the pack size is known, then reset to 1 so it is
		// applied only once.
		if(scale != 1 && textureInfo!=null && textureInfo.getPack() != null && textureInfo.getPack().getSize().getX() > 0){
			scale(scale);
			scale = 1;
		}
		// An explicit size, set directly or by scaling, takes precedence over the pack's own size.
		if(requestedSize != null){
			return requestedSize;
		}else
			return getSize();
	}

	public void setRequestedSize(V2d requestedSize) {
		this.requestedSize = requestedSize;
	}

	public SpriteModifier getAnimationModifier() {
		return animationModifier;
	}

	public Object getPositionModifier() {
		return positionModifier;
	}
	
	public void setPositionModifier(SpriteModifier spriteModifier) {
		this.positionModifier = spriteModifier;
		if (spriteModifier != null) {
			spriteModifier.setSpriteModel(this);	
		}		
	}

	public boolean isShiftable() {
		return shiftable;
	}

	public void setShiftable(boolean shiftable) {
		this.shiftable = shiftable;
	}

	public TextureInfo getPrevTextureInfo() {
		return prevTextureInfo;
	}

	/**
	 * Hit test in the sprite's own coordinates. A texture is drawn centred on the position; a
	 * text starts at it by its alignment and runs down from it unless vertically centred. A text
	 * not drawn yet has no size, so it contains nothing.
	 */
	public boolean contains(V2d point) {
		V2d size = getRequestedSize();
		float x = position.getX();
		float y = position.getY();
		if (textureInfo == null && textInfo != null) {
			// Text is shifted to a centre point before testing: LEFT text at (100,50) sized 40 by
			// 20 and not vertically centred is tested around (120,40).
			if (textInfo.getAlign() == TextAlign.LEFT) {
				x += size.getX() / 2f;
			} else if (textInfo.getAlign() == TextAlign.RIGHT) {
				x -= size.getX() / 2f;
			}
			if (!textInfo.isVCentered()) {
				y -= size.getY() / 2f;
			}
		}
		return Calculator.contains(new V2f(x, y), size, point);
	}

	/**
	 * Vertical offset of the drawn frame inside its region, set while the entity is drawn.
	 */
	public void setOffset(float offset) {
		this.offset = offset;
	}

}
