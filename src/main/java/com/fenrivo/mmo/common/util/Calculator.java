/*
 * Static geometry helpers over integer vectors (V2d) and float vectors (V2f). Most containment
 * tests treat p1 as a box centre and p2 as its full width and height. containsFromCorner and
 * hasIntersection instead take a corner plus a size. The class also gives a heading in degrees and
 * several Euclidean distances. It keeps no state, so the methods can be called in any order.
 */
package com.fenrivo.mmo.common.util;

public final class Calculator {

    public static boolean contains(V2d p1, V2d p2, V2d point) {
        // Integer halving truncates, so an odd size loses a unit: size 5 gives half 2. The bounds
        // are strict, so with centre (10,10) and size (4,4) the point (8,10) lies on the edge and
        // is rejected. y1 is the upper bound and y2 the lower.
        int x1 = p1.getX() - p2.getX() / 2;
        int x2 = p1.getX() + p2.getX() / 2;
        int y1 = p1.getY() + p2.getY() / 2;
        int y2 = p1.getY() - p2.getY() / 2;
        return x1 < point.getX() && x2 > point.getX() && y1 > point.getY() && y2 < point.getY();
    }

    /**
     * The lower edges are inclusive and the upper edges exclusive. With corner (0,0) and size
     * (32,32), the point (0,0) is inside and (32,0) is not. Two boxes sharing an edge therefore
     * never both contain the same point.
     */
    public static boolean containsFromCorner(V2d p1, V2d p2, V2d point) {
        int x1 = p1.getX();
        int x2 = p1.getX() + p2.getX();
        int y1 = p1.getY() + p2.getY();
        int y2 = p1.getY();
        return x1 <= point.getX() && x2 > point.getX() && y1 > point.getY() && y2 <= point.getY();
    }

    public static boolean contains(V2f p1, V2d p2, V2d point) {
        // Dividing by 2.0f keeps odd sizes exact: size 5 gives half 2.5.
        float x1 = p1.getX() - p2.getX() / 2.0f;
        float x2 = p1.getX() + p2.getX() / 2.0f;
        float y1 = p1.getY() + p2.getY() / 2.0f;
        float y2 = p1.getY() - p2.getY() / 2.0f;
        return x1 < point.getX() && x2 > point.getX() && y1 > point.getY() && y2 < point.getY();
    }

    public static boolean contains(V2f p1, V2d p2, V2f point) {
        float x1 = p1.getX() - p2.getX() / 2.0f;
        float x2 = p1.getX() + p2.getX() / 2.0f;
        float y1 = p1.getY() + p2.getY() / 2.0f;
        float y2 = p1.getY() - p2.getY() / 2.0f;
        return x1 < point.getX() && x2 > point.getX() && y1 > point.getY() && y2 < point.getY();
    }


    /**
     * The int components widen to double, so the slope division in the helper is floating point.
     */
    public static double calcAngle(V2d from, V2d to) {
        return calcAngle(from.getX(),from.getY(),to.getX(),to.getY());
    }

    /**
     * The result is degrees in [0,360), measured clockwise from +y: +y gives 0, +x 90, -y 180 and
     * -x 270. For (0,0) to (1,1), atan(1)=π/4 and π/2-π/4 gives 45. Identical points fall into the
     * else branch and give 180.
     */
    private static double calcAngle(double xFrom, double yFrom, double xTo, double yTo) {
        double tmp  = 0;

        if(xTo-xFrom != 0 ){
            tmp = Math.atan((yTo - yFrom) / (xTo-xFrom));
            if( xTo > xFrom ){
                tmp = Math.PI/2 - tmp;
            } else {
                tmp = 3* Math.PI/2 - tmp;
            }
        } else {
            if( yTo > yFrom ){
                tmp = 0;
            } else {
                tmp = Math.PI;
            }
        }
        return tmp * 180 / Math.PI;
    }

    public static boolean hasIntersection(V2f p1, V2d p2, V2f p3, V2d p4) {
        // p1 and p3 are corners, and p2 and p4 are sizes. The strict comparisons mean boxes that
        // only touch do not count: (0,0) and (10,0), both of size 10, give xmin=xmax=10, so the
        // result is false.
        float xmin = Math.max(p1.x, p3.x);
        float xmax = Math.min(p1.x + p2.x, p3.x + p4.x);
        if (xmax > xmin) {
            float ymin = Math.max(p1.y, p3.y);
            float ymax = Math.min(p1.y + p2.y, p3.y + p4.y);
            return ymax > ymin;
        }
        return false;
    }


    public static boolean contains(V2f p1, V2d p2, V2f point, V2d pointR) {
        float x1 = p1.getX() - p2.getX() / 2.0f;
        float x2 = p1.getX() + p2.getX() / 2.0f;
        float y1 = p1.getY() + p2.getY() / 2.0f;
        float y2 = p1.getY() - p2.getY() / 2.0f;
        // pointR is a half-extent around point. The result is true when that box overlaps the
        // centred box, with edges that only touch excluded.
        return x1 < point.getX() + pointR.getX() && x2 > point.getX() - pointR.getX() && y1 > point.getY() - pointR.getY() && y2 < point.getY() + pointR.getY();
    }

    public static boolean contains(V2d p1, V2d p2, V2d point, V2d pointR) {
        int x1 = p1.getX() - p2.getX() / 2;
        int x2 = p1.getX() + p2.getX() / 2;
        int y1 = p1.getY() + p2.getY() / 2;
        int y2 = p1.getY() - p2.getY() / 2;
        return x1 < point.getX() + pointR.getX() && x2 > point.getX() - pointR.getX() && y1 > point.getY() - pointR.getY() && y2 < point.getY() + pointR.getY();
    }


    public static double calcDistance(V2d pos, int xTo, int yTo){
        return Math.sqrt(Math.pow(pos.x - xTo, 2) + Math.pow(pos.y - yTo, 2 ));
    }

    public static double calcDistance(V2d p1, V2d p2){
        return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2 ));
    }


    /**
     * Adding half of r1 and half of r2 to both axes turns each corner into a box centre. Corners
     * (0,0) and (10,0) with r1=r2=10 become centres (5,5) and (15,5), so the distance is 10.
     */
    public static double calcDistance(V2d p1, int r1, V2d p2, int r2){
        double x1 = p1.x;
        double y1 = p1.y;
        double x2 = p2.x;
        double y2 = p2.y;
        double r11 = r1/2.0;
        double r22 = r2/2.0;
        return Math.sqrt(Math.pow(x1 + r11 - (x2 + r22), 2) + Math.pow(y1 + r11 - (y2 + r22), 2 ));
    }
}
