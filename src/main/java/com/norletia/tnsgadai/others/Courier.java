/*
 * Plain text holder for a courier's id, nama and aktif; unlike CourierSvc it is not Serializable.
 */
package com.norletia.tnsgadai.others;

/**
 * A courier company.
 */
public class Courier {
    private String id;
    private String nama;
    private String aktif;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setNama(String nama) {
        this.nama = nama;
    }

    public String getNama() {
        return nama;
    }

    public void setAktif(String aktif) {
        this.aktif = aktif;
    }
}
