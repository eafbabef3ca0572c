/*
 * Mutable integer 2D vector. The static methods return new instances, while the instance methods
 * change this one in place. Float and double inputs are cast, which truncates toward zero.
 * toString writes the text form "x.y", and both the String constructor and fromString read it
 * back. ConstantV2d overrides every mutator to throw.
 */
package com.fenrivo.mmo.common.util;

public class V2d {
    int x = 0;
    int y = 0;

    public V2d() {
    }

    public V2d(String string) {

        // The text is split on a literal dot, so "-3.4" gives (-3,4). Any count of parts other
        // than two leaves (0,0). Non-numeric parts throw NumberFormatException.
        String[] strings = string.split("\\.");
        if(strings.length == 2){
            x = Integer.parseInt(strings[0]);
            y = Integer.parseInt(strings[1]);
        }
    }

    public V2d(int n) {
        this.x = n;
        this.y = n;
    }

    public V2d(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public V2d(float x, float y) {
        // The cast truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2.
        this.x = (int) x;
        this.y = (int) y;
    }

    public V2d(int x, float y) {
        this.x = x;
        this.y = (int) y;
    }

    public V2d(float x, int y) {
        this.x = (int) x;
        this.y = y;
    }

    public V2d(double x, double y) {
        this.x = (int) x;
        this.y = (int) y;
    }

    public V2d(int x, double y) {
        this.x = x;
        this.y = (int) y;
    }

    public V2d(double x, int y) {
        this.x = (int) x;
        this.y = y;
    }

    public V2d(V2d src) {
        this.x = src.x;
        this.y = src.y;
    }

    public static V2d add(V2d a, V2d b) {
        return new V2d(a.x + b.x, a.y + b.y);
    }

    public static V2d add(V2f a, V2d b) {
        // The sum is computed in float and then truncated by the float constructor.
        return new V2d(a.x + b.x, a.y + b.y);
    }

    public static V2d add(V2f a, V2f b) {
        return new V2d(a.x + b.x, a.y + b.y);
    }

    public static V2d add(V2d a, V2f b) {
        return new V2d(a.x + b.x, a.y + b.y);
    }

    public static V2d add(V2d a, int x, int y) {
        return new V2d(a.x + x, a.y + y);
    }

    public static V2d add(V2f a, int x, int y) {
        return new V2d(a.x + x, a.y + y);
    }

    public static V2d sub(V2d a, V2d b) {
        return new V2d(a.x - b.x, a.y - b.y);
    }

    public static V2d div(V2d a, V2d b) {
        // This is integer division, so a zero component in b throws ArithmeticException.
        return new V2d(a.x / b.x, a.y / b.y);
    }

    public static V2d mul(V2d a, V2d b) {
        return new V2d(a.x * b.x, a.y * b.y);
    }

    public static V2d div(V2d v, int c) {
        return new V2d(v.x / c, v.y / c);
    }

    public static V2d mul(V2d v, int c) {
        return new V2d(v.x * c, v.y * c);
    }

    public static V2d add(V2d v, int c) {
        return new V2d(v.x + c, v.y + c);
    }

    public static V2d sub(V2d v, int c) {
        return new V2d(v.x - c, v.y - c);
    }



    /**
     * This reads the same text form as the String constructor, but it returns a fresh vector.
     */
    public static V2d fromString(String string) {

        String[] strings = string.split("\\.");
        if(strings.length == 2){
            return new V2d(Integer.parseInt(strings[0]), Integer.parseInt(strings[1]));
        }
        return new V2d();
    }


    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void add(V2d v) {
        this.x += v.x;
        this.y += v.y;
    }

    public void add(int x, int y) {
        this.x += x;
        this.y += y;
    }

    public void sub(V2d v) {
        this.x -= v.x;
        this.y -= v.y;
    }

    public void mul(V2d v) {
        this.x *= v.x;
        this.y *= v.y;
    }

    public void mul(int c) {
        this.x *= c;
        this.y *= c;
    }

    public void mul(double c) {
        // A compound assignment with a double narrows back to int: x=3 with c=0.5 gives 1.
        this.x *= c;
        this.y *= c;
    }

    public void div(int c) {
        // Dividing by zero throws ArithmeticException.
        this.x /= c;
        this.y /= c;
    }

    public void sub(int c) {
        this.x -= c;
        this.y -= c;
    }

    public void sub(int x, int y) {
        this.x -= x;
        this.y -= y;
    }

    public void add(int c) {
        this.x += c;
        this.y += c;
    }

    /**
     * This gives the same result as length().
     */
    public double vectorLength() {
        return Math.sqrt(Math.pow(this.x, 2) + Math.pow(this.y, 2));//vector length
    }

    public void setXY(V2d v2d) {
        this.x = v2d.x;
        this.y = v2d.y;
    }


    public void setXY(int x, int y) {
        this.x = x;
        this.y = y;
    }



    @Override
    public boolean equals(Object obj) {
        // Any V2d with the same components is equal, including a ConstantV2d.
        if (!(obj instanceof V2d)) {
            return false;
        } else {
            V2d v2d = (V2d) obj;
            return this.x == v2d.getX() && this.y == v2d.getY();
        }
    }

    @Override
    public int hashCode() {
        // Equal vectors give equal hashes. Distinct vectors can collide, for example (1,0) and
        // (0,10000).
        return this.x * 10000 + this.y;
    }

    @Override
    public String toString() {
        // fromString parses this output back: (3,-4) becomes "3.-4", which splits into "3" and
        // "-4".
        return this.x + "." + this.y;
    }



    public double length() {
        return Math.sqrt(Math.pow(this.x, 2) + Math.pow(this.y, 2));
    }

}
