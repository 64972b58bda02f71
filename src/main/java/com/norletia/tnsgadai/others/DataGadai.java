/*
 * Serializable record of one pawn entry. Amounts are doubles, terms are strings, and an expiry
 * flag is worked out when the expiry date is set. setExpiry is the only method that updates
 * isExpired. The flag is fixed at that moment and does not change as time passes, so it reflects
 * the clock at the time of the call.
 */
package com.norletia.tnsgadai.others;

import java.io.Serializable;
import java.util.Date;

public class DataGadai implements Serializable {
    String id;
    String durasi;
    String sewaModal;
    String admin;
    String masaTenggang;
    String aktif;
    String skb;
    String taksiran;
    int status;
    String tanggal;
    double nominal;
    double denda;
    double bayar;
    double gram;
    /**
     * Stays false until setExpiry runs, and it is not included in toString.
     */
    boolean isExpired = false;

    public boolean isExpired() {
        return isExpired;
    }

    public int getStatus() {
        return status;
    }

    public String getTanggal() {
        return tanggal;
    }

    /**
     * Returns the same masaTenggang field that getMasaTenggang returns.
     */
    public String getExpiry() {
        return masaTenggang;
    }

    public double getBayar() {
        return bayar;
    }

    public double getDenda() {
        return denda;
    }

    public double getNominal() {
        return nominal;
    }

    public double getGram() {
        return gram;
    }

    public void setDenda(double denda) {
        this.denda = denda;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTanggal(String tanggal) {
        this.tanggal = tanggal;
    }

    public void setGram(double gram) {
        this.gram = gram;
    }

    public void setBayar(double bayar) {
        this.bayar = bayar;
    }

    /**
     * Parses the string with Util.str2date and compares the result with the current time. The
     * entry counts as expired when now is at or after the parsed instant. For example, an expiry
     * one day in the past sets isExpired to true, and one in the future sets it to false.
     */
    public void setExpiry(String expiry) {
        Date exp = Util.str2date(expiry);
        Date now = new Date();
        boolean isExp = false;
        try {
            // compareTo returns 0 only for equal millisecond times, so the inner branch treats the
            // exact instant as expired. A later now takes the else branch.
            if (now.compareTo(exp) >= 0) {
                if (now.compareTo(exp) == 0) {
                    if (exp.getTime() >= now.getTime()) {
                        isExp = true;
                    }
                } else {
                    isExp = true;
                }
            }
        } catch (Exception e){}
        isExpired = isExp;
        // The raw string is stored whether or not parsing succeeded.
        masaTenggang = expiry;
    }

    public void setNominal(double nominal) {
        this.nominal = nominal;
    }

    public void setTaksiran(String taksiran) {
        this.taksiran = taksiran;
    }

    public void setAdmin(String admin) {
        this.admin = admin;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setDurasi(String durasi) {
        this.durasi = durasi;
    }

    public void setSewaModal(String sewaModal) {
        this.sewaModal = sewaModal;
    }

    public void setAktif(String aktif) {
        this.aktif = aktif;
    }

    /**
     * Writes the same field as setExpiry but leaves isExpired as it was, so the two can disagree.
     */
    public void setMasaTenggang(String masaTenggang) {
        this.masaTenggang = masaTenggang;
    }

    public void setSkb(String skb) {
        this.skb = skb;
    }

    public String getId() {
        return id;
    }

    public String getAdmin() {
        return admin;
    }

    public String getDurasi() {
        return durasi;
    }

    public String getAktif() {
        return aktif;
    }

    public String getMasaTenggang() {
        return masaTenggang;
    }

    public String getSewaModal() {
        return sewaModal;
    }

    public String getSkb() {
        return skb;
    }

    public String getTaksiran() {
        return taksiran;
    }

    @Override
    public String toString() {
        return "DataGadai{" +
                "id='" + id + '\'' +
                ", durasi='" + durasi + '\'' +
                ", sewaModal='" + sewaModal + '\'' +
                ", admin='" + admin + '\'' +
                ", masaTenggang='" + masaTenggang + '\'' +
                ", aktif='" + aktif + '\'' +
                ", skb='" + skb + '\'' +
                ", taksiran='" + taksiran + '\'' +
                ", status='" + status + '\'' +
                ", tanggal='" + tanggal + '\'' +
                ", nominal=" + nominal +
                ", denda=" + denda +
                ", bayar=" + bayar +
                ", gram=" + gram +
                '}';
    }
}
