/*
 * Mutable, serializable holder for one news item: id, topic, date string and a count.
 */
package com.norletia.tnsgadai.others;

import java.io.Serializable;

public class DataNews implements Serializable {
    private String id;
    private String topik;
    private String tgl;
    /**
     * Starts at 0 unless setCount is called.
     */
    private int count = 0;

    public String getId() {
        return id;
    }

    public String getTopik() {
        return topik;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTopik(String topik) {
        this.topik = topik;
    }

    public String getTgl() {
        return tgl;
    }

    public void setTgl(String tgl) {
        this.tgl = tgl;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
