package com.fenrivo.mmo;

import com.badlogic.gdx.input.GestureDetector;

/**
 * libGDX's gesture detector, whose fling also reports where the finger left the screen (screen
 * coordinates, y down).
 */
public class MyGestureDetector extends GestureDetector {
    private final GestureAdapter listener;

    public MyGestureDetector(GestureAdapter listener) {
        super(listener);
        this.listener = listener;
    }

    @Override
    public boolean touchUp(float x, float y, int pointer, int button) {
        // Stored first: libGDX reports the fling from inside touchUp.
        listener.upX = x;
        listener.upY = y;
        return super.touchUp(x, y, pointer, button);
    }

    public static class GestureAdapter extends GestureDetector.GestureAdapter {
        private float upX, upY;

        @Override
        public boolean fling(float velocityX, float velocityY, int button) {
            return fling(velocityX, velocityY, button, upX, upY);
        }

        public boolean fling(float velocityX, float velocityY, int button, float x, float y) {
            return false;
        }
    }
}
