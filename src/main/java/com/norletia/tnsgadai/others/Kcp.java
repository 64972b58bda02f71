/*
 * Holds one branch office as text fields set one by one; being Serializable, it can be put whole
 * in an Intent or Bundle. Only nama and alamat have getters, so the region fields, kodepos, subid,
 * id and aktif are stored but cannot be read back through this class.
 */
package com.norletia.tnsgadai.others;

import java.io.Serializable;

/**
 * A branch office where printed gold can be picked up.
 */
public class Kcp implements Serializable {
    private String id;
    private String nama;
    private String alamat;
    private String prop;
    private String kabkota;
    private String camat;
    private String subid;
    private String kodepos;
    private String aktif;

    public void setId(String id) {
        this.id = id;
    }

    public void setNama(String nama) {
        this.nama = nama;
    }

    public String getNama() {
        return nama;
    }

    public void setAlamat(String alamat) {
        this.alamat = alamat;
    }

    public String getAlamat() {
        return alamat;
    }

    public void setProp(String prop) {
        this.prop = prop;
    }

    public void setKabkota(String kabkota) {
        this.kabkota = kabkota;
    }

    public void setCamat(String camat) {
        this.camat = camat;
    }

    public void setSubid(String subid) {
        this.subid = subid;
    }

    public void setKodepos(String kodepos) {
        this.kodepos = kodepos;
    }

    public void setAktif(String aktif) {
        this.aktif = aktif;
    }
}
