/*
 * Draws a unit as a stack of texture layers through the scene2d Drawable interface. For each
 * non-null pack in the TextureInfo, draw applies the shared color-matrix shader when the pack has
 * a color matrix, picks the atlas region at the info's position, draws it, and then resets the
 * batch shader. When GS.isFT() is false, the first layer sets a fit-to-bounds scale that later
 * layers reuse with their own offsets. When it is true, every layer is stretched to the bounds and
 * the optional label is drawn.
 */
package com.fenrivo.mmo;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Array;
import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.common.GS;
import com.fenrivo.mmo.screens.FastTextureAtlas;

import java.util.ArrayList;

public class UnitDrawable implements Drawable {
	private final TextureInfo textureInfo;

	private float minWidth;
	private float minHeight;

	/**
	 * Scratch buffers that applyShader refills for each layer, so drawing allocates no new
	 * matrices.
	 */
	private final float[] matrixVal = new float[16];

	private final Matrix4 tempMatrix = new Matrix4();

	/**
	 * Static, so every instance draws with one compiled program, created by the first constructor
	 * call.
	 */
	private static ShaderProgram gameShader;
	private BitmapFont labelFont;
	private String label;

	public UnitDrawable(TextureInfo textureInfo) {
		this.textureInfo = textureInfo;

		// All instances share one shader, compiled by the first instance. The fragment stage multiplies the vertex-tinted
		// texel by colorMatrix and then adds colorOffset.
		if (gameShader == null) gameShader = new ShaderProgram("attribute vec4 a_position;\n"
				+ "attribute vec4 a_color;\n"
				+ "attribute vec2 a_texCoord0;\n\n"
				+ "uniform mat4 u_projTrans;\n\n"
				+ "varying vec4 v_color;\n"
				+ "varying vec2 v_texCoords;\n\n"
				+ "void main() {\n"
				+ "    v_color = a_color;\n"
				+ "    v_texCoords = a_texCoord0;\n"
				+ "    gl_Position = u_projTrans * a_position;\n"
				+ "}", "#ifdef GL_ES\n"
				+ "    precision mediump float;\n"
				+ "#endif\n\n"
				+ "varying vec4 v_color;\n"
				+ "varying vec2 v_texCoords;\n"
				+ "uniform sampler2D u_texture;\n"
				+ "uniform mat4 colorMatrix;\n"
				+ "uniform vec4 colorOffset;\n\n"
				+ "void main() {\n"
				+ "  vec4 c = v_color * texture2D(u_texture, v_texCoords);\n"
				+ "  gl_FragColor = (colorMatrix * c) + colorOffset;\n"
				+ "}");
	}

	/**
	 * The label is drawn only on the GS.isFT() path, and a null font keeps it from being drawn.
	 */
	public void setLabel(BitmapFont bitmapFont, String label) {
		this.labelFont = bitmapFont;
		this.label = label;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void draw(Batch batch, float x, float y, float width, float height) {
		ArrayList<Pack> packs = textureInfo.getPacks();
		int i = 0;
		float k = 1f;
		for(Pack pack : packs) {
			if (pack == null) continue;
			applyShader(pack.getColorMatrix(), batch);

			Array<FastTextureAtlas.FastAtlasRegion> atlasRegion = (Array<FastTextureAtlas.FastAtlasRegion>) pack.getPrivateData();
			FastTextureAtlas.FastAtlasRegion reg = atlasRegion.get(textureInfo.getPosition());

			if (!GS.isFT()) {
				if (i == 0) {
					// scale the first layer to fit the bounds, keeping its aspect ratio
					float h = reg.originalWidth;
					float v = reg.originalHeight;
					// Grows by 10% while both sides are under the bounds, then shrinks by 10%
					// until both fit. Example: a 100x50 region in 200x200 grows over eight steps
					// to about 214x107, then one shrink gives about 193x96, so k is about 1.93.
					while (v < height && h < width) {
						h *= 1.1;
						v *= 1.1;
					}
					while (h > width || v > height) {
						h *= 0.9;
						v *= 0.9;
					}
					k = h / reg.originalWidth;
				}
				// Offsets are scaled by the same k, so trimmed regions of later layers stay
				// aligned with the first layer.
				batch.draw(reg, x + reg.offsetX * k, y + reg.offsetY * k, reg.getRegionWidth() * k, reg.getRegionHeight() * k);
				i++;
			} else {
				batch.draw(reg, x, y, width, height);

				if (labelFont != null) {
					labelFont.draw(batch, label, x, y + height / 2f);
				}
			}

			// Reset after each layer, so a later pack without a color matrix draws with the
			// batch's default shader rather than with the previous pack's colors.
			if (batch.getShader() != null) {
				batch.setShader(null);
			}
		}
	}

	/**
	 * packColorMatrix holds 20 values as four rows of five: four color coefficients and then an
	 * offset. Matrix4.set takes column-major values, so each row's first four entries go down a
	 * column. colorMatrix * c then gives red = p[0]*r + p[1]*g + p[2]*b + p[3]*a, and the fifth
	 * entries feed colorOffset. A null matrix leaves the shader unchanged.
	 */
	private void applyShader(float[] packColorMatrix, Batch batch) {
		if (packColorMatrix != null) {

			matrixVal[0] = packColorMatrix[0];
			matrixVal[1] = packColorMatrix[5];
			matrixVal[2] = packColorMatrix[10];
			matrixVal[3] = packColorMatrix[15];

			matrixVal[4] = packColorMatrix[1];
			matrixVal[5] = packColorMatrix[6];
			matrixVal[6] = packColorMatrix[11];
			matrixVal[7] = packColorMatrix[16];

			matrixVal[8] = packColorMatrix[2];
			matrixVal[9] = packColorMatrix[7];
			matrixVal[10] = packColorMatrix[12];
			matrixVal[11] = packColorMatrix[17];

			matrixVal[12] = packColorMatrix[3];
			matrixVal[13] = packColorMatrix[8];
			matrixVal[14] = packColorMatrix[13];
			matrixVal[15] = packColorMatrix[18];

			tempMatrix.set(matrixVal);
			batch.setShader(gameShader);
			gameShader.setUniformMatrix("colorMatrix", tempMatrix);
			gameShader.setUniformf("colorOffset", packColorMatrix[4], packColorMatrix[9], packColorMatrix[14], packColorMatrix[19]);
		}

	}

	/**
	 * All four paddings are zero, and their setters ignore the argument.
	 */
	@Override
	public float getLeftWidth() {
		return 0;
	}

	@Override
	public void setLeftWidth(float leftWidth) {
	}

	@Override
	public float getRightWidth() {
		return 0;
	}

	@Override
	public void setRightWidth(float rightWidth) {
	}

	@Override
	public float getTopHeight() {
		return 0;
	}

	@Override
	public void setTopHeight(float topHeight) {
	}

	@Override
	public float getBottomHeight() {
		return 0;
	}

	@Override
	public void setBottomHeight(float bottomHeight) {
	}

	/**
	 * Only stored for layout callers; draw sizes itself from the width and height it is given.
	 */
	@Override
	public float getMinWidth() {
		return minWidth;
	}

	@Override
	public void setMinWidth(float minWidth) {
		this.minWidth = minWidth;
	}

	@Override
	public float getMinHeight() {
		return minHeight;
	}

	@Override
	public void setMinHeight(float minHeight) {
		this.minHeight = minHeight;
	}
}
