/*
 * Tests V2d's text form and fallback parsing, and Calculator's geometry: point-in-box checks for
 * centred and corner-anchored boxes, the angle between points, and box overlap.
 */
package com.fenrivo.mmo.common.util;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class V2dCalculatorTest {

    @Test
    void v2dTextRoundTripsAndBadTextGivesZero() {
        V2d v = new V2d(-3, 40);
        // The text form joins x and y with a dot, so -3 and 40 give "-3.40".
        assertEquals("-3.40", v.toString());
        assertEquals(v, V2d.fromString(v.toString()));
        assertEquals(v, new V2d(v.toString()));
        // Three dot-separated parts cannot be read as x and y, so parsing falls back to the zero
        // vector.
        assertEquals(new V2d(0, 0), V2d.fromString("1.2.3"));
    }

    @Test
    void centredBoxHasExclusiveEdges() {
        V2d centre = new V2d(10, 10);
        V2d size = new V2d(5, 5);
        // The edges lie two units from the centre, at 8 and 12. (9,11) is strictly inside.
        assertTrue(Calculator.contains(centre, size, new V2d(9, 11)));
        // x 8 and then y 12 lie on an edge and count as outside.
        assertFalse(Calculator.contains(centre, size, new V2d(8, 10)));
        assertFalse(Calculator.contains(centre, size, new V2d(10, 12)));
    }

    @Test
    void cornerBoxIncludesLowerEdgesOnly() {
        V2d corner = new V2d(0, 0);
        V2d size = new V2d(4, 4);
        // The corner itself, (0,0), counts as inside.
        assertTrue(Calculator.containsFromCorner(corner, size, new V2d(0, 0)));
        // Corner plus size (4) is outside on either axis.
        assertFalse(Calculator.containsFromCorner(corner, size, new V2d(4, 3)));
        assertFalse(Calculator.containsFromCorner(corner, size, new V2d(3, 4)));
    }

    @Test
    void angleIsClockwiseFromUp() {
        V2d from = new V2d(5, 5);
        // A point straight along +x gives 90 and one along -x gives 270, so 0 points up and angles
        // grow clockwise.
        assertEquals(90, Calculator.calcAngle(from, new V2d(9, 5)), 1e-9);
        assertEquals(270, Calculator.calcAngle(from, new V2d(1, 5)), 1e-9);
    }

    @Test
    void boxesTouchingAtAnEdgeDoNotIntersect() {
        V2d size = new V2d(2, 2);
        // The second box starts exactly where the first ends, at x 2: a shared edge is not an
        // overlap.
        assertFalse(Calculator.hasIntersection(new V2f(0, 0), size, new V2f(2, 0), size));
        // Offset by 1.5 on both axes, the boxes share a 0.5 by 0.5 area.
        assertTrue(Calculator.hasIntersection(new V2f(0, 0), size, new V2f(1.5f, 1.5f), size));
    }
}
