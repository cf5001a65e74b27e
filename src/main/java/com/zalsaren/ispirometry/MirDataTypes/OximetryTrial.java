/*
 * Groups one oximetry recording as a Trial: its measured parameters, three curves of plain float
 * samples and one list of flagged oximetry samples. Setters store the given lists as they are, and
 * nothing here checks that the curves have the same length.
 */
package com.zalsaren.ispirometry.MirDataTypes;

import java.util.List;

public class OximetryTrial extends Trial {
    private List<Parameter> __Parameters;
    /**
     * SpO2, heart rate and plethysmographic curves share the bare CurvePoint type, so only the
     * field tells them apart.
     */
    private List<CurvePoint> __SpO2CurvePoints;
    private List<CurvePoint> __HrCurvePoints;
    private List<CurvePoint> __PlethismographicCurve;
    /**
     * The only list here holding CurvePointOxi, where each sample carries artefact, desaturation
     * and other flags.
     */
    private List<CurvePointOxi> __CurveInfo;

    public List<Parameter> getParameters() {
        return __Parameters;
    }
    public void setParameters(List<Parameter> parameters) {
        __Parameters = parameters;
    }
    public List<CurvePoint> getSpO2CurvePoints() {
        return __SpO2CurvePoints;
    }
    public void setSpO2CurvePoints(List<CurvePoint> spO2CurvePoints) {
        __SpO2CurvePoints = spO2CurvePoints;
    }
    public List<CurvePoint> getHrCurvePoints() {
        return __HrCurvePoints;
    }
    public void setHrCurvePoints(List<CurvePoint> hrCurvePoints) {
        __HrCurvePoints = hrCurvePoints;
    }
    public List<CurvePoint> getPlethismographicCurve() {
        return __PlethismographicCurve;
    }
    public void setPlethismographicCurve(List<CurvePoint> plethismographicCurve) {
        __PlethismographicCurve = plethismographicCurve;
    }
    public List<CurvePointOxi> getCurveInfo() {
        return __CurveInfo;
    }
    public void setCurveInfo(List<CurvePointOxi> curveInfo) {
        __CurveInfo = curveInfo;
    }
}
