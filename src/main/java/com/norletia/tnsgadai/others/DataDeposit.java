/*
 * Plain holder of one deposit ticket's fields, set one at a time. It is not Serializable, so it
 * cannot go into an Intent as a Serializable extra.
 */
package com.norletia.tnsgadai.others;

/**
 * A top-up deposit ticket.
 */
public class DataDeposit {
    private String id;
    private String tgl;
    private String bank;
    /**
     * jumlah is text, so showing it as money means parsing it, as Util.formatRupiah(String) does.
     */
    private String jumlah;
    /**
     * Reads 0 until setStatus is called.
     */
    private int status;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setTgl(String tgl) {
        this.tgl = tgl;
    }

    public String getTgl() {
        return tgl;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getBank() {
        return bank;
    }

    public void setJumlah(String jumlah) {
        this.jumlah = jumlah;
    }

    public String getJumlah() {
        return jumlah;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
