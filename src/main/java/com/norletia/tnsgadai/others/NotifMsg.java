/*
 * Plain holder of one inbox entry, with a setter and a getter for each field. id, tanggal, msg,
 * tipe, refid and urlimg are text and isRead is an int. It is not Serializable.
 */
package com.norletia.tnsgadai.others;

/**
 * A notification kept in the local inbox.
 */
public class NotifMsg {
    private String id;
    private String tanggal;
    private String msg;
    private String tipe;
    private String refid;
    private String urlimg;
    /**
     * This flag is an int, not a boolean. A new instance reads 0 until setIsRead is called.
     */
    private int isRead;

    public void setId(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setTanggal(String tanggal) {
        this.tanggal = tanggal;
    }

    public String getTanggal() {
        return tanggal;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public void setTipe(String tipe) {
        this.tipe = tipe;
    }

    public String getTipe() {
        return tipe;
    }

    public void setRefid(String refid) {
        this.refid = refid;
    }

    public String getRefid() {
        return refid;
    }

    public void setUrlimg(String urlimg) {
        this.urlimg = urlimg;
    }

    public String getUrlimg() {
        return urlimg;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public int getIsRead() {
        return isRead;
    }
}
