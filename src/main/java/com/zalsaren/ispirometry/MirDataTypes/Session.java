/*
 * Collects one visit: the current patient, a date and time value, lists of general, oximetry and
 * activity trials, stored trial counts, pre and post interpretation codes, and SpiroParameter
 * predicted values. It only stores and returns references; nothing links the counts to list sizes
 * or derives one value from another.
 */
package com.zalsaren.ispirometry.MirDataTypes;

import java.util.List;

public class Session {
    private Patient __CurrentPatient;
    private int __Date;
    private float __Time;
    /**
     * Typed as the base Trial, so it can hold any Trial subtype, unlike the oximetry and activity
     * lists, which are fixed to one subtype.
     */
    private List<Trial> __ZalsarenTrials;
    private List<OximetryTrial> __OximetryTrials;
    /**
     * Counts are set independently of the trial lists, so a caller that changes a list has to
     * update its count too.
     */
    private int __ZalsarenCount;
    private int __OximetryCount;
    /**
     * Signed bytes, holding -128 to 127; both are 0 until set.
     */
    private byte __InterpretationPRECode;
    private byte __InterpretationPOSTCode;
    private List< SpiroParameter > __PredictedValues;
    /**
     * Untyped; callers have to cast whatever they stored.
     */
    private Object __Predicted_Set_Code;
    private List<ActivityTrial> __ActivityTrials;

    public int getDate() {
        return __Date;
    }
    public void setDate(int date) {
        __Date = date;
    }
    public float getTime() {
        return __Time;
    }
    public void setTime(float time) {
        __Time = time;
    }
    public Patient getCurrentPatient() {
        return __CurrentPatient;
    }
    public void setCurrentPatient(Patient currentPatient) {
        __CurrentPatient = currentPatient;
    }
    public List<Trial> getZalsarenTrials() {
        return __ZalsarenTrials;
    }
    public void setZalsarenTrials(List<Trial> zalsarenTrials) {
        __ZalsarenTrials = zalsarenTrials;
    }
    public List<OximetryTrial> getOximetryTrials() {
        return __OximetryTrials;
    }
    public void setOximetryTrials(List<OximetryTrial> oximetryTrials) {
        __OximetryTrials = oximetryTrials;
    }
    public int getZalsarenCount() {
        return __ZalsarenCount;
    }
    public void setZalsarenCount(int spiroCount) {
        __ZalsarenCount = spiroCount;
    }
    public int getOximetryCount() {
        return __OximetryCount;
    }
    public void setOximetryCount(int oximetryCount) {
        __OximetryCount = oximetryCount;
    }
    public byte getInterpretationPRECode() {
        return __InterpretationPRECode;
    }
    public void setInterpretationPRECode(byte interpretationPRECode) {
        __InterpretationPRECode = interpretationPRECode;
    }
    public byte getInterpretationPOSTCode() {
        return __InterpretationPOSTCode;
    }
    public void setInterpretationPOSTCode(byte interpretationPOSTCode) {
        __InterpretationPOSTCode = interpretationPOSTCode;
    }
    public Object getPredicted_Set_Code() {
        return __Predicted_Set_Code;
    }
    public void setPredicted_Set_Code(Object predicted_Set_Code) {
        __Predicted_Set_Code = predicted_Set_Code;
    }
    public List<SpiroParameter> getPredictedValues() {
        return __PredictedValues;
    }

    public void setPredictedValues(List<SpiroParameter> predictedValues) {
        __PredictedValues = predictedValues;
    }
    public List<ActivityTrial> getActivityTrials() {
        return __ActivityTrials;
    }
    public void setActivityTrials(List<ActivityTrial> activityTrials) {
        __ActivityTrials = activityTrials;
    }
}
