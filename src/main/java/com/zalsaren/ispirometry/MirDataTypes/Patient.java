/*
 * Builds a patient's demographics, fractional age and six predicted lung-function values, fetched
 * one parameter code at a time through Predicted.getValue. Predicted PEF and FVC then fix a
 * triangular target area and the volume at peak flow. During a blow, both percentage methods are
 * fed each flow sample and step and add into three shared running sums, which are cleared when a
 * reset flag is passed. getQualityMessage maps a bit-flag quality word to a message code.
 */
package com.zalsaren.ispirometry.MirDataTypes;

import android.util.Log;

import com.zalsaren.ispirometry.mirPredictedValues.Predicted;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Patient demographics, predicted zalsaren values computed once in the constructor, and running
 * accumulators for target feedback during a blow.
 */
public class Patient {

    private String _firstName;

    private String _lastName;

    private Date _birthdate;

    private double _height;

    private double _weight;

    private int _gender;

    private int _ethnicity;

    public static final int GENDER_MALE = 0;
    public static final int GENDER_FEMALE = 1;

    /**
     * Codes run from 18 to 23; the constructor replaces NOT_DEFINED with CAUCASIAN before any
     * lookup.
     */
    public static final int ETHNICITY_CAUCASIAN = 18;
    public static final int ETHNICITY_ARICAN_AMERICAN = ETHNICITY_CAUCASIAN + 1;
    public static final int ETHNICITY_NORTH_EAST_ASIAN = ETHNICITY_CAUCASIAN + 2;
    public static final int ETHNICITY_SOUTH_EAST_ASIAN = ETHNICITY_CAUCASIAN + 3;
    public static final int ETHNICITY_OTHER = ETHNICITY_CAUCASIAN + 4;
    public static final int ETHNICITY_NOT_DEFINED = ETHNICITY_CAUCASIAN + 5;

    private double _age;
    private double fvcPredicted;
    private double fev1predicted;
    private double fev6predicted;
    private double fev1_fvcpredicted;
    private double fef2575Predicted;
    private double pefpredicted;

    public double getFvcPredicted_L() {
        return fvcPredicted;
    }

    public double getFev1Predicted_L() {
        return fev1predicted;
    }

    public double getFev6Predicted_L() {
        return fev6predicted;
    }

    public double getFev1_FvcPredicted_perc() {
        return fev1_fvcpredicted;
    }

    public double getFef2575Predicted_Ls() {
        return fef2575Predicted;
    }

    /**
     * Converts L/s to L/min rounded to a whole number: 8.04 gives 482.4, returned as 482.0.
     */
    public double getPefPredicted_Lm() {
        return (int) Math.round(pefpredicted * 60);
    }

    public double getPefPredicted_Ls() {
        return pefpredicted;
    }

    /**
     * Predicted FVC times predicted PEF, both in hundredths, halved; both target percentages
     * divide by it.
     */
    private float predictedArea;

    /**
     * Volume at the ideal curve's peak, 6% of predicted PEF: PEF 8.0 gives 0.48, used as 48 in
     * hundredths.
     */
    private float xPEF;

    private float _totalArea;

    private float _totalVolumeTarget;

    private float _totalAreaTarget;

    /**
     * A float divisor, so a step of 5 counts as 0.5 rather than 0.
     */
    private float STEPVALUE_NORMALIZER = 10;


    public Patient(Date birthdate, float height, float weight, int gender, int ethnicity, String firstName) {

        _age = GetSubjectAge_Double(birthdate, Calendar.getInstance().getTime());
        _height = height;
        _weight = weight;
        _gender = gender;
        _birthdate = birthdate;
        _firstName = firstName;

        if (ethnicity == ETHNICITY_NOT_DEFINED)
            _ethnicity = ETHNICITY_CAUCASIAN;
        else
            _ethnicity = ethnicity;

        // One SpiroParameter is reused: each block sets a code, passes this patient, whose
        // demographics are assigned above, to Predicted.getValue, then reads the predicted value
        // back; lookup exceptions are ignored.
        SpiroParameter param = new SpiroParameter();
        param.setCODE(SpiroParameter.PARAMETER_FVC);
        try {
            Predicted.getValue(_ethnicity, this, param);
        } catch (Exception ignored) {
        }
        fvcPredicted = param.getPredictedValue();

        param.setCODE(SpiroParameter.PARAMETER_FEV1);
        try {
            Predicted.getValue(_ethnicity, this, param);
        } catch (Exception ignored) {
        }
        fev1predicted = param.getPredictedValue();


        param.setCODE(SpiroParameter.PARAMETER_FEV6);
        try {
            Predicted.getValue(_ethnicity, this, param);
        } catch (Exception ignored) {
        }
        fev6predicted = param.getPredictedValue();


        param.setCODE(SpiroParameter.PARAMETER_FEV1_FVC);
        try {
            Predicted.getValue(_ethnicity, this, param);
        } catch (Exception ignored) {
        }
        fev1_fvcpredicted = param.getPredictedValue();


        param.setCODE(SpiroParameter.PARAMETER_FEF2575);
        try {
            Predicted.getValue(_ethnicity, this, param);
        } catch (Exception ignored) {
        }
        fef2575Predicted = param.getPredictedValue();


        param.setCODE(SpiroParameter.PARAMETER_PEF);
        try {
            Predicted.getValue(_ethnicity, this, param);
        } catch (Exception ignored) {
        }
        pefpredicted = param.getPredictedValue();

        // PEF 8.0 and FVC 4.5 become 800 and 450, giving an area of 180000.
        predictedArea = getPredictedArea((int) (100 * pefpredicted), (int) (100 * fvcPredicted));
        xPEF = (float) ((0.12 * pefpredicted) / 2.0);

        Log.d("Predicted Area", String.valueOf(predictedArea));
    }

    public String getFirstName() {
        return _firstName;
    }

    public void setFirstName(String firstName) {
        this._firstName = firstName;
    }

    public Date getBirthdate() {
        return _birthdate;
    }

    public String getLastName() {
        return _lastName;
    }

    public void setLastName(String lastName) {
        this._lastName = lastName;
    }

    public int getEthnicCode() {
        return _ethnicity;
    }

    public int getGender() {
        return _gender;
    }

    public double getHeigth() {
        return _height;
    }

    public double getWeigth() {
        return _weight;
    }

    public double getAge() {
        return _age;
    }

    public void setAge(double _age) {
        this._age = _age;
    }

    public float actualPercentageOfTargetWithFlow(float flow, int step, boolean reset) {

        if (reset) {
            reset();
        }
        _totalArea += flow * (step / STEPVALUE_NORMALIZER);
        difficultyLevel = validateDifficultyValue(difficultyLevel);

        // With area 180000 at level 100 the target is 180000, so flow 500 at step 10 (sum 500)
        // yields about 0.28; level 200 halves the percentage.
        return (100 * _totalArea) / ((difficultyLevel * predictedArea) / 100);
    }


    /**
     * Clears the measured sum and both target sums together, so a reset from either percentage
     * method restarts the other too.
     */
    private void reset() {
        if ((_totalArea != 0.0f) || (_totalVolumeTarget != 0.0f) || (_totalAreaTarget != 0.0f)) {
            _totalAreaTarget = _totalVolumeTarget = _totalArea = 0.0f;
        }
    }

    public float predictedPercentageOfTargetWithFlow(float flow, int step, boolean resetValues) {

        double expectedFlow = 0.0;

        float area = 0.0f;
        if (resetValues) {
            reset();
        }

        _totalVolumeTarget += (step / STEPVALUE_NORMALIZER);

        // Expected flow rises linearly up to the predicted PEF volume, then falls linearly towards the predicted FVC
        if (_totalVolumeTarget > 0 && _totalVolumeTarget <= (int) (100 * xPEF)) {
            // With the peak at 48 and PEF 8.0, volume 24 gives 24 × 800 / 48 = 400, reaching 800
            // at the peak.
            expectedFlow = _totalVolumeTarget * (100 * pefpredicted / (int) (100 * xPEF));
        } else if (_totalVolumeTarget > (int) (100 * xPEF) && (int) (100 * xPEF) <= 100 * fev1predicted) {
            // Falls linearly to zero at FVC 450: volume 249 gives 800 × 201 / 402 = 400. This runs
            // only while the peak volume is at most predicted FEV1 in hundredths; otherwise
            // expected flow stays 0.
            expectedFlow = (100 * pefpredicted) * ((100 * fvcPredicted - _totalVolumeTarget) / (100 * fvcPredicted - (int) (100 * xPEF)));
        }

        // Past predicted FVC the formula turns negative, so it is clamped and the target sum stops
        // growing.
        if (expectedFlow < 0.0)
            expectedFlow = 0.0;

        area = areaPercentageForTargetFlow(expectedFlow, step);

        // Only the returned value is capped; the underlying target sum keeps growing.
        if (area > 100.0f)
            area = 100.0f;

        return area;
    }

    /**
     * Adds targetFlow × step / 10 to the target sum in double arithmetic and returns it as a
     * percent of predictedArea: 400 at step 10 adds 400, about 0.22% of 180000.
     */
    private float areaPercentageForTargetFlow(double targetFlow, int step) {
        float percentage = 0.0f;

        _totalAreaTarget += targetFlow * step / STEPVALUE_NORMALIZER;
        percentage = 100.0f * _totalAreaTarget / predictedArea;

        return percentage;
    }

    /**
     * Age is whole years, less one when this year's birthday is still ahead, plus days since the
     * last birthday over the year length: 33 years and 332 days in a 365-day year give about
     * 33.91.
     */
    private float GetSubjectAge_Double(Date birth, Date today) {
        Calendar startDate = Calendar.getInstance();
        startDate.setTime(birth);
        int startYear = startDate.get(Calendar.YEAR);
        int startMonth = startDate.get(Calendar.MONTH);
        int startDay = startDate.get(Calendar.DAY_OF_MONTH);

        Calendar endDate = Calendar.getInstance();
        endDate.setTime(today);
        int endYear = endDate.get(Calendar.YEAR);
        int endMonth = endDate.get(Calendar.MONTH);
        int endDay = endDate.get(Calendar.DAY_OF_MONTH);

        double age = endYear - startYear;
        int lastBirthdayYear = endYear;
        if (startMonth > endMonth) {
            age--;
            lastBirthdayYear--;
        }
        if ((startMonth == endMonth) && (startDay > endDay)) {
            age--;
            lastBirthdayYear--;
        }

        Date OldDate = null;
        String dateString = (startMonth + 1) + "-" + startDay + "-" + lastBirthdayYear;

        SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
        try {
            OldDate = format.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
            // A failed parse sets the last birthday to today, leaving only whole years.
            OldDate = today;
        }

        long diff = today.getTime() - OldDate.getTime();
        // Long division truncates to whole days.
        double days = diff / (1000 * 60 * 60 * 24);

        // 366 only if the current year is a leap year and the month index is above 1, that is
        // March onward.
        age += (days / ((((endYear % 4 == 0 && endYear % 100 != 0) || endYear % 400 == 0) && (endMonth > 1)) ? 366.0f : 365.0f));

        return (float) age;
    }

    /**
     * The int product is halved before widening, so 801 × 451 gives 180625, losing the half.
     */
    float getPredictedArea(int pefperc, int fvcperc) {
        float result = ((fvcperc * pefperc) / 2);
        Log.d("PredictedArea", Float.toString(result));
        return result;
    }


    /**
     * A set bit means a check passed; getQualityMessage tests ten of these masks.
     */
    private int mm_PEFrip = 0x01;
    private int mm_FVCrip = 0x02;
    private int mm_FEV1rip = 0x04;
    private int mm_FLOW = 0x08;
    private int mm_FET6 = 0x10;
    private int mm_DROP50 = 0x20;
    private int mm_PEFT = 0x40;
    private int mm_VEXT = 0x80;
    private int mm_PEFT_EARLY = 0x100;
    private int mm_VEXT_BABY = 0x200;
    private int mm_PLATEAU40 = 0x400;
    private int mm_PLATEAU100 = 0x800;
    private int mm_FET2 = 0x4000;
    private int mm_FET3 = 0x8000;

    public static final int QualityMessageDontEsitate = 0;
    public static final int QualityMessageBlowOutFaster = 1;
    public static final int QualityMessageBlowOutLonger = 2;
    public static final int QualityMessageAbruptEnd = 3;
    public static final int QualityMessageGoodBlow = 4;
    public static final int QualityMessageDontStartTooEarly = 5;
    public static final int QualityMessageAvoidCoughing = 6;

    /**
     * Percent of the predicted area used as the target; actualPercentageOfTargetWithFlow clamps it
     * and writes it back, so an unset 0 becomes 100.
     */
    public int difficultyLevel;
    private int bestQualityPef;
    private int bestQualityFev1;
	

    /**
     * Returns the message for the first cleared bit in a fixed order: VEXT, PEFT, FET2, FET and
     * plateau checks, PEFT_EARLY, then DROP50. Age picks VEXT above 6 years, else VEXT_BABY, and
     * FET3 under 10, else FET6. For an adult, 0x49F0 sets every tested bit and yields GoodBlow;
     * clearing 0x40 yields BlowOutFaster.
     */
    public int getQualityMessage(int quality) {

        if ((_age > 6) ? ((quality & mm_VEXT) == 0) : ((quality & mm_VEXT_BABY) == 0))
            return QualityMessageDontEsitate;

        if ((quality & mm_PEFT) == 0)
            return QualityMessageBlowOutFaster;

        if ((quality & mm_FET2) == 0)
            return QualityMessageBlowOutLonger;

        if (_age < 10) {
            if ((quality & mm_FET3) == 0 && (quality & mm_PLATEAU100) == 0)
                return QualityMessageBlowOutLonger;
        } else {
            if ((quality & mm_FET6) == 0 && (quality & mm_PLATEAU100) == 0)
                return QualityMessageBlowOutLonger;
        }

        if ((quality & mm_FET2) == 0)
            return QualityMessageAbruptEnd;

        if (_age < 10) {
            if ((quality & mm_FET3) == 0 && (quality & mm_PLATEAU40) == 0)
                return QualityMessageAbruptEnd;
        } else {
            if ((quality & mm_FET6) == 0 && (quality & mm_PLATEAU40) == 0)
                return QualityMessageAbruptEnd;
        }

        if ((quality & mm_PEFT_EARLY) == 0)
            return QualityMessageDontStartTooEarly;

        if ((quality & mm_DROP50) == 0)
            return QualityMessageAvoidCoughing;

        return QualityMessageGoodBlow;
    }

    /**
     * Builds a copy with the characters in reverse order; an empty string gives an empty string.
     */
    public static String reverseIt(String source) {
        int i, len = source.length();
        StringBuilder dest = new StringBuilder(len);

        for (i = (len - 1); i >= 0; i--)
            dest.append(source.charAt(i));

        return dest.toString();
    }


    /**
     * Maps 0 or negative to the default 100 and caps at 200.
     */
    int validateDifficultyValue(int difficulty) {
        if (difficulty <= 0)
            difficulty = 100;
        else if (difficulty > 200)
            difficulty = 200;
        return difficulty;
    }

}
