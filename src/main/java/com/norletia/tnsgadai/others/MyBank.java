package com.norletia.tnsgadai.others;

import java.io.Serializable;

/**
 * The member's own bank account with its verification status.
 */
public class MyBank implements Serializable {
    /**
     * norek is a string, so leading zeros of an account number are kept.
     */
    private String bank;
    private String nama;
    private String norek;
    private int status;

    public void setBank(String bank) {
        this.bank = bank;
    }

    public void setNama(String nama) {
        this.nama = nama;
    }

    public void setNorek(String norek) {
        this.norek = norek;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }

    /**
     * 0, 1 and 2 map to their own labels, as DataKtp has them.
     */
    public String getStatusText() {
        // This default label covers 0 and every status other than 1 or 2, so an unknown value
        // reads as not yet verified.
        String sts = "Belum Verifikasi";
        switch (status) {
            case 1:
                sts = "Proses Verifikasi";
                break;
            case 2:
                sts = "Ter-Verifikasi";
                break;
        }
        return sts;
    }
}
