/*
 * Holds one activity recording as a Trial subtype: a curve of oximetry samples with per-point
 * flags and its OxiParameter list, both stored and returned by reference.
 */
package com.zalsaren.ispirometry.MirDataTypes;

import java.util.List;

public class ActivityTrial extends Trial {
    private List<CurvePointOxi> __ActivityCurve;
    private List<OxiParameter> __Parameters;

    public List<CurvePointOxi> getActivityCurve() {
        return __ActivityCurve;
    }
    public void setActivityCurve(List<CurvePointOxi> activityCurve) {
        __ActivityCurve = activityCurve;
    }
    public List<OxiParameter> getParameters() {
        return __Parameters;
    }
    public void setParameters(List<OxiParameter> parameters) {
        __Parameters = parameters;
    }

}
