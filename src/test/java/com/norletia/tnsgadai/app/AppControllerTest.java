/*
 * Checks how AppController.setProfile parses a profile reply string into the DataProfile that
 * getDataProfile returns, for a reply with no optional sections, one with all sections, and one
 * whose address coordinates are empty strings.
 */
package com.norletia.tnsgadai.app;

import static org.junit.Assert.assertEquals;

import com.norletia.tnsgadai.others.DataProfile;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppControllerTest {

    @Test
    public void profileWithoutOptionalPartsHasEmptyKtpBankAndNpwp() throws Exception {
        // The data holds only the balance and the PIN status, with no identity, bank, tax or
        // address sections.
        AppController.setProfile(new JSONObject().put("status", "00").put("data",
                new JSONObject().put("saldo_rp", "5000").put("stspin", "ready")).toString());
        DataProfile p = AppController.getDataProfile();
        assertEquals("5000", p.getSaldoRp());
        assertEquals("ready", p.getPinStatus());
        // A missing identity section still yields an object, with status 0.
        assertEquals(0, p.getKtp().getStatus());
        // Missing bank and tax sections read as their unverified status text.
        assertEquals("Belum Verifikasi", p.getBank().getStatusText());
        assertEquals("Belum Verifikasi", p.getNpwp().getStatusText());
    }

    @Test
    public void profileWithAllPartsIsRead() throws Exception {
        JSONObject d = new JSONObject()
                .put("datadiri", new JSONObject().put("agenid", "AG7").put("nama_lengkap", "Sari"))
                .put("ktp", new JSONObject().put("id", "3174").put("status", 2))
                .put("bank", new JSONObject().put("bank", "BCA").put("sts", 1))
                .put("npwp", new JSONObject().put("nomor", "0912").put("sts", 2))
                .put("alamat", new JSONObject().put("alamat", "Jl. Mawar 1").put("kodepos", "40111"));
        AppController.setProfile(new JSONObject().put("status", "00").put("data", d).toString());
        DataProfile p = AppController.getDataProfile();
        assertEquals("AG7", p.getAgenId());
        assertEquals("Sari", p.getDataDiri().getNama());
        assertEquals("Ter-Verifikasi", p.getKtp().getStatusText());
        assertEquals("Proses Verifikasi", p.getBank().getStatusText());
        // The tax section's status is read from "sts", not from "status".
        assertEquals(2, p.getNpwp().getStatus());
        assertEquals("Jl. Mawar 1", p.getHomeAddr().getStreet());
    }

    @Test
    public void addressesWithEmptyCoordinatesAreReadAsZero() throws Exception {
        JSONObject d = new JSONObject()
                .put("alamat", new JSONObject().put("alamat", "Jl. Mawar 1").put("longitude", "").put("latitude", ""))
                .put("korespondensi", new JSONObject().put("alamat", "Jl. Melati 2").put("longitude", "").put("latitude", ""));
        AppController.setProfile(new JSONObject().put("status", "00").put("data", d).toString());
        DataProfile p = AppController.getDataProfile();
        // A delta of 0 asks for an exact zero.
        assertEquals(0, p.getHomeAddr().getLongitude(), 0);
        // The mailing address comes from the "korespondensi" section.
        assertEquals("Jl. Melati 2", p.getMailAddr().getStreet());
        assertEquals(0, p.getMailAddr().getLatitude(), 0);
    }
}
