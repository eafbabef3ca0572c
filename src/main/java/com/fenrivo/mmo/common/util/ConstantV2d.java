/*
 * A V2d whose value cannot change, plus shared preset instances with equal x and y. Every mutating
 * method of V2d is overridden to throw IllegalOperationException, so the presets can be passed
 * around without being altered through those methods. Arithmetic on them must use the static V2d
 * methods, which return new instances. The inherited equals means a preset equals any V2d holding
 * the same coordinates. The x and y fields stay package-visible, so code in this package could
 * still write them directly.
 */
package com.fenrivo.mmo.common.util;

import com.fenrivo.mmo.common.exception.IllegalOperationException;

public final class ConstantV2d extends V2d{



    public static final V2d V32 = new ConstantV2d(32,32);
    public static final V2d V64 = new ConstantV2d(64,64);
    public static final V2d V85 = new ConstantV2d(85,85);
    public static final V2d V128 = new ConstantV2d(128,128);
    public static final V2d V192 = new ConstantV2d(192,192);
    public static final V2d V256 = new ConstantV2d(256,256);

    public static final V2d V0 = new ConstantV2d(0,0);
    public static final V2d V1 = new ConstantV2d(1,1);
    public static final V2d V2 = new ConstantV2d(2,2);
    public static final V2d V48 = new ConstantV2d(48,48);
    public static final V2d V96 = new ConstantV2d(96,96);
    public static final V2d V100 = new ConstantV2d(100,100);

    public static final V2d V4 = new ConstantV2d(4,4);
    public static final V2d V3 = new ConstantV2d(3,3);
    public static final V2d V6 = new ConstantV2d(6,6);
    public static final V2d V8 = new ConstantV2d(8,8);
    public static final V2d V16 = new ConstantV2d(16,16);


    /**
     * The constructor assigns the fields directly because setX and setY are overridden to throw.
     */
    public ConstantV2d(int x, int y) {
        this.x = x;
        this.y = y;
    }


    /**
     * Each override below throws instead of changing the value.
     */
    @Override
    public void setX(int x) {
        throw new IllegalOperationException();
    }

    @Override
    public void setY(int y) {
        throw new IllegalOperationException();
    }

    @Override
    public void add(V2d v) {
        throw new IllegalOperationException();
    }

    @Override
    public void sub(V2d v) {
        throw new IllegalOperationException();
    }

    @Override
    public void add(int x, int y) {
        throw new IllegalOperationException();
    }

    @Override
    public void add(int c) {
        throw new IllegalOperationException();
    }

    @Override
    public void sub(int c) {
        throw new IllegalOperationException();
    }

    @Override
    public void sub(int x, int y) {
        throw new IllegalOperationException();
    }

    @Override
    public void div(int c) {
        throw new IllegalOperationException();
    }

    @Override
    public void mul(double c) {
        throw new IllegalOperationException();
    }

    @Override
    public void mul(int c) {
        throw new IllegalOperationException();
    }

    @Override
    public void mul(V2d v) {
        throw new IllegalOperationException();
    }

    @Override
    public void setXY(int x, int y) {
        throw new IllegalOperationException();
    }

    @Override
    public void setXY(V2d v2d) {
        throw new IllegalOperationException();
    }
}
