/*
 * Plain value holder for an area: a name, a telephone code kept as text and an int
 * telephone-number length. The constructor sets all three together, and each one can be read or
 * replaced through its own getter and setter. Nothing here checks or limits the values.
 */
package com.solvador.map.beans;

public class Area {

    private String areaName;
    private String areaTelCode;
    private int telNumLength;

    public Area(String areaName, String areaTelCode, int telNumLength) {
        this.areaName = areaName;
        this.areaTelCode = areaTelCode;
        this.telNumLength = telNumLength;
    }

    public String getAreaName() {
        return areaName;
    }

    public void setAreaName(String areaName) {
        this.areaName = areaName;
    }

    public String getAreaTelCode() {
        return areaTelCode;
    }

    public void setAreaTelCode(String areaTelCode) {
        this.areaTelCode = areaTelCode;
    }

    public int getTelNumLength() {
        return telNumLength;
    }

    public void setTelNumLength(int telNumLength) {
        this.telNumLength = telNumLength;
    }
}
