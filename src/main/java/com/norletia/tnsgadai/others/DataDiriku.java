/*
 * Mutable, serializable holder for a person's basic identity details, with getSex turning the
 * stored code into a full label.
 */
package com.norletia.tnsgadai.others;

import java.io.Serializable;

public class DataDiriku implements Serializable {
    private String nama;
    private String sex;
    private String marital;
    private String tglLahir;
    private String agama;
    private String status;
    private String tmpLahir;

    public String getNama() {
        return nama;
    }

    public void setNama(String nama) {
        this.nama = nama;
    }

    public String getSex() {
        // This default is returned only when sex is null or empty. Any non-empty value returns a
        // full word instead, so the result is not always in the same form.
        String jkel = "L";
        if (sex != null && sex.length() > 0) {
            // Only the first character counts, compared case-insensitively: "p" or "P..." gives
            // "Perempuan", and any other first letter gives "Laki-laki". The getter therefore
            // never returns the raw value passed to setSex.
            jkel = (sex.substring(0,1).equalsIgnoreCase("P") ? "Perempuan" : "Laki-laki");
        }
        return jkel;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getMarital() {
        return marital;
    }

    public String getTglLahir() {
        return tglLahir;
    }


    public String getAgama() {
        return agama;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTmpLahir() {
        return tmpLahir;
    }

    public void setAgama(String agama) {
        this.agama = agama;
    }

    public void setTmpLahir(String tmpLahir) {
        this.tmpLahir = tmpLahir;
    }

    public void setMarital(String marital) {
        this.marital = marital;
    }

    public void setTglLahir(String tglLahir) {
        this.tglLahir = tglLahir;
    }

    public String getStatus() {
        return status;
    }
}
