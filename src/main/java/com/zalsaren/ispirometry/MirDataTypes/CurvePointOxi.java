/*
 * Extends the float sample with per-sample oximetry markers: byte flags for artefact, signal level
 * and desaturation, integer step and VMU values, a position, and an untyped heart-rate-variability
 * value. OximetryTrial and ActivityTrial keep lists of these points.
 */
package com.zalsaren.ispirometry.MirDataTypes;

public class CurvePointOxi extends CurvePoint {
    private byte __ArtefactPoint;
    private byte __SignalLevel;
    private byte __DesaturationPoint;
    /**
     * Starts as a fresh placeholder Object, so the getter does not return null unless null is set
     * explicitly.
     */
    private Object __HR_Var_Point = new Object();
    private int __Step;
    private int __VMU;
    /**
     * Boxed, so it is null until setPosition is called, and unboxing that null into a plain byte
     * throws NullPointerException.
     */
    private Byte __Position;

    public byte getArtefactPoint() {
        return __ArtefactPoint;
    }

    public void setArtefactPoint(byte artefactPoint) {
        __ArtefactPoint = artefactPoint;
    }

    public byte getSignalLevel() {
        return __SignalLevel;
    }
    public void setSignalLevel(byte signalLevel) {
        __SignalLevel = signalLevel;
    }
    public byte getDesaturationPoint() {
        return __DesaturationPoint;
    }
    public void setDesaturationPoint(byte desaturationPoint) {
        __DesaturationPoint = desaturationPoint;
    }
    public Object getHR_Var_Point() {
        return __HR_Var_Point;
    }
    public void setHR_Var_Point(Object hR_Var_Point) {
       __HR_Var_Point = hR_Var_Point;
    }
    public int getStep() {
        return __Step;
    }
    public void setStep(int step) {
        __Step = step;
    }
    public int getVMU() {
        return __VMU;
    }
    public void setVMU(int vMU) {
        __VMU = vMU;
    }
    public Byte getPosition() {
        return __Position;
    }
    public void setPosition(Byte position) {
        __Position = position;
    }

}
