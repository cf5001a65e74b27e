/*
 * Process-wide singleton holding one Object array that callers set and read, plus a static decimal
 * rounding helper.
 */
package com.zalsaren.ispirometry.ispirometry;

public class GlobalAPP {

    private static GlobalAPP ourInstance = new GlobalAPP();
    private Object[]  aValue;

    public static GlobalAPP getInstance() {
        return ourInstance;
    }

    private GlobalAPP() {

    }

    public void setObject ( Object[] anObject )
    {
        aValue = anObject;
    }

    public Object[] getObject( )
    {
        return aValue;
    }
    /**
     * Scales by 10^places, rounds to the nearest whole number, then scales back. For example,
     * 3.14159 with 2 places becomes 314.159, then 314, then 3.14. A negative places value throws.
     */
    public static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        return (double) Math.round(value) / factor;
    }

}
