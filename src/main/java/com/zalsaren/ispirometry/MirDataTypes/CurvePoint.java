/*
 * A mutable float sample with two coordinates, the base of CurvePointOxi and the curve element in
 * OximetryTrial.
 */
package com.zalsaren.ispirometry.MirDataTypes;

public class CurvePoint {
    private float __X;
    private float __Y;

    public float getX() {
        return __X;
    }
    public void setX(float x) {
        __X = x;
    }
    public float getY() {
        return __Y;
    }
    public void setY(float y) {
        __Y = y;
    }
}
