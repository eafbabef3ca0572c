/*
 * Axis-aligned box given by two corners, parsed from text of the form "x1.y1.x2.y2", with
 * containment inclusive on all four edges.
 */
package com.fenrivo.mmo.common.util;

public class Rectangle {

    V2d point1;
    V2d point2;

    public Rectangle(){

    }

    public Rectangle(String string){


        // Any count of parts other than four leaves both corners null. isInside then throws
        // NullPointerException.
        String[] strings = string.split("\\.");
        if(strings.length == 4){
            point1 = new V2d(Integer.parseInt(strings[0]), Integer.parseInt(strings[1]));
            point2 = new V2d(Integer.parseInt(strings[2]), Integer.parseInt(strings[3]));
        }
    }

    public V2d getPoint1(){
        return point1;
    }

    public V2d getPoint2(){
        return point2;
    }

    public boolean isInside(V2d p){

        // This assumes point1 is the minimum corner and point2 the maximum.
        return p.getX() >= point1.getX() && p.getX() <= point2.getX() && p.getY() >= point1.getY() && p.getY() <= point2.getY();
    }


}
