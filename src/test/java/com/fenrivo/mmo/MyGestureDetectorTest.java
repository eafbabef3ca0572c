/*
 * Checks that the gesture detector reports a fling at the point where the finger was lifted. It
 * drives the detector with raw touch calls inside a headless libGDX application, which is started
 * once before the tests and exited after them.
 */
package com.fenrivo.mmo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.backends.headless.HeadlessApplication;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

class MyGestureDetectorTest {
    // The long press timer that a touch starts needs an application.
    private static HeadlessApplication app;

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
    void aFlingReportsWhereTheFingerWentUp() {
        List<String> flings = new ArrayList<>();
        MyGestureDetector detector = new MyGestureDetector(new MyGestureDetector.GestureAdapter() {
            @Override
            public boolean fling(float velocityX, float velocityY, int button, float x, float y) {
                return flings.add((int) x + "," + (int) y);
            }
        });
        // The finger moves left from x 200 to 130 over two drags on the same row, so the expected
        // fling position is the touch-up point 130,100 and not where the touch began.
        detector.touchDown(200, 100, 0, 0);
        detector.touchDragged(150, 100, 0);
        detector.touchDragged(130, 100, 0);
        detector.touchUp(130, 100, 0, 0);
        assertEquals(List.of("130,100"), flings);
    }
}
