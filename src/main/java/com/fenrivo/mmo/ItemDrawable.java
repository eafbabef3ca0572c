/*
 * Draws an item icon as a stack of atlas regions, one for each pack of its TextureInfo. Each pack
 * that carries a color matrix is tinted through a shared color-matrix shader. All padding getters
 * return zero and their setters ignore the value; only the minimum width and height are stored.
 */
package com.fenrivo.mmo;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Array;
import com.fenrivo.mmo.client.CommonPack;
import com.fenrivo.mmo.client.view.texture.Pack;
import com.fenrivo.mmo.client.view.texture.TextureInfo;
import com.fenrivo.mmo.screens.FastTextureAtlas;

import java.util.ArrayList;

public class ItemDrawable implements Drawable {
    private final TextureInfo textureInfo;

    private float minWidth;
    private float minHeight;
    private final float[] mm = new float[16];
    private final Matrix4 matrix = new Matrix4();
    private final ShaderProgram gameShader;
    /**
     * Created by the first constructor call and then shared by every instance, so the first
     * ItemDrawable must be built where a GL context is current.
     */
    private static ShaderProgram sharedShader;
    private final TextureInfo border;

    public ItemDrawable(TextureInfo textureInfo) {
        this.textureInfo = textureInfo;
        if (sharedShader == null) sharedShader = new ShaderProgram("attribute vec4 a_position;\nattribute vec4 a_color;\nattribute vec2 a_texCoord0;\n\nuniform mat4 u_projTrans;\n\nvarying vec4 v_color;\nvarying vec2 v_texCoords;\n\nvoid main() {\n    v_color = a_color;\n    v_texCoords = a_texCoord0;\n    gl_Position = u_projTrans * a_position;\n}",
                "#ifdef GL_ES\n    precision mediump float;\n#endif\n\nvarying vec4 v_color;\nvarying vec2 v_texCoords;\nuniform sampler2D u_texture;\nuniform mat4 colorMatrix;\nuniform vec4 colorOffset;\n\nvoid main() {\n  vec4 c = v_color * texture2D(u_texture, v_texCoords);\n  gl_FragColor = (colorMatrix * c) + colorOffset;\n}");
        gameShader = sharedShader;
        border = new TextureInfo(CommonPack.ITEM_FRAME);
    }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {
        // Packs are drawn in list order, so each later pack is drawn over the earlier ones.
        ArrayList<Pack> packs = textureInfo.getPacks();
        for (Pack pack : packs) {
            applyShader(pack.getColorMatrix(), batch);
            // Each pack's private data is taken to be an array of atlas regions, and the
            // TextureInfo position picks which region to draw.
            Array<FastTextureAtlas.FastAtlasRegion> atlasRegion = (Array<FastTextureAtlas.FastAtlasRegion>) pack.getPrivateData();
            FastTextureAtlas.FastAtlasRegion reg = atlasRegion.get(textureInfo.getPosition());
            // The region is drawn at its own pixel size, shifted by its atlas offsets; the width
            // and height arguments do not scale it.
            batch.draw(reg, x + reg.offsetX, y + reg.offsetY, reg.getRegionWidth(), reg.getRegionHeight());
            // Switching back to the batch's default shader after each pack stops a tint from
            // carrying over to a pack that has no color matrix.
            if (batch.getShader() != null) batch.setShader(null);
        }
    }

    /**
     * fm is a row-major 4x5 color matrix with 20 entries: each row holds the R, G, B and A
     * factors, then an offset. The 4x4 factor part is copied column by column into mm, the order
     * Matrix4.set expects. For example, column 0 (mm[0..3]) takes fm[0], fm[5], fm[10], fm[15],
     * the red factors of each output channel.
     */
    private void applyShader(float[] fm, Batch batch) {
        // With no matrix, the batch keeps whatever shader it already has, so the pack draws
        // untinted.
        if (fm != null) {
            mm[0] = fm[0];
            mm[1] = fm[5];
            mm[2] = fm[10];
            mm[3] = fm[15];
            mm[4] = fm[1];
            mm[5] = fm[6];
            mm[6] = fm[11];
            mm[7] = fm[16];
            mm[8] = fm[2];
            mm[9] = fm[7];
            mm[10] = fm[12];
            mm[11] = fm[17];
            mm[12] = fm[3];
            mm[13] = fm[8];
            mm[14] = fm[13];
            mm[15] = fm[18];

            matrix.set(mm);
            batch.setShader(gameShader);
            gameShader.setUniformMatrix("colorMatrix", matrix);
            // The fifth entry of each row becomes the additive offset that the fragment shader
            // adds after the matrix multiply.
            gameShader.setUniformf("colorOffset", fm[4], fm[9], fm[14], fm[19]);
        }
    }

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
