/*
 * Eight compass directions plus O, the zero vector. getDirection rounds the angle between two
 * points to a multiple of 45 degrees, and getVector returns the unit step for each value.
 */
package com.fenrivo.mmo.common;

import com.fenrivo.mmo.common.util.Calculator;
import com.fenrivo.mmo.common.util.V2d;

public enum Direction {
    N(0, "n"), NE(1, "ne"), E(2, "e"), SE(3, "se"), S(4, "s"), SW(5, "sw"), W(6, "w"), NW(7, "nw"), O(8, "o");
    private static final Direction[] directions = Direction.values();
    private static final V2d[] vectors = new V2d[]{new V2d(0, 1), new V2d(1, 1), new V2d(1, 0), new V2d(1, -1), new V2d(0, -1), new V2d(-1, -1), new V2d(-1, 0), new V2d(-1, 1), new V2d(0, 0)};
    private final int directionId;
    private final String directionName;

    Direction(int directionId, String name) {
        this.directionId = directionId;
        this.directionName = name;
    }

    public static Direction getDirection(V2d position, V2d nextStep) {
        // For example, 100 degrees / 45 = 2.22, which rounds to 2 and gives E. 350 degrees rounds
        // to 8, which wraps to N.
        int angleStep = (int) Math.round(Calculator.calcAngle(position, nextStep) / 45.0);
        return directions[angleStep == 8 ? 0 : angleStep];
    }

    public int getDirectionId() {
        return directionId;
    }

    public String getDirectionName() {
        return directionName;
    }

    public V2d getVector() {
        // This returns the shared array element itself, so a caller that changes the vector
        // changes it for every later caller.
        return vectors[ordinal()];
    }
}
