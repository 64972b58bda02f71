/*
 * Caches app data in four SQLite tables and hands it back as model objects. Readers select c.* and
 * read cursor columns by position, so the column order in onCreate must match the indexes used in
 * getNotif, getListNotif, getCategory and getCategoryByPID. Category reads also call getHargaJual
 * for each row, so a positive price in the harga table replaces the stored jual price. Raising
 * DATABASE_VERSION sends an existing database through onUpgrade, which drops every table and
 * recreates it empty.
 */
package com.norletia.tnsgadai.helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norletia.tnsgadai.others.DataCategory;
import com.norletia.tnsgadai.others.NotifMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * Local SQLite cache for categories, per-category sell prices, banks and notifications. Each
 * public method but getHargaJual opens and closes its own database handle, and errors are
 * swallowed, so callers get defaults instead of exceptions.
 */
public class SQLiteHandler extends SQLiteOpenHelper {

    /**
     * Changing this number makes SQLiteOpenHelper run onUpgrade on existing installs, which drops
     * all four tables, so every cached row is lost.
     */
    private static final int DATABASE_VERSION = 3;
    private static final String DATABASE_NAME = "tnsgadai";
    private static final String TABEL_CAT = "kategori";
    private static final String TABEL_HRG = "harga";
    private static final String TABEL_BANK = "bank";
    private static final String TABEL_NOTIF = "notif";

    public SQLiteHandler(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order fixes the cursor indexes 0 to 8 used by the category readers. is_produk is
        // declared TEXT but written from and read back as an int.
        String CREATE_TABEL_CAT = " CREATE TABLE " + TABEL_CAT + " (cid INTEGER PRIMARY KEY, pid INTEGER, titel TEXT, " +
                "act TEXT, mapcode TEXT, is_produk TEXT, harga INTEGER, jual INTEGER, icon TEXT)";
        db.execSQL(CREATE_TABEL_CAT);

        // cid is the primary key, so each category has at most one override price, and a replace
        // on the same cid overwrites it.
        String CREATE_TABLE_PRICE = "CREATE TABLE IF NOT EXISTS " + TABEL_HRG + " (cid INT PRIMARY KEY, harga INTEGER)";
        db.execSQL(CREATE_TABLE_PRICE);

        String CREATE_TABLE_BANK = "CREATE TABLE IF NOT EXISTS " + TABEL_BANK + "(kode TEXT, bank TEXT, norek TEXT, " +
                "owner TEXT, icon TEXT, tipe TEXT, admin_bank INTEGER)";
        db.execSQL(CREATE_TABLE_BANK);

        // Cursor indexes 0 to 6 in both notification readers follow this column order. isread is
        // stored and read as an integer.
        String CREATE_TABLE_NOTIF = "CREATE TABLE IF NOT EXISTS " + TABEL_NOTIF +
                "(id TEXT, tanggal TEXT, msg TEXT, tipe TEXT, refid TEXT, urlimg TEXT, isread INTEGER)";
        db.execSQL(CREATE_TABLE_NOTIF);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // There is no migration path: whatever the old and new versions are, all tables are
        // dropped, and onCreate then rebuilds them with no rows.
        db.execSQL("DROP TABLE IF EXISTS " + TABEL_CAT);
        db.execSQL("DROP TABLE IF EXISTS " + TABEL_HRG);
        db.execSQL("DROP TABLE IF EXISTS " + TABEL_BANK);
        db.execSQL("DROP TABLE IF EXISTS " + TABEL_NOTIF);
        onCreate(db);
    }

    /**
     * replace overwrites a row only when a key conflicts. Exceptions are swallowed and the handle
     * is closed in finally, so a failed write leaves no trace.
     */
    public void addNotif(NotifMsg notif) {
        ContentValues val = new ContentValues();
        val.put("id", notif.getId());
        val.put("tanggal", notif.getTanggal());
        val.put("msg", notif.getMsg());
        val.put("tipe", notif.getTipe());
        val.put("refid", notif.getRefid());
        val.put("urlimg", notif.getUrlimg());
        val.put("isread", notif.getIsRead());

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.replace(TABEL_NOTIF, null, val);
        } catch (Exception e) {
        } finally {
            db.close();
        }
    }

    /**
     * Never returns null. When no row matches or the query throws, the caller gets a NotifMsg with
     * default fields. Only the first matching row is read.
     */
    public NotifMsg getNotif(String id) {
        NotifMsg ret = new NotifMsg();
        String sql = "SELECT c.* FROM " + TABEL_NOTIF + " c WHERE id = ? ";
        String[] param = {id};

        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, param);
            // On an empty cursor moveToFirst fails and isFirst is false, so no setter runs.
            cursor.moveToFirst();
            if (cursor.isFirst()) {
                ret.setId(cursor.getString(0));
                ret.setTanggal(cursor.getString(1));
                ret.setMsg(cursor.getString(2));
                ret.setTipe(cursor.getString(3));
                ret.setRefid(cursor.getString(4));
                ret.setUrlimg(cursor.getString(5));
                ret.setIsRead(cursor.getInt(6));
            }
            cursor.close();
        } catch (Exception e) {

        } finally {
            db.close();
        }
        return ret;
    }

    public List<NotifMsg> getListNotif(int page) {
        int limit = 20; // limit perpage
        // Pages are 1-based, and values below 1 count as page 1. For example, page 0 gives start
        // 0, and page 3 gives start (3 - 1) * 20 = 40, which returns rows 41 to 60.
        int start = ((page < 1 ? 1 : page) - 1) * limit;
        List<NotifMsg> hasil = new ArrayList<>();
        // id is a TEXT column: it is sorted as a number, so "10" comes above "9".
        String sql = "SELECT c.* FROM " + TABEL_NOTIF + " c ORDER BY CAST(id AS INTEGER) DESC LIMIT ?, ? ";
        // SQLite reads "LIMIT a, b" as offset a and count b, so start must come first.
        String[] param = {Integer.toString(start), Integer.toString(limit)};
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, param);
            cursor.moveToFirst();
            if (cursor.isFirst()) {
                // The do-while reads the row already positioned by moveToFirst, then advances
                // until moveToNext returns false.
                do {
                    NotifMsg ret = new NotifMsg();
                    ret.setId(cursor.getString(0));
                    ret.setTanggal(cursor.getString(1));
                    ret.setMsg(cursor.getString(2));
                    ret.setTipe(cursor.getString(3));
                    ret.setRefid(cursor.getString(4));
                    ret.setUrlimg(cursor.getString(5));
                    ret.setIsRead(cursor.getInt(6));
                    hasil.add(ret);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {

        } finally {
            db.close();
        }
        return hasil;
    }

    /**
     * hrg_agen goes into the harga column and hrg_jual into jual. Because cid is the primary key,
     * replace overwrites an existing category with the same cid.
     */
    public void addCategory(DataCategory dat) {
        ContentValues values = new ContentValues();
        values.put("cid", dat.getCid());
        values.put("pid", dat.getPid());
        values.put("titel", dat.getTitel());
        values.put("act", dat.getAction());
        values.put("mapcode", dat.getMapcode());
        values.put("is_produk", dat.getIs_produk());
        values.put("harga", dat.getHrg_agen());
        values.put("jual", dat.getHrg_jual());
        values.put("icon", dat.getUrlicon());

        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.replace(TABEL_CAT, null, values);
        } catch (Exception e) {
        } finally {
            db.close();
        }
    }

    /**
     * When no row matches, the result is a DataCategory with cid 0 and default fields, not null.
     */
    public DataCategory getCategory(int id) {
        DataCategory ret = new DataCategory();
        String sql = "SELECT c.* FROM " + TABEL_CAT + " c WHERE cid = ? ";
        String[] param = {Integer.toString(id)};
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, param);
            cursor.moveToFirst();
            if (cursor.isFirst()) {
                int cid = cursor.getInt(0);
                ret.setCid(cid);
                ret.setPid(cursor.getInt(1));
                ret.setTitel(cursor.getString(2));
                ret.setAction(cursor.getString(3));
                ret.setMapcode(cursor.getString(4));
                ret.setIs_produk(cursor.getInt(5));
                ret.setHrg_agen(cursor.getInt(6));
                ret.setHrg_jual(cursor.getInt(7));
                ret.setUrlicon(cursor.getString(8));
                // For example, a stored jual of 5000 with a harga row of 5500 gives 5500. A
                // missing harga row returns 0, so the 5000 stays.
                int hrg = getHargaJual(cid);
                if (hrg > 0) ret.setHrg_jual(hrg);
            }
            cursor.close();
        } catch (Exception e) {

        } finally {
            // This close also ends the handle that getHargaJual used, since that method leaves the
            // database open.
            db.close();
        }
        return ret;
    }

    /**
     * Returns 0 when no row exists or the query fails, so 0 means "no override". The shared
     * database stays open, as getCategory and getCategoryByPID still read their cursor on it.
     */
    public int getHargaJual(int cid) {
        int hrg = 0;
        String sql = "SELECT harga FROM " + TABEL_HRG + " WHERE cid = ? ";
        String[] param = {Integer.toString(cid)};
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, param);
            cursor.moveToFirst();
            if (cursor.isFirst()) {
                hrg = cursor.getInt(0);
            }
            cursor.close();
        } catch (Exception e) {
        }
        return hrg;
    }

    /**
     * Returns every category whose pid matches, or an empty list. The query has no ORDER BY, so
     * the order is whatever SQLite returns.
     */
    public List<DataCategory> getCategoryByPID(int pid) {
        List<DataCategory> hasil = new ArrayList<>();
        String sql = "SELECT c.* FROM " + TABEL_CAT + " c WHERE pid = ? ";
        String[] param = {Integer.toString(pid)};
        SQLiteDatabase db = this.getReadableDatabase();
        try {
            Cursor cursor = db.rawQuery(sql, param);
            cursor.moveToFirst();
            if (cursor.isFirst()) {
                do {
                    int cid = cursor.getInt(0);
                    DataCategory ret = new DataCategory();
                    ret.setCid(cid);
                    ret.setPid(cursor.getInt(1));
                    ret.setTitel(cursor.getString(2));
                    ret.setAction(cursor.getString(3));
                    ret.setMapcode(cursor.getString(4));
                    ret.setIs_produk(cursor.getInt(5));
                    ret.setHrg_agen(cursor.getInt(6));
                    ret.setHrg_jual(cursor.getInt(7));
                    ret.setUrlicon(cursor.getString(8));
                    int hrg = getHargaJual(cid);
                    // The same override rule as in getCategory applies to each row: only a
                    // positive harga price replaces jual.
                    if (hrg > 0) ret.setHrg_jual(hrg);
                    hasil.add(ret);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception e) {

        } finally {
            db.close();
        }
        return hasil;
    }
}
