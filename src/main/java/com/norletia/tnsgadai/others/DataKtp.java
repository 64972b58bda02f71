/*
 * Mutable, serializable holder for an identity card's number, name and verification status, with
 * getStatusText mapping the status code to a label.
 */
package com.norletia.tnsgadai.others;

import java.io.Serializable;

public class DataKtp implements Serializable {
    private String nik;
    private String nama;
    private int status;

    public void setNama(String nama) {
        this.nama = nama;
    }

    public String getNama() {
        return nama;
    }

    public String getNik() {
        return nik;
    }

    public void setNik(String nik) {
        this.nik = nik;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Status 1 and 2 have their own labels. Status 0 and any value outside 0 to 2, such as -1 or
     * 5, fall back to the "Belum Verifikasi" label.
     */
    public String getStatusText() {
        String sts = "Belum Verifikasi";
        switch (status) {
            case 0:
                sts = "Belum Verifikasi";
                break;
            case 1:
                sts = "Proses Verifikasi";
                break;
            case 2:
                sts = "Ter-Verifikasi";
                break;
        }
        return sts;
    }

    @Override
    public String toString() {
        return "DataKtp{" +
                "nik='" + nik + '\'' +
                ", nama='" + nama + '\'' +
                ", status=" + status +
                '}';
    }
}
