/*
 * Texture-region drawable that can tint its region with a color matrix. setColorMatrix stores a
 * row-major 4x5 matrix and compiles a shader that computes colorMatrix * color + colorOffset. Both
 * draw overloads set that shader around the region draw and then restore the batch's default
 * shader. Until a matrix with at least 20 entries is set, the region draws untinted.
 */
package com.fenrivo.mmo;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShaderProgram;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;

public class NpcDrawable extends TextureRegionDrawable {
    private float[] colorMatrix;
    private final float[] mm = new float[16];
    private final Matrix4 matrix = new Matrix4();
    /**
     * Owned by this instance and replaced on every setColorMatrix call, unlike a shader shared
     * between instances.
     */
    private ShaderProgram gameShader;

    public NpcDrawable(TextureRegion region) {
        super(region);
    }

    public void setColorMatrix(float[] colorMatrix) {
        this.colorMatrix = colorMatrix;
        // The previous program is disposed before a new one is compiled, so each call creates GL
        // resources and must run where a GL context is current.
        if (gameShader != null) gameShader.dispose();
        gameShader = new ShaderProgram("attribute vec4 a_position;\nattribute vec4 a_color;\nattribute vec2 a_texCoord0;\n\nuniform mat4 u_projTrans;\n\nvarying vec4 v_color;\nvarying vec2 v_texCoords;\n\nvoid main() {\n    v_color = a_color;\n    v_texCoords = a_texCoord0;\n    gl_Position = u_projTrans * a_position;\n}",
                "#ifdef GL_ES\n    precision mediump float;\n#endif\n\nvarying vec4 v_color;\nvarying vec2 v_texCoords;\nuniform sampler2D u_texture;\nuniform mat4 colorMatrix;\nuniform vec4 colorOffset;\n\nvoid main() {\n  vec4 c = v_color * texture2D(u_texture, v_texCoords);\n  gl_FragColor = (colorMatrix * c) + colorOffset;\n}");
    }

    @Override
    public void draw(Batch batch, float x, float y, float width, float height) {
        applyShader(colorMatrix, batch);
        batch.draw(getRegion(), x, y, width, height);
        // Resetting to null returns the batch to its default shader, so later draws are not
        // tinted.
        if (batch.getShader() != null) batch.setShader(null);
    }

    @Override
    public void draw(Batch batch, float x, float y, float originX, float originY, float width, float height, float scaleX, float scaleY, float rotation) {
        applyShader(colorMatrix, batch);
        batch.draw(getRegion(), x, y, originX, originY, width, height, scaleX, scaleY, rotation);
        if (batch.getShader() != null) batch.setShader(null);
    }

    private void applyShader(float[] fm, Batch batch) {
        // Matrices shorter than 20 entries are ignored and the region draws with the batch's
        // current shader.
        if (fm != null && fm.length > 19) {
            // The 4x4 factor part is transposed into Matrix4's column order: mm[0..3] = fm[0],
            // fm[5], fm[10], fm[15], the red factor of each output channel.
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
            // The fifth entry of each row becomes the per-channel offset added after the matrix.
            gameShader.setUniformf("colorOffset", fm[4], fm[9], fm[14], fm[19]);
        }
    }
}
