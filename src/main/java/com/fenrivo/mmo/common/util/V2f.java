/*
 * Mutable float 2D vector that parallels V2d. The static methods return new instances, including
 * the mixed V2d/V2f forms, which keep fractions. toV2d truncates back to integers. V0 is an
 * ordinary mutable instance, so calling an in-place method on it changes the value every user of
 * V0 sees.
 */
package com.fenrivo.mmo.common.util;

public class V2f {


    public static final V2f V0 = new V2f(0f);
    float x = 0;
    float y = 0;

    public V2f() {
    }

    public V2f(float n) {
        this.x = n;
        this.y = n;
    }

    public V2f(float x, float y) {
        this.x = x;
        this.y = y;
    }


    public V2f(V2f src) {
        this.x = src.x;
        this.y = src.y;
    }

    public V2f(V2d src) {
        this.x = src.x;
        this.y = src.y;
    }

    public static V2f add(V2f a, V2f b) {
        return new V2f(a.x + b.x, a.y + b.y);
    }

    public static V2f add(V2f a, float x, float y) {
        return new V2f(a.x + x, a.y + y);
    }


    public static V2f sub(V2f a, V2f b) {
        return new V2f(a.x - b.x, a.y - b.y);
    }

    public static V2f div(V2f a, V2f b) {
        return new V2f(a.x / b.x, a.y / b.y);
    }

    public static V2f div(V2d a, V2d b) {

        // Both sides are cast to float before dividing, so (3,1)/(2,2) gives (1.5,0.5). A zero
        // divisor yields Infinity or NaN rather than an exception.
        return new V2f((float)a.x / (float)b.x, (float)a.y / (float)b.y);
    }

    public static V2f div(V2d a, V2f b) {

        // The int components of a are promoted to float by the division.
        return new V2f(a.x / b.x, a.y / b.y);
    }

    public static V2f mul(V2f a, V2f b) {
        return new V2f(a.x * b.x, a.y * b.y);
    }

    public static V2f div(V2f v, float c) {
        return new V2f(v.x / c, v.y / c);
    }

    public static V2f mul(V2f v, float c) {
        return new V2f(v.x * c, v.y * c);
    }

    public static V2f add(V2f v, float c) {
        return new V2f(v.x + c, v.y + c);
    }

    public static V2f sub(V2f v, float c) {
        return new V2f(v.x - c, v.y - c);
    }

    public static V2f add(V2f a, V2d b) {
        return new V2f(a.x + b.x, a.y + b.y);
    }

    public static V2f mul(V2d v, int c) {
        // The multiplication runs in int before widening, so any overflow happens before the
        // conversion to float.
        return new V2f(v.x * c, v.y * c);
    }

    public static V2f sub(V2d v, int c) {
        return new V2f(v.x - c, v.y - c);
    }

    public static V2f div(V2f a, V2d b) {
        return new V2f(a.x / (float)b.x, a.y / (float)b.y);
    }



    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void add(V2f v) {
        this.x += v.x;
        this.y += v.y;
    }

    public void add(float x, float y) {
        this.x += x;
        this.y += y;
    }

    public void sub(V2f v) {
        this.x -= v.x;
        this.y -= v.y;
    }

    public void sub(V2d v) {
        this.x -= v.x;
        this.y -= v.y;
    }

    public void mul(V2f v) {
        this.x *= v.x;
        this.y *= v.y;
    }

    public void mul(float c) {
        this.x *= c;
        this.y *= c;
    }

    public void mul(double c) {
        // The product is computed in double and then narrowed to float.
        this.x = (float)(this.x * c);
        this.y = (float)(this.y * c);
    }

    public void div(float c) {
        this.x /= c;
        this.y /= c;
    }

    public void sub(float c) {
        this.x -= c;
        this.y -= c;
    }


    public void add(float c) {
        this.x += c;
        this.y += c;
    }

    public double vectorLength() {
        return Math.sqrt(Math.pow(this.x, 2) + Math.pow(this.y, 2));//vector length
    }

    public void setXY(V2f v2d) {
        this.x = v2d.x;
        this.y = v2d.y;
    }


    public void setXY(float x, float y) {
        this.x = x;
        this.y = y;
    }



    @Override
    public boolean equals(Object obj) {
        // Components are compared with float ==, and a V2d never equals a V2f.
        if (!(obj instanceof V2f)) {
            return false;
        } else {
            V2f v2d = (V2f) obj;
            return this.x == v2d.getX() && this.y == v2d.getY();
        }
    }


    @Override
    public String toString() {
        // This "(x,y)" form differs from the dot form of V2d and is not parsed by any method here.
        return "(" + this.x + "," + this.y+")";
    }


    public double length() {
        return Math.sqrt(Math.pow(this.x, 2) + Math.pow(this.y, 2));
    }

    public V2d toV2d() {

        // The cast truncates toward zero, so -0.5 becomes 0.
        return new V2d((int) x, (int) y);
    }

    public void setXY(V2d position) {
        this.x = position.getX();
        this.y = position.getY();
    }

    public void add(V2d v) {
        this.x += v.x;
        this.y += v.y;
    }
}
