package com.zalsaren.ispirometry.mirPredictedValues;

import com.zalsaren.ispirometry.MirDataTypes.Patient;
import com.zalsaren.ispirometry.MirDataTypes.SpiroParameter;

/**
 * Predicted spirometry values from the NHANES III reference equations (Hankinson, Odencrantz,
 * Fedan, Am J Respir Crit Care Med 1999;159:179-187).
 * FVC, FEV1, FEV6 (L), PEF and FEF25-75 (L/s): b0 + b1*age + b2*age^2 + b3*height^2, height in cm,
 * with the young row for males under 20 and females under 18. FEV1/FVC (%): b0 + b1*age.
 * NHANES III has rows for Caucasians and African-Americans only; the Asian and Other groups use
 * the Caucasian rows.
 */
public class Predicted {

    /**
     * [group: Caucasian, African-American][sex and age: male young, male adult, female young,
     * female adult][parameter: FEV1, FEV6, FVC, PEF, FEF25-75] = {b0, b1, b2, b3}
     */
    private static final double[][][][] EQUATIONS = {
            { // Caucasian
                    { // male, young
                            {-0.7453, -0.04106, 0.004477, 0.00014098},
                            {-0.3119, -0.18612, 0.009717, 0.00018188},
                            {-0.2584, -0.20415, 0.010133, 0.00018642},
                            {-0.5962, -0.12357, 0.013135, 0.00024962},
                            {-1.0863, 0.13939, 0, 0.00010345},
                    },
                    { // male, adult
                            {0.5536, -0.01303, -0.000172, 0.00014098},
                            {0.1102, -0.00842, -0.000223, 0.00018188},
                            {-0.1933, 0.00064, -0.000269, 0.00018642},
                            {1.0523, 0.08272, -0.001301, 0.00024962},
                            {2.7006, -0.04995, 0, 0.00010345},
                    },
                    { // female, young
                            {-0.871, 0.06537, 0, 0.00011496},
                            {-1.1925, 0.06544, 0, 0.00014395},
                            {-1.2082, 0.05916, 0, 0.00014815},
                            {-3.6181, 0.60644, -0.016846, 0.00018623},
                            {-2.5284, 0.5249, -0.015309, 0.00006982},
                    },
                    { // female, adult
                            {0.4333, -0.00361, -0.000194, 0.00011496},
                            {-0.1373, 0.01317, -0.000352, 0.00014395},
                            {-0.356, 0.0187, -0.000382, 0.00014815},
                            {0.9267, 0.06929, -0.001031, 0.00018623},
                            {2.367, -0.01904, -0.0002, 0.00006982},
                    },
            },
            { // African-American
                    { // male, young
                            {-0.7048, -0.05711, 0.004316, 0.00013194},
                            {-0.5525, -0.14107, 0.007241, 0.00016429},
                            {-0.4971, -0.15497, 0.007701, 0.00016643},
                            {-0.2684, -0.28016, 0.018202, 0.00027333},
                            {-1.1627, 0.12314, 0, 0.00010461},
                    },
                    { // male, adult
                            {0.3411, -0.02309, 0, 0.00013194},
                            {-0.0547, -0.02114, 0, 0.00016429},
                            {-0.1517, -0.01821, 0, 0.00016643},
                            {2.2257, -0.04082, 0, 0.00027333},
                            {2.1477, -0.04238, 0, 0.00010461},
                    },
                    { // female, young
                            {-0.963, 0.05799, 0, 0.00010846},
                            {-0.637, -0.04243, 0.003508, 0.00013497},
                            {-0.6166, -0.04687, 0.003602, 0.00013606},
                            {-1.2398, 0.16375, 0, 0.00019746},
                            {-2.5379, 0.43755, -0.012154, 0.00008572},
                    },
                    { // female, adult
                            {0.3433, -0.01283, -0.000097, 0.00010846},
                            {-0.1981, 0.00047, -0.00023, 0.00013497},
                            {-0.3039, 0.00536, -0.000265, 0.00013606},
                            {1.3597, 0.03458, -0.000847, 0.00019746},
                            {2.0828, -0.03793, 0, 0.00008572},
                    },
            },
    };

    /**
     * FEV1/FVC (%): [group][sex] = {b0, b1}
     */
    private static final double[][][] RATIO = {
            {{88.066, -0.2066}, {90.809, -0.2125}},
            {{89.239, -0.1828}, {91.655, -0.2039}}
    };

    /**
     * Sets param's predicted value for its code. Throws IllegalArgumentException for an unknown
     * ethnicity, gender or parameter code.
     */
    public static void getValue(int ethnicity, Patient patient, SpiroParameter param) {
        int group;
        switch (ethnicity) {
            case Patient.ETHNICITY_CAUCASIAN:
            case Patient.ETHNICITY_NORTH_EAST_ASIAN:
            case Patient.ETHNICITY_SOUTH_EAST_ASIAN:
            case Patient.ETHNICITY_OTHER:
                group = 0;
                break;
            case Patient.ETHNICITY_ARICAN_AMERICAN:
                group = 1;
                break;
            default:
                throw new IllegalArgumentException("No predicted values for ethnicity " + ethnicity);
        }
        int sex = patient.getGender();
        if (sex != Patient.GENDER_MALE && sex != Patient.GENDER_FEMALE)
            throw new IllegalArgumentException("No predicted values for gender " + sex);

        double age = patient.getAge();
        int row;
        switch (param.getCODE()) {
            case SpiroParameter.PARAMETER_FEV1_FVC:
                double[] r = RATIO[group][sex];
                param.setPredictedValue(r[0] + r[1] * age);
                return;
            case SpiroParameter.PARAMETER_FEV1:
                row = 0;
                break;
            case SpiroParameter.PARAMETER_FEV6:
                row = 1;
                break;
            case SpiroParameter.PARAMETER_FVC:
                row = 2;
                break;
            case SpiroParameter.PARAMETER_PEF:
                row = 3;
                break;
            case SpiroParameter.PARAMETER_FEF2575:
                row = 4;
                break;
            default:
                throw new IllegalArgumentException("No predicted values for parameter " + param.getCODE());
        }
        boolean young = age < (sex == Patient.GENDER_MALE ? 20 : 18);
        double[] b = EQUATIONS[group][2 * sex + (young ? 0 : 1)][row];
        double height = patient.getHeigth();
        param.setPredictedValue(b[0] + b[1] * age + b[2] * age * age + b[3] * height * height);
    }
}
