package com.norletia.tnsgadai.others;

import java.io.Serializable;

/**
 * The member's tax number (NPWP) with its verification status.
 */
public class MyNpwp implements Serializable {
    /**
     * nomor is a string, which keeps any leading zeros and punctuation of the tax number.
     */
    private String nomor;
    private String pic;
    private int status;

    public void setNomor(String nomor) {
        this.nomor = nomor;
    }

    public void setPic(String pic) {
        this.pic = pic;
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
        // Any status besides 1 and 2, 0 included, falls back to this label. The three labels match
        // MyBank's word for word.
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
