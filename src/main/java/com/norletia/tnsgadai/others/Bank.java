/*
 * Holds one bank record as text fields that are set one at a time. Because it is Serializable, a
 * whole instance can be put in an Intent extra or a Bundle. Only id, nama and icon have getters.
 */
package com.norletia.tnsgadai.others;

import java.io.Serializable;

/**
 * A bank that money can be sent to or an account held at.
 */
public class Bank implements Serializable {
    private String id;
    private String kode;
    private String nama;
    private String admin;
    private String icon;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setKode(String kode) {
        this.kode = kode;
    }

    public void setNama(String nama) {
        this.nama = nama;
    }

    public String getNama() {
        return nama;
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getIcon() {
        return icon;
    }
}
