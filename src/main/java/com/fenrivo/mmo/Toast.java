package com.fenrivo.mmo;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.BitmapFontCache;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.Align;

/**
 * A message drawn centred over a coloured band for a while, fading out during its last half
 * second. Its text wraps at 80% of the screen width, which is read when the toast is first drawn.
 */
public class Toast {
    private static final float FADE_TIME = 0.5f;

    /**
     * Shared by every toast until the app disposes them.
     */
    private static SpriteBatch batch;
    private static Texture blank;

    public enum Length {
        SHORT(2f), LONG(3.5f);

        private final float seconds;

        Length(float seconds) {
            this.seconds = seconds;
        }
    }

    private final String message;
    private final BitmapFont font;
    private final Color backgroundColor;
    private final int positionY;
    private final float duration;
    private GlyphLayout layout;
    private float targetWidth;
    private float elapsed;

    private Toast(String message, Length length, BitmapFont font, int positionY, Color backgroundColor) {
        this.message = message;
        this.font = font;
        this.positionY = positionY;
        this.backgroundColor = backgroundColor;
        this.duration = length.seconds;
    }

    /**
     * Advances the toast by delta seconds and draws it.
     *
     * @return true while the toast is still shown, false once its time is over (then nothing is
     * drawn).
     */
    public boolean render(float delta) {
        elapsed += delta;
        if (elapsed >= duration) {
            return false;
        }
        if (batch == null) {
            batch = new SpriteBatch();
            Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pixmap.setColor(Color.WHITE);
            pixmap.fill();
            blank = new Texture(pixmap);
            pixmap.dispose();
        }
        // Laid out when first drawn, at the screen width of that moment.
        if (layout == null) {
            targetWidth = Gdx.graphics.getWidth() * 0.8f;
            layout = new GlyphLayout(font, message, Color.WHITE, targetWidth, Align.center, true);
        }
        float alpha = Math.min(1f, (duration - elapsed) / FADE_TIME);
        float width = Gdx.graphics.getWidth();
        float padding = font.getLineHeight() / 2;
        // The text's top line starts at positionY + layout.height; the band reaches padding
        // beyond it on each side.
        float textTop = positionY + layout.height;
        batch.getProjectionMatrix().setToOrtho2D(0, 0, width, Gdx.graphics.getHeight());
        batch.begin();
        batch.setColor(backgroundColor.r, backgroundColor.g, backgroundColor.b, backgroundColor.a * alpha);
        batch.draw(blank, (width - layout.width) / 2 - padding, positionY - padding, layout.width + padding * 2, layout.height + padding * 2);
        batch.setColor(Color.WHITE);
        BitmapFontCache cache = font.getCache();
        cache.setText(layout, (width - targetWidth) / 2, textTop);
        cache.draw(batch, alpha);
        batch.end();
        return true;
    }

    /**
     * Frees the batch and texture the toasts share; the next toast drawn makes new ones.
     */
    public static void dispose() {
        if (batch != null) {
            batch.dispose();
            blank.dispose();
            batch = null;
        }
    }

    public String getMessage() {
        return message;
    }

    /**
     * Makes toasts that share a font, a height and a background colour.
     */
    public static class ToastFactory {
        private final BitmapFont font;
        private final int positionY;
        private final Color backgroundColor;

        private ToastFactory(BitmapFont font, int positionY, Color backgroundColor) {
            this.font = font;
            this.positionY = positionY;
            this.backgroundColor = backgroundColor;
        }

        public Toast create(String message, Length length) {
            return new Toast(message, length, font, positionY, backgroundColor);
        }

        public static class Builder {
            private BitmapFont font;
            private int positionY;
            private Color backgroundColor;

            public Builder font(BitmapFont font) {
                this.font = font;
                return this;
            }

            /**
             * Bottom of the text, in pixels from the bottom of the screen.
             */
            public Builder positionY(int positionY) {
                this.positionY = positionY;
                return this;
            }

            public Builder backgroundColor(Color backgroundColor) {
                this.backgroundColor = backgroundColor;
                return this;
            }

            public ToastFactory build() {
                return new ToastFactory(font, positionY, backgroundColor);
            }
        }
    }
}
