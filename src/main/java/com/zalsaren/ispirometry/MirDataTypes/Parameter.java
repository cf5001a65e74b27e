/*
 * Base record for one measured result: value, name, unit, a code and the type code of its trial.
 * Patient sets the code to a SpiroParameter constant before each predicted-value lookup.
 */
package com.zalsaren.ispirometry.MirDataTypes;

public class Parameter {
    private float __MeasuredValue;
    private String __ParameterName;
    private String __MeasureUnit;
    private int __CODE;
    private int __TrialTypeCode;

    public float getMeasuredValue() {
        return __MeasuredValue;
    }
    public void setMeasuredValue(float measuredValue) {
        __MeasuredValue = measuredValue;
    }
    public String getParameterName() {
        return __ParameterName;
    }
    public void setParameterName(String name) {
        __ParameterName = name;
    }
    public String getMeasureUnit() {
        return __MeasureUnit;
    }
    public void setMeasureUnit(String measureUnit) {
        __MeasureUnit = measureUnit;
    }
    public int getCODE() {
        return __CODE;
    }
    public void setCODE(int code) {
        __CODE = code;
    }
    public int getTrialTypeCode() {
        return __TrialTypeCode;
    }
    /**
     * Stored as int but set only from a byte, so it holds -128 to 127; a byte of 0x90 reads back
     * as -112.
     */
    public void setTrialTypeCode(byte trialTypeCode) {
        __TrialTypeCode = trialTypeCode;
    }
}
