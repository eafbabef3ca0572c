package com.fenrivo.mmo;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MyGestureDetectorTest {
    // The long press timer posts to the application's loop.
    private static HeadlessApplication app;

    private final List<String> gestures = Collections.synchronizedList(new ArrayList<>());
    private final MyGestureDetector detector = new MyGestureDetector(new MyGestureDetector.GestureAdapter() {
        @Override
        public boolean tap(float x, float y, int count, int button) {
            return gestures.add("tap " + count);
        }

        @Override
        public boolean longPress(float x, float y) {
            return gestures.add("long press");
        }

        @Override
        public boolean fling(float velocityX, float velocityY, int button, float x, float y) {
            return gestures.add("fling " + (velocityX > 0 ? "right" : "left") + " at " + (int) x + "," + (int) y);
        }

        @Override
        public boolean pan(float x, float y, float deltaX, float deltaY) {
            return gestures.add("pan " + (int) deltaX);
        }

        @Override
        public boolean zoom(float initialDistance, float distance) {
            return gestures.add("zoom " + (int) initialDistance + "->" + (int) distance);
        }
    });

    @BeforeAll
    static void startApp() {
        app = new HeadlessApplication(new ApplicationAdapter() {
        });
    }

    @AfterAll
    static void stopApp() {
        app.exit();
    }

    @Test
    void touchesThatStayInPlaceTapAndCountRepeatedTaps() {
        detector.touchDown(100, 100, 0, 0);
        detector.touchDragged(110, 95, 0);
        detector.touchUp(110, 95, 0, 0);
        detector.touchDown(105, 100, 0, 0);
        detector.touchUp(105, 100, 0, 0);
        assertEquals(List.of("tap 1", "tap 2"), gestures);
    }

    @Test
    void aHeldTouchIsALongPressAndNoTap() throws InterruptedException {
        detector.touchDown(100, 100, 0, 0);
        Thread.sleep(1500);
        detector.touchUp(100, 100, 0, 0);
        assertEquals(List.of("long press"), gestures);
    }

    @Test
    void aMovingTouchPansAndFlingsOnlyIfStillMovingWhenLifted() throws InterruptedException {
        detector.touchDown(100, 100, 0, 0);
        detector.touchDragged(150, 100, 0);
        detector.touchDragged(130, 100, 0);
        detector.touchUp(130, 100, 0, 0);
        detector.touchDown(100, 100, 0, 0);
        detector.touchDragged(150, 100, 0);
        Thread.sleep(300);
        detector.touchUp(150, 100, 0, 0);
        assertEquals(List.of("pan 50", "pan -20", "fling left at 130,100", "pan 50"), gestures);
    }

    @Test
    void twoFingersZoomAndEndWithoutTapOrFling() {
        detector.touchDown(100, 100, 0, 0);
        detector.touchDown(200, 100, 1, 0);
        detector.touchDragged(300, 100, 1);
        detector.touchUp(300, 100, 1, 0);
        detector.touchUp(100, 100, 0, 0);
        assertEquals(List.of("zoom 100->200"), gestures);
    }
}
