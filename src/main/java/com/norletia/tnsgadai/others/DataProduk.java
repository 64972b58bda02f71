/*
 * Holds one product row as text fields, three double amounts and an int status, each set by its
 * own setter. Because it is Serializable, a whole product can be passed to another screen in an
 * Intent or a Bundle. Every field except jenis has a getter, so jenis can be stored but not read
 * back through this class.
 */
package com.norletia.tnsgadai.others;

import java.io.Serializable;

/**
 * A product: pulsa, bill payment or a printed gold piece.
 */
public class DataProduk implements Serializable {
    private String kode;
    private String judul;
    private String shortdesc;
    private String mapcode;
    private String deskripsi;
    private String operator;
    private String icon;
    private String jenis;
    /**
     * harga, cashback and berat read 0.0 until they are set. An amount that was never set
     * therefore cannot be told apart from a real zero.
     */
    private double harga;
    private double cashback;
    private double berat;
    /**
     * Reads 0 until setStatus is called; this class gives its codes no meaning.
     */
    private int status;

    public void setKode(String kode) {
        this.kode = kode;
    }

    public String getKode() {
        return kode;
    }

    public void setJudul(String judul) {
        this.judul = judul;
    }

    public String getJudul() {
        return judul;
    }

    public void setShortdesc(String shortdesc) {
        this.shortdesc = shortdesc;
    }

    public String getShortdesc() {
        return shortdesc;
    }

    public void setMapcode(String mapcode) {
        this.mapcode = mapcode;
    }

    public String getMapcode() {
        return mapcode;
    }

    public void setDeskripsi(String deskripsi) {
        this.deskripsi = deskripsi;
    }

    public String getDeskripsi() {
        return deskripsi;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getOperator() {
        return operator;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }

    public void setJenis(String jenis) {
        this.jenis = jenis;
    }

    public void setHarga(double harga) {
        this.harga = harga;
    }

    public double getHarga() {
        return harga;
    }

    public void setCashback(double cashback) {
        this.cashback = cashback;
    }

    public double getCashback() {
        return cashback;
    }

    public void setBerat(double berat) {
        this.berat = berat;
    }

    public double getBerat() {
        return berat;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
