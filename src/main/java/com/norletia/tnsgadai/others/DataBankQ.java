/*
 * Mutable holder for one bank entry: code, name, account number, owner, icon, type and an admin
 * amount, the same set of values as a row of the bank table in SQLiteHandler.
 */
package com.norletia.tnsgadai.others;

public class DataBankQ {
    private String kodebank;
    private String bank;
    private String norek;
    private String owner;
    private String icon;
    /**
     * Defaults to 0 when setAdmin is never called, so an unset fee reads as zero rather than as a
     * missing value.
     */
    private int admin = 0;
    private String tipe;



    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getBank() {
        return bank;
    }

    public String getIcon() {
        return icon;
    }

    public String getKodebank() {
        return kodebank;
    }

    public String getNorek() {
        return norek;
    }

    public String getOwner() {
        return owner;
    }

    public String getTipe() {
        return tipe;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public void setKodebank(String kodebank) {
        this.kodebank = kodebank;
    }

    public void setNorek(String norek) {
        this.norek = norek;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public void setTipe(String tipe) {
        this.tipe = tipe;
    }

    public int getAdmin() {
        return admin;
    }

    public void setAdmin(int admin) {
        this.admin = admin;
    }
}
