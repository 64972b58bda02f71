/*
 * Mutable, serializable model of one category or product node, linked to its parent through pid.
 * SQLiteHandler stores cid, pid, titel, action, mapcode, is_produk, urlicon, hrg_agen and
 * hrg_jual. A category rebuilt from that cache therefore comes back with deskripsi, icon,
 * is_available, tipe, hits and dihapus at their defaults.
 */
package com.norletia.tnsgadai.others;

import java.io.Serializable;

public class DataCategory implements Serializable {
    private String titel;
    private String urlicon;
    private String action;
    private String mapcode;
    private String deskripsi;
    /**
     * icon is an int and kept separate from the String urlicon. Only urlicon is written to the
     * category cache.
     */
    private int icon;
    private int cid;
    /**
     * Parent cid. SQLiteHandler.getCategoryByPID selects children by matching this value.
     */
    private int pid;
    private int is_available;
    private String tipe;
    private int is_produk;
    private int hits;
    /**
     * Written to the cache's harga column. It is 0 when never set.
     */
    private int hrg_agen = 0;
    /**
     * Written to the jual column. On reads from the cache it may be replaced by a positive
     * override price from the harga table.
     */
    private int hrg_jual = 0;
    /**
     * Defaults to 0 and is not part of the cached columns.
     */
    private int dihapus = 0;

    public void setTipe(String tipe) {
        this.tipe = tipe;
    }

    public String getTipe() {
        return tipe;
    }

    public int getIcon() {
        return icon;
    }

    public String getTitel() {
        return titel;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setTitel(String titel) {
        this.titel = titel;
    }

    public void setUrlicon(String urlicon) {
        this.urlicon = urlicon;
    }

    public String getUrlicon() {
        return urlicon;
    }

    public int getCid() {
        return cid;
    }

    public int getPid() {
        return pid;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public void setIs_available(int is_available) {
        this.is_available = is_available;
    }

    public int getIs_available() {
        return is_available;
    }

    public int getHits() {
        return hits;
    }

    public void setHits(int hits) {
        this.hits = hits;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    public String getMapcode() {
        return mapcode;
    }

    public void setMapcode(String mapcode) {
        this.mapcode = mapcode;
    }

    public int getIs_produk() {
        return is_produk;
    }

    public void setIs_produk(int is_produk) {
        this.is_produk = is_produk;
    }

    public int getHrg_agen() {
        return hrg_agen;
    }

    public void setHrg_agen(int hrg_agen) {
        this.hrg_agen = hrg_agen;
    }

    public void setHrg_jual(int hrg_jual) {
        this.hrg_jual = hrg_jual;
    }

    public int getHrg_jual() {
        return hrg_jual;
    }

    public String getDeskripsi() {
        return deskripsi;
    }

    public void setDeskripsi(String deskripsi) {
        this.deskripsi = deskripsi;
    }

    public int getDihapus() {
        return dihapus;
    }

    public void setDihapus(int dihapus) {
        this.dihapus = dihapus;
    }

    @Override
    public String toString() {
        // Lists every field except tipe.
        return "DataCategory{" +
                "titel='" + titel + '\'' +
                ", urlicon='" + urlicon + '\'' +
                ", action='" + action + '\'' +
                ", mapcode='" + mapcode + '\'' +
                ", deskripsi='" + deskripsi + '\'' +
                ", icon=" + icon +
                ", cid=" + cid +
                ", pid=" + pid +
                ", is_available=" + is_available +
                ", is_produk=" + is_produk +
                ", hits=" + hits +
                ", hrg_agen=" + hrg_agen +
                ", hrg_jual=" + hrg_jual +
                ", dihapus=" + dihapus +
                '}';
    }
}
