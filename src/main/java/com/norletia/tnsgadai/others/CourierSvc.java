/*
 * Holds one courier service row as text fields plus a numeric ongkir, each filled by a setter.
 * Because it is Serializable, an instance can be handed on in an Intent or a Bundle.
 */
package com.norletia.tnsgadai.others;

import java.io.Serializable;

/**
 * One service of a courier, with its fee and delivery time.
 */
public class CourierSvc implements Serializable {
    private String kurir;
    private String id;
    private String desc;
    private String etd;
    private String note;
    /**
     * This is the only numeric field. It reads 0.0 until setOngkir is called, while the text
     * fields read null.
     */
    private double ongkir;

    public void setKurir(String kurir) {
        this.kurir = kurir;
    }

    public String getKurir() {
        return kurir;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setEtd(String etd) {
        this.etd = etd;
    }

    public String getEtd() {
        return etd;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setOngkir(double ongkir) {
        this.ongkir = ongkir;
    }

    public double getOngkir() {
        return ongkir;
    }
}
