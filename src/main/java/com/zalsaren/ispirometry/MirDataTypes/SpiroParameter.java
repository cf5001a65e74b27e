package com.zalsaren.ispirometry.MirDataTypes;

/**
 * Zalsaren parameter with predicted value, lower and upper limits of normal and z-score. Patient
 * sets one of these codes before each Predicted.getValue call; the codes are not contiguous.
 */
public class SpiroParameter extends Parameter {
    public static final int PARAMETER_FVC = 1;
    public static final int PARAMETER_FEV1 = 2;
    public static final int PARAMETER_PEF = 3;
    public static final int PARAMETER_FEF2575 = 5;
    public static final int PARAMETER_FEV1_FVC = 10;
    public static final int PARAMETER_FEV6 = 11;

    private double __LlnValue;
    private double __UlnValue;
    private double __zScoreValue;
    private double __PredictedValue;

    public double getLlnValue() {
        return __LlnValue;
    }
    public void setLlnValue(double llnValue) {
        __LlnValue = llnValue;
    }
    public double getUlnValue() {
        return __UlnValue;
    }
    public void setUlnValue(double ulnValue) {
        __UlnValue = ulnValue;
    }
    public double getzScoreValue() {
        return __zScoreValue;
    }
    public void setzScoreValue(double zScoreValue) {
        __zScoreValue = zScoreValue;
    }
    public double getPredictedValue() {
        return __PredictedValue;
    }
    public void setPredictedValue(double predictedValue) {
        __PredictedValue = predictedValue;
    }
}
