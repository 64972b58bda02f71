/*
 * Gathers a member's balances, contact data and verification records into one object, built field
 * by field through setters. The balances are kept as text, not numbers. The nested records are
 * separate objects: two addresses, the personal data, the ID card, the bank account and the tax
 * number. A nested setter swaps in the whole object; it does not merge into the old one.
 */
package com.norletia.tnsgadai.others;

/**
 * The member's profile as member/profile gives it.
 */
public class DataProfile {
    /**
     * Each balance is kept as the text it arrived in, so formatting it as rupiah needs parsing
     * first, as Util.formatRupiah(String) does.
     */
    private String saldoRp;
    private String saldoEmas;
    private String saldoCashback;
    private String saldoPoin;
    private String reffCode;
    private String foto;
    private String nohp;
    private String pinStatus;
    private String kasta;
    private String agenId;
    private String email;
    /**
     * emailStatus, pinHash and isAktif have setters but no getters, so they can be filled here but
     * not read back through this class.
     */
    private String emailStatus;
    private String pinHash;
    private String isAktif;
    /**
     * homeAddr, mailAddr and dataDiri start as null, and their getters return null until they are
     * set. Callers must check for null before use.
     */
    private DataAddress homeAddr;
    private DataAddress mailAddr;
    private DataDiriku dataDiri;
    /**
     * ktp, bank and npwp are created up front, so their getters return an object even if the
     * profile never set one. A new MyBank or MyNpwp has status 0, which getStatusText shows as
     * "Belum Verifikasi". Passing null to the matching setter removes this.
     */
    private DataKtp ktp = new DataKtp();
    private MyBank bank = new MyBank();
    private MyNpwp npwp = new MyNpwp();

    public void setSaldoRp(String saldoRp) {
        this.saldoRp = saldoRp;
    }

    public String getSaldoRp() {
        return saldoRp;
    }

    public void setSaldoEmas(String saldoEmas) {
        this.saldoEmas = saldoEmas;
    }

    public String getSaldoEmas() {
        return saldoEmas;
    }

    public void setSaldoCashback(String saldoCashback) {
        this.saldoCashback = saldoCashback;
    }

    public String getSaldoCashback() {
        return saldoCashback;
    }

    public void setSaldoPoin(String saldoPoin) {
        this.saldoPoin = saldoPoin;
    }

    public String getSaldoPoin() {
        return saldoPoin;
    }

    public void setReffCode(String reffCode) {
        this.reffCode = reffCode;
    }

    public String getReffCode() {
        return reffCode;
    }

    public void setFoto(String foto) {
        this.foto = foto;
    }

    public String getFoto() {
        return foto;
    }

    public void setNohp(String nohp) {
        this.nohp = nohp;
    }

    public String getNohp() {
        return nohp;
    }

    public void setPinStatus(String pinStatus) {
        this.pinStatus = pinStatus;
    }

    public String getPinStatus() {
        return pinStatus;
    }

    public void setKasta(String kasta) {
        this.kasta = kasta;
    }

    public String getKasta() {
        return kasta;
    }

    public void setAgenId(String agenId) {
        this.agenId = agenId;
    }

    public String getAgenId() {
        return agenId;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setEmailStatus(String emailStatus) {
        this.emailStatus = emailStatus;
    }

    public void setPinHash(String pinHash) {
        this.pinHash = pinHash;
    }

    public void setIsAktif(String isAktif) {
        this.isAktif = isAktif;
    }

    public void setHomeAddr(DataAddress homeAddr) {
        this.homeAddr = homeAddr;
    }

    public DataAddress getHomeAddr() {
        return homeAddr;
    }

    public void setMailAddr(DataAddress mailAddr) {
        this.mailAddr = mailAddr;
    }

    public DataAddress getMailAddr() {
        return mailAddr;
    }

    public void setDataDiri(DataDiriku dataDiri) {
        this.dataDiri = dataDiri;
    }

    public DataDiriku getDataDiri() {
        return dataDiri;
    }

    public void setKtp(DataKtp ktp) {
        this.ktp = ktp;
    }

    public DataKtp getKtp() {
        return ktp;
    }

    public void setBank(MyBank bank) {
        this.bank = bank;
    }

    public MyBank getBank() {
        return bank;
    }

    public void setNpwp(MyNpwp npwp) {
        this.npwp = npwp;
    }

    public MyNpwp getNpwp() {
        return npwp;
    }
}
