/*
 * Holds the parameters for drawing a block of text. The text, color and font size are fixed at
 * construction. The font, alignment, background and border colors, vertical centering, line
 * spacing, horizontal scale and shadow can be changed afterwards. The size starts at zero and is
 * filled in through setSize, and privateData carries any object a caller attaches. Every
 * constructor chains to the eight-argument form.
 */
package com.fenrivo.mmo.client.view.texture;

import com.fenrivo.mmo.common.util.V2d;
import com.fenrivo.mmo.common.util.V2f;

public class TextInfo {

	private final String text;
	/**
	 * This is final and mutated in place, and getSize hands out this same instance, so callers see
	 * and can alter later changes.
	 */
	private final V2d size = new V2d();
	private final int color;
	private final int fontSize;
	private String font;
	private Object privateData;
	private boolean vCentered;
	private int backgroundColor;
	private int borderColor;
	private TextAlign align;
	/**
	 * It defaults to zero extra spacing, and scaleX defaults to 1.
	 */
	private float spaceBetweenLines = 0;
	private float scaleX = 1;
	/**
	 * It stays null until setShadow stores the given vector reference.
	 */
	private V2f shadow;


	public TextInfo(String text, int fontSize, int color) {
		// The shorter forms default the font to null, the alignment to LEFT, the background and
		// border to 0, and vertical centering to off.
		this(text, fontSize, color, null, TextAlign.LEFT, 0, false, 0);
	}

	public TextInfo(String text, int fontSize, int color, String font) {
		this(text, fontSize, color, font, TextAlign.LEFT, 0, false, 0);
	}

	public TextInfo(String text, int fontSize, int color, String font,
			TextAlign align) {
		this(text, fontSize, color, font, align, 0, false, 0);
	}

	public TextInfo(String text, int fontSize, int color, TextAlign align) {
		this(text, fontSize, color, null, align, 0, false, 0);
	}

	public TextInfo(String text, int fontSize, int color, String font,
			TextAlign align, int backgroundColor) {
		this(text, fontSize, color, font, align, backgroundColor, false, 0);
	}

	public TextInfo(String text, int fontSize, int color, String font,
			TextAlign align, int backgroundColor, boolean vCentered) {
		this(text, fontSize, color, font, align, backgroundColor, vCentered, 0);
	}

	public TextInfo(String text, int fontSize, int color, String font,
			TextAlign align, int backgroundColor, boolean vCentered, int borderColor) {
		this.text = text;
		this.fontSize = fontSize;
		this.color = color;
		this.font = font;
		this.align = align;
		this.backgroundColor = backgroundColor;
		this.borderColor = borderColor;
		this.vCentered = vCentered;
	}

	public String getText() {
		return text;
	}

	public String getFont() {
		return font;
	}

	public void setFont(String font) {
		this.font = font;
	}

	public Object getPrivateData() {
		return privateData;
	}

	public void setPrivateData(Object privateData) {
		this.privateData = privateData;
	}

	public V2d getSize() {
		return size;
	}

	public int getColor() {
		return color;
	}

	/**
	 * getWidth and getHeight read these values back from the shared size vector.
	 */
	public void setSize(int bw, int bh) {
		size.setXY(bw, bh);
	}

	public int getFontSize() {
		return fontSize;
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public boolean isVCentered() {
		return vCentered;
	}

	public void setVCentered(boolean vCentered) {
		this.vCentered = vCentered;
	}

	public int getWidth() {
		return size.getX();
	}

	public int getHeight() {
		return size.getY();
	}

	public int getBorderColor() {
		return borderColor;
	}

	public void setBorderColor(int borderColor) {
		this.borderColor = borderColor;
	}

	public TextAlign getAlign() {
		return align;
	}

	public void setAlign(TextAlign align) {
		this.align = align;
	}
	
	public float getSpaceBetweenLines() {
		return spaceBetweenLines;
	}

	public void setSpaceBetweenLines(float spaceBetweenLines) {
		this.spaceBetweenLines = spaceBetweenLines;
	}
	
	/**
	 * This reads the value that setScaleX stores, despite the differing names.
	 */
	public float getTextScaleX(){
		return scaleX;
	}
	
	public void setScaleX(float f){
		scaleX = f;
	}

	public void setShadow(V2f shadow) {
		this.shadow = shadow;
	}
	
	public V2f getShadow(){
		return shadow;
	}
	
}
