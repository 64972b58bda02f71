/*
 * Fills the local notification table through SQLiteHandler with 25 rows and checks that
 * getListNotif pages them newest first, twenty to a page, and that getNotif finds one by id.
 */
package com.norletia.tnsgadai.helpers;

import static org.junit.Assert.assertEquals;

import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.NotifMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SQLiteHandlerTest {

    @Test
    public void notificationsAreListedNewestFirstTwentyAPage() {
        SQLiteHandler db = new SQLiteHandler(AppController.getInstance());
        for (int i = 1; i <= 25; i++) {
            NotifMsg n = new NotifMsg();
            n.setId(String.valueOf(i));
            // Seconds run from 11 to 35, so each later id also has a later timestamp.
            n.setTanggal("2026-12-01 10:00:" + (10 + i));
            n.setMsg("pesan " + i);
            n.setTipe("broadcast");
            n.setRefid("R" + i);
            n.setUrlimg("");
            n.setIsRead(0);
            db.addNotif(n);
        }
        List<NotifMsg> page1 = db.getListNotif(1);
        // Page 1 is the twenty newest rows, ids 25 down to 6 (25 - 19).
        assertEquals(20, page1.size());
        assertEquals("25", page1.get(0).getId());
        assertEquals("pesan 25", page1.get(0).getMsg());
        assertEquals("6", page1.get(19).getId());
        // Page 2 holds the remaining five.
        assertEquals(5, db.getListNotif(2).size());
        assertEquals("R7", db.getNotif("7").getRefid());
    }
}
