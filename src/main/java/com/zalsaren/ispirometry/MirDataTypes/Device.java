/*
 * Describes a measuring device by name, serial number and MAC address, plus whether its oximeter
 * function is on; every field is a plain set-and-get value.
 */
package com.zalsaren.ispirometry.MirDataTypes;

public class Device {
    private String __Name;
    private String __SerialNumber;
    private String __MacAddress;
    /**
     * Defaults to false, so a Device reports no oximeter until setOximeterEnabled(true) is called.
     */
    private boolean __OximeterEnabled;

    public String getName() {
        return __Name;
    }
    public void setName(String name) {
        __Name = name;
    }
    public String getSerialNumber() {
        return __SerialNumber;
    }
    public void setSerialNumber(String serialNumber) {
        __SerialNumber = serialNumber;
    }
    public String getMacAddress() {
        return __MacAddress;
    }

    public void setMacAddress(String macAddress) {
        __MacAddress = macAddress;
    }

    public boolean getOximeterEnabled() {
        return __OximeterEnabled;
    }
    public void setOximeterEnabled(boolean oximeterEnabled) {
        __OximeterEnabled = oximeterEnabled;
    }
}
