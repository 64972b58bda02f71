/*
 * Holds one postal address with coordinates and region ids, and toString formats the readable
 * parts as a single comma-separated line.
 */
package com.norletia.tnsgadai.others;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataAddress implements Serializable {
    private double latitude;
    private double longitude;
    private String propId;
    private String propName;
    private String cityId;
    private String cityName;
    private String cityTipe;
    private String camatId;
    private String camatName;
    private String postCode;
    private String street;

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getPropId() {
        return propId;
    }

    public void setPropId(String propId) {
        this.propId = propId;
    }

    public String getCityId() {
        return cityId;
    }

    public void setCityId(String cityId) {
        this.cityId = cityId;
    }

    public String getPropName() {
        return propName;
    }

    public void setPropName(String propName) {
        this.propName = propName;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getCityTipe() {
        return cityTipe;
    }

    public void setCityTipe(String cityTipe) {
        this.cityTipe = cityTipe;
    }

    public String getCamatId() {
        return camatId;
    }

    public void setCamatId(String camatId) {
        this.camatId = camatId;
    }

    public String getCamatName() {
        return camatName;
    }

    public void setCamatName(String camatName) {
        this.camatName = camatName;
    }

    public String getPostCode() {
        return postCode;
    }

    public void setPostCode(String postCode) {
        this.postCode = postCode;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    @Override
    public String toString() {
        // Parts are collected in a fixed order: street, camat, city, province, postcode. Any part
        // that is null or empty is skipped. Coordinates, ids and cityTipe never appear in the
        // output.
        List<String> datae = new ArrayList<>();
        if (street != null && street.length() > 0) {
            datae.add(street);
        }
        if (camatName != null && camatName.length() > 0) {
            datae.add(camatName);
        }
        if (cityName != null && cityName.length() > 0) {
            datae.add(cityName);
        }
        if (propName != null && propName.length() > 0) {
            datae.add(propName);
        }
        if (postCode != null && postCode.length() > 0) {
            datae.add(postCode);
        }

        // If every part is empty, the loop never runs and the result is "".
        String ret = "";
        for (int i=0; i < datae.size(); i++) {
            // The first part is taken alone and each later part is prefixed with ", ", so the line
            // never starts with a separator. For example, street "Jl A", cityName "Kota B" and
            // postCode "123" give "Jl A, Kota B, 123".
            ret = (i < 1) ? datae.get(i) : (ret + ", " + datae.get(i));
        }
        return ret;
    }
}
