/*
 * Draws a unit as layered atlas regions, one per non-null pack of the texture info, each tinted by
 * a color-matrix shader built from that pack's 20-float color transform. The first region drawn
 * fixes a scale ratio that fits it to roughly twice the given bounds, and later layers reuse that
 * ratio with their own offsets so they stay aligned. One shader program is compiled lazily and
 * shared by all instances, and the batch shader is reset to the default after each pack.
 */
package com.fenrivo.mmo;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Array;
import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.screens.FastTextureAtlas;

import java.util.ArrayList;

public class RegisterUnitDrawable implements Drawable {

    private final TextureInfo textureInfo;
    /**
     * Scratch buffer refilled on every applyShader call, so tinting allocates nothing per frame.
     */
    private final float[] mm = new float[16];
    private final Matrix4 matrix = new Matrix4();
    private final ShaderProgram gameShader;
    /**
     * Compiled by the first constructor call and reused by every later instance, so construction
     * needs a current GL context.
     */
    private static ShaderProgram sharedShader;

    private float minWidth;
    private float minHeight;

    public RegisterUnitDrawable(TextureInfo textureInfo) {
        this.textureInfo = textureInfo;

        if (sharedShader == null) {
            sharedShader = new ShaderProgram(
                "attribute vec4 a_position;\n"
                        + "attribute vec4 a_color;\n"
                        + "attribute vec2 a_texCoord0;\n"
                        + "\n"
                        + "uniform mat4 u_projTrans;\n"
                        + "\n"
                        + "varying vec4 v_color;\n"
                        + "varying vec2 v_texCoords;\n"
                        + "\n"
                        + "void main() {\n"
                        + "    v_color = a_color;\n"
                        + "    v_texCoords = a_texCoord0;\n"
                        + "    gl_Position = u_projTrans * a_position;\n"
                        + "}",
                "#ifdef GL_ES\n"
                        + "    precision mediump float;\n"
                        + "#endif\n"
                        + "\n"
                        + "varying vec4 v_color;\n"
                        + "varying vec2 v_texCoords;\n"
                        + "uniform sampler2D u_texture;\n"
                        + "uniform mat4 colorMatrix;\n"
                        + "uniform vec4 colorOffset;\n"
                        + "\n"
                        + "void main() {\n"
                        + "  vec4 c = v_color * texture2D(u_texture, v_texCoords);\n"
                        + "  gl_FragColor = (colorMatrix * c) + colorOffset;\n"
                        + "}");
        }
        gameShader = sharedShader;
    }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {
        ArrayList<Pack> packList = textureInfo.getPacks();
        float ratio = 1.0f;
        int i = 0;
        // i counts regions actually drawn, not packs, so a null pack or one without textures never
        // claims the first slot that sets the ratio.
        for (Pack pack : packList) {
            if (pack == null) {
                continue;
            }
            applyShader(pack.getColorMatrix(), batch);
            @SuppressWarnings("unchecked") Array<FastTextureAtlas.FastAtlasRegion> textures = (Array<FastTextureAtlas.FastAtlasRegion>) pack.getPrivateData();
            if (textures != null) {
                FastTextureAtlas.FastAtlasRegion reg = textures.get(textureInfo.getPosition());
                if (i == 0) {
                    float drawWidth = reg.originalWidth;
                    float drawHeight = reg.originalHeight;
                    // Grows by 10% until either side reaches twice the bounds, then shrinks by 10%
                    // until both fit. Example: a 100x50 region in 40x40 bounds skips growth and
                    // shrinks to 90x45, 81x40.5, then 72.9x36.45, giving a ratio of 0.729.
                    while (drawHeight < height * 2 && drawWidth < width * 2) {
                        drawWidth *= 1.1f;
                        drawHeight *= 1.1f;
                    }
                    while (drawWidth > width * 2 || drawHeight > height * 2) {
                        drawWidth *= 0.9f;
                        drawHeight *= 0.9f;
                    }
                    ratio = drawWidth / reg.originalWidth;
                }
                // The anchor sits a third of the width left and half the height below the given
                // point; scaling the region offsets by the same ratio keeps trimmed layers lined
                // up.
                batch.draw(reg, x - width / 3 + reg.offsetX * ratio, y - height / 2 + reg.offsetY * ratio, reg.getRegionWidth() * ratio, reg.getRegionHeight() * ratio);
                i++;
            }
            // Resetting after every pack means a pack with no color matrix draws with the default
            // shader instead of the previous pack's tint.
            if (batch.getShader() != null) {
                batch.setShader(null);
            }
        }
    }

    /**
     * t is read as a row-major 4x5 color transform of at least 20 floats; the first four columns
     * are copied into column-major order for Matrix4, and the fifth column becomes the additive
     * offset.
     */
    private void applyShader(float[] t, Batch batch) {
        if (t != null) {
            mm[0] = t[0];
            mm[1] = t[5];
            mm[2] = t[10];
            mm[3] = t[15];
            mm[4] = t[1];
            mm[5] = t[6];
            mm[6] = t[11];
            mm[7] = t[16];
            mm[8] = t[2];
            mm[9] = t[7];
            mm[10] = t[12];
            mm[11] = t[17];
            mm[12] = t[3];
            mm[13] = t[8];
            mm[14] = t[13];
            mm[15] = t[18];
            matrix.set(mm);
            // The shader is set before its uniforms so the program is bound when they are written,
            // as Batch binds it when called between begin and end.
            batch.setShader(gameShader);
            gameShader.setUniformMatrix("colorMatrix", matrix);
            gameShader.setUniformf("colorOffset", t[4], t[9], t[14], t[19]);
        }
    }

    /**
     * All padding is zero, so scene2d layout adds no insets around the unit.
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
     * Stays zero until a caller sets it; nothing here derives it from the regions.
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
