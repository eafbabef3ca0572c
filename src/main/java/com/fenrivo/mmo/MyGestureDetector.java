package com.fenrivo.mmo;

import com.badlogic.gdx.InputAdapter;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.TimeUtils;
import com.badlogic.gdx.utils.Timer;

/**
 * Turns touches of the first two pointers into gestures: a tap when the first pointer goes up
 * near where it went down, a long press when it stays there, a pan while it moves, a fling when it
 * goes up while still moving, and a zoom while both pointers are down. Positions are screen
 * coordinates (y down). Touches of further pointers are ignored.
 */
public class MyGestureDetector extends InputAdapter {
    /**
     * Half the side of the square, in pixels, that a finger may wander in and still tap.
     */
    private static final float TAP_SQUARE = 20;
    /**
     * A tap that follows the previous one within this time, in the same square, counts up.
     */
    private static final long TAP_COUNT_INTERVAL = 400 * 1000000L;
    private static final float LONG_PRESS_SECONDS = 1.1f;
    /**
     * The finger must go up within this time after its last move for a fling.
     */
    private static final long MAX_FLING_DELAY = 150 * 1000000L;

    private final GestureListener listener;
    private final Vector2 first = new Vector2();
    private final Vector2 second = new Vector2();
    private boolean firstDown;
    private boolean inTapSquare;
    private boolean pinching;
    private boolean pinched;
    private boolean longPressFired;
    private int button;
    private float tapX, tapY;
    private float lastX, lastY;
    private long lastTime;
    private float velocityX, velocityY;
    private float initialDistance;
    private int tapCount;
    private float lastTapX, lastTapY;
    private long lastTapTime;
    private Timer.Task longPressTask;

    public MyGestureDetector(GestureListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean touchDown(int x, int y, int pointer, int button) {
        if (pointer > 1) {
            return false;
        }
        if (pointer == 0) {
            firstDown = true;
            first.set(x, y);
            this.button = button;
            tapX = lastX = x;
            tapY = lastY = y;
            lastTime = TimeUtils.nanoTime();
            velocityX = velocityY = 0;
            inTapSquare = true;
            pinched = false;
            longPressFired = false;
            if (longPressTask == null) {
                longPressTask = new Timer.Task() {
                    @Override
                    public void run() {
                        // It may run just after the finger went up, as it is posted to the render thread.
                        if (firstDown && inTapSquare) {
                            longPressFired = listener.longPress(tapX, tapY);
                        }
                    }
                };
            }
            longPressTask.cancel();
            Timer.schedule(longPressTask, LONG_PRESS_SECONDS);
        } else if (firstDown) {
            second.set(x, y);
            initialDistance = first.dst(second);
            pinching = pinched = true;
            inTapSquare = false;
            longPressTask.cancel();
        }
        return listener.touchDown(x, y, pointer, button);
    }

    @Override
    public boolean touchDragged(int x, int y, int pointer) {
        if (pointer > 1 || longPressFired) {
            return false;
        }
        if (pinching) {
            (pointer == 0 ? first : second).set(x, y);
            return listener.zoom(initialDistance, first.dst(second));
        }
        if (pointer != 0 || !firstDown) {
            return false;
        }
        long now = TimeUtils.nanoTime();
        float deltaX = x - lastX;
        float deltaY = y - lastY;
        if (now > lastTime) {
            velocityX = deltaX / ((now - lastTime) / 1000000000f);
            velocityY = deltaY / ((now - lastTime) / 1000000000f);
        }
        lastX = x;
        lastY = y;
        lastTime = now;
        if (inTapSquare && (Math.abs(x - tapX) > TAP_SQUARE || Math.abs(y - tapY) > TAP_SQUARE)) {
            inTapSquare = false;
            longPressTask.cancel();
        }
        if (!inTapSquare) {
            return listener.pan(x, y, deltaX, deltaY);
        }
        return false;
    }

    @Override
    public boolean touchUp(int x, int y, int pointer, int button) {
        if (pointer > 1) {
            return false;
        }
        if (pinching) {
            // Lifting either finger ends the zoom; the other one may go on panning.
            pinching = false;
            if (pointer == 1) {
                lastX = first.x;
                lastY = first.y;
                lastTime = TimeUtils.nanoTime();
                return false;
            }
        }
        if (pointer != 0 || !firstDown) {
            return false;
        }
        firstDown = false;
        longPressTask.cancel();
        if (longPressFired) {
            return false;
        }
        long now = TimeUtils.nanoTime();
        if (inTapSquare) {
            if (now - lastTapTime < TAP_COUNT_INTERVAL && Math.abs(x - lastTapX) <= TAP_SQUARE && Math.abs(y - lastTapY) <= TAP_SQUARE) {
                tapCount++;
            } else {
                tapCount = 1;
            }
            lastTapTime = now;
            lastTapX = x;
            lastTapY = y;
            return listener.tap(x, y, tapCount, button);
        }
        if (!pinched && now - lastTime < MAX_FLING_DELAY) {
            return listener.fling(velocityX, velocityY, button, x, y);
        }
        return false;
    }

    /**
     * Gestures as this detector reports them. A method returns true when it has used the gesture.
     */
    public interface GestureListener {
        boolean touchDown(float x, float y, int pointer, int button);

        boolean tap(float x, float y, int count, int button);

        boolean longPress(float x, float y);

        /**
         * @param velocityX pixels per second along x during the last move
         * @param velocityY pixels per second along y during the last move
         * @param x         where the finger went up
         * @param y         where the finger went up
         */
        boolean fling(float velocityX, float velocityY, int button, float x, float y);

        boolean pan(float x, float y, float deltaX, float deltaY);

        /**
         * @param initialDistance distance between the two fingers when the second went down
         * @param distance        distance between them now
         */
        boolean zoom(float initialDistance, float distance);
    }

    /**
     * A listener that uses no gesture; subclasses override the ones they want.
     */
    public static class GestureAdapter implements GestureListener {
        @Override
        public boolean touchDown(float x, float y, int pointer, int button) {
            return false;
        }

        @Override
        public boolean tap(float x, float y, int count, int button) {
            return false;
        }

        @Override
        public boolean longPress(float x, float y) {
            return false;
        }

        @Override
        public boolean fling(float velocityX, float velocityY, int button, float x, float y) {
            return false;
        }

        @Override
        public boolean pan(float x, float y, float deltaX, float deltaY) {
            return false;
        }

        @Override
        public boolean zoom(float initialDistance, float distance) {
            return false;
        }
    }
}
