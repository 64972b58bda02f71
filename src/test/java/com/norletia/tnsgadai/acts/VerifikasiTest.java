/*
 * Drives the account-verification screens end to end under Robolectric. Each test logs a member
 * in, opens the hub or one of its forms, fills fields and feeds camera and crop results through
 * the shadow activity. It then checks both the dialogs shown and what the backend recorded on that
 * member. The @Before step grants camera and storage permissions, makes an image-capture intent
 * resolvable and roots external storage in one folder, so photo() can find and write to the output
 * URI each form asks for. member() has to run before the hub opens, because it waits for UserCheck
 * to finish. hub() waits for a reloaded profile before reopening VeriAkun, so its status labels
 * reflect a submission just made.
 */
package com.norletia.tnsgadai.acts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.norletia.tnsgadai.AppTestBase;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.yalantis.ucrop.UCropActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

import javax.imageio.ImageIO;

import backend.Member;
import cn.pedant.SweetAlert.SweetAlertDialog;

/** Account verification: KTP with a selfie, NPWP and the bank account, from VeriAkun. */
public class VerifikasiTest extends AppTestBase {

    @Before
    public void device() {
        // the device: a camera app, its permissions granted, and the public DCIM folder
        shadowOf(AppController.getInstance()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.android.camera";
        camera.activityInfo.name = "com.android.camera.Camera";
        // Without this ResolveInfo, package-manager queries for ACTION_IMAGE_CAPTURE would find no
        // activity at all; with it they resolve to this one component.
        shadowOf(AppController.getInstance().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // one folder for all tests: FileProvider keeps the roots it found first
        Path sdcard = Paths.get("target", "sdcard").toAbsolutePath();
        // Root and public directories get the same absolute path, so DCIM lands under
        // target/sdcard, and the KTP test compares the photo path against that DCIM path.
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
        // mkdirs returns false when an earlier test already made the folder; the result is ignored
        // because only the folder's presence matters.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
    }

    /** A member logged in as the start leaves one: session checked and profile cached. */
    static Member member(String phone) {
        // The second argument is the PIN. Starting UserCheck with no intent and waiting until it
        // finishes is what leaves the session checked and the profile cached, which later VeriAkun
        // screens read.
        Member m = loggedIn(phone, "123456");
        UserCheck check = start(UserCheck.class, null);
        waitFor(check::isFinishing);
        return m;
    }

    /** The camera writes a w x h photo where the screen asked; then the crop screen does its work. */
    static void photo(Activity screen, int w, int h) throws Exception {
        // Pops the intent the screen launched on the preceding photo-button click, so each photo()
        // call must follow exactly one such click; EXTRA_OUTPUT is the URI the screen expects the
        // camera to fill.
        Intent camera = shadowOf(screen).getNextStartedActivity();
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream os = screen.getContentResolver().openOutputStream(out)) {
            // An all-black RGB image is enough, since only its size matters; ratio() reads the
            // size back after the crop has reshaped it.
            ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", os);
        }
        // RESULT_OK with no data is what a camera that wrote to EXTRA_OUTPUT returns; the screen
        // reacts by starting the crop activity, which is popped next.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(screen).getNextStartedActivity();
        // uCrop is built with the screen's own crop intent and run through setup, and its recorded
        // result code and data are handed back, so the screen receives the cropped file as it
        // would on a device.
        UCropActivity c = Robolectric.buildActivity(UCropActivity.class, crop).setup().get();
        shadowOf(screen).receiveResult(crop, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
    }

    /**
     * Taps confirm on the most recent dialog; the cast throws ClassCastException if that dialog is
     * not a SweetAlertDialog.
     */
    static void confirm() {
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getButton(SweetAlertDialog.BUTTON_CONFIRM).performClick();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The width / height of a Base64 JPEG the stand-in keeps. */
    static double ratio(Member m, String jenis) throws Exception {
        // Only the first berkas record with a matching jenis is measured. The MIME decoder is used
        // because it accepts line breaks inside the Base64 text.
        for (int i = 0; i < m.records("berkas").length(); i++) {
            JSONObject f = m.records("berkas").getJSONObject(i);
            if (f.getString("jenis").equals(jenis)) {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(f.getString("isi"))));
                return (double) img.getWidth() / img.getHeight();
            }
        }
        // Reached when nothing of that jenis was stored, failing the test with the missing name.
        throw new AssertionError("no " + jenis);
    }

    /** VeriAkun as the profile screen opens it once the app has reloaded the profile. */
    static VeriAkun hub(String after) {
        // Polls until the cached profile text contains a value just submitted, such as an ID or
        // account number, so the new VeriAkun reads updated statuses instead of those cached
        // before.
        waitFor(() -> AppController.getProfile().contains(after));
        return start(VeriAkun.class, null);
    }

    @Test
    public void ktpWithSelfieGoesToReview() throws Exception {
        Member m = member("081211110001");
        VeriAkun hub = start(VeriAkun.class, null);
        assertEquals("Belum Verifikasi", text(hub, R.id.akunDataKTP));
        hub.findViewById(R.id.layKTP).performClick();
        VeriAkunKtp ktp = (VeriAkunKtp) next(hub);
        ((TextView) ktp.findViewById(R.id.ktpNomer)).setText("3273011203900007");
        ((TextView) ktp.findViewById(R.id.ktpNama)).setText("Siti Rahmawati");
        ktp.findViewById(R.id.ktpFotoktp).performClick();
        // The KTP photo is square, yet the stored KTP image is checked below for a 4:3 ratio, so
        // the shape comes from the crop step, not the camera.
        photo(ktp, 640, 640);
        // the identity photo was taken in the app's own folder and is gone once shown
        File shot = new File(Uri.parse(ktp.mCurrentPhotpPath).getPath());
        // Fails if the file still exists or sits under public DCIM; the path itself is the failure
        // message.
        assertFalse(shot.getPath(), shot.exists() || shot.getPath().startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath()));
        ktp.findViewById(R.id.ktpFotodiri).performClick();
        photo(ktp, 600, 600);
        ktp.findViewById(R.id.ktpSave).performClick();
        // Save first asks for confirmation, and nothing is sent until confirm() taps it.
        assertTrue(dialogText(), dialogText().contains("Apakah data sudah benar?"));
        confirm();
        // The reply dialog is awaited by its title, and its body must carry the review message.
        waitFor(() -> dialogText().contains("Approve"));
        assertTrue(dialogText(), dialogText().contains("Data KTP terkirim dan sedang diverifikasi"));
        // Status 1 on the KTP record is what the reopened hub later shows as "Proses Verifikasi".
        assertEquals("3273011203900007 Siti Rahmawati 1", m.ktp.getString("id") + " " + m.ktp.getString("nama") + " " + m.ktp.getInt("status"));
        assertEquals(4 / 3.0, ratio(m, "ktp"), 0.01);
        // The 600 x 600 selfie ends up at 2:3 (width 2, height 3), unlike the 4:3 KTP image.
        assertEquals(2 / 3.0, ratio(m, "selfi"), 0.01);
        confirm();
        waitFor(ktp::isFinishing);

        hub = hub("3273011203900007");
        assertEquals("Proses Verifikasi", text(hub, R.id.akunDataKTP));
        hub.findViewById(R.id.layKTP).performClick();
        // Once the KTP is under review, its row shows a toast instead of opening the form again.
        assertEquals("KTP Anda dalam proses verifikasi.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ktpRefusedWhenShortWithoutPhotosOrTaken() throws Exception {
        // Another member already holds this NIK with status 1, so the later save with the same
        // number is refused.
        backend.addMember("081211119999", "rahasia123", "123456").ktp.put("id", "3273011203900099").put("status", 1);
        Member m = member("081211110002");
        VeriAkunKtp ktp = start(VeriAkunKtp.class, null);
        TextView nik = ktp.findViewById(R.id.ktpNomer);
        ((TextView) ktp.findViewById(R.id.ktpNama)).setText("Budi Santoso");
        // Twelve digits are rejected before any photo check. Validation therefore runs number
        // first, then KTP photo, then selfie, as the toasts below show in turn.
        nik.setText("327301120390");
        ktp.findViewById(R.id.ktpSave).performClick();
        assertEquals("Input valid No KTP!", ShadowToast.getTextOfLatestToast());
        nik.setText("3273011203900099");
        ktp.findViewById(R.id.ktpSave).performClick();
        assertEquals("Silahkan ambil foto KTP anda dulu!", ShadowToast.getTextOfLatestToast());
        ktp.findViewById(R.id.ktpFotoktp).performClick();
        photo(ktp, 400, 300);
        ktp.findViewById(R.id.ktpSave).performClick();
        assertEquals("Silahkan ambil foto KTP bersama Anda dulu!", ShadowToast.getTextOfLatestToast());
        ktp.findViewById(R.id.ktpFotodiri).performClick();
        photo(ktp, 400, 600);
        ktp.findViewById(R.id.ktpSave).performClick();
        confirm();
        waitFor(() -> dialogText().contains("Failed"));
        assertTrue(dialogText(), dialogText().contains("NIK sudah terdaftar pada akun lain"));
        // The refusal leaves status 0 and no stored files, and the form stays open for a
        // correction.
        assertEquals(0, m.ktp.getInt("status"));
        assertEquals(0, m.records("berkas").length());
        assertTrue(!ktp.isFinishing());
    }

    @Test
    public void photoTakenWhileTheScreenWasRecreated() throws Exception {
        ActivityController<VeriAkunKtp> ktp = Robolectric.buildActivity(VeriAkunKtp.class).setup();
        ktp.get().findViewById(R.id.ktpFotodiri).performClick();
        // Recreating between the tap and the result checks that the pending photo target survives
        // the activity being rebuilt. photo() then reads the camera intent and delivers results on
        // the new instance.
        ktp.recreate();
        photo(ktp.get(), 600, 900);
        assertTrue(((ImageView) ktp.get().findViewById(R.id.picSelfie)).getDrawable() != null);
        ActivityController<VeriAkunNpwp> npwp = Robolectric.buildActivity(VeriAkunNpwp.class).setup();
        npwp.get().findViewById(R.id.npwpFoto).performClick();
        npwp.recreate();
        photo(npwp.get(), 500, 500);
        assertTrue(((ImageView) npwp.get().findViewById(R.id.npwpPic)).getDrawable() != null);
    }

    @Test
    public void npwpAsksForStorageAgainAfterADenial() {
        shadowOf(AppController.getInstance()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        VeriAkunNpwp npwp = start(VeriAkunNpwp.class, null);
        // Storage is denied and the rationale flag set, yet tapping the photo button must still
        // produce a fresh request whose first permission is storage.
        shadowOf(npwp.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        npwp.findViewById(R.id.npwpFoto).performClick();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(npwp).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void npwpWithPhotoGoesToReview() throws Exception {
        Member m = member("081211110003");
        VeriAkun hub = start(VeriAkun.class, null);
        hub.findViewById(R.id.layNPWP).performClick();
        VeriAkunNpwp npwp = (VeriAkunNpwp) next(hub);
        TextView nomor = npwp.findViewById(R.id.npwpNomer);
        // Fifteen digits are refused with the format toast; the sixteen-digit number below passes.
        nomor.setText("092542943407000");
        npwp.findViewById(R.id.npwpSave).performClick();
        assertEquals("Masukkan no NPWP dengan format yang benar", ShadowToast.getTextOfLatestToast());
        nomor.setText("0092542943407000");
        npwp.findViewById(R.id.npwpSave).performClick();
        assertEquals("Silahkan ambil foto NPWP terlebih dahulu", ShadowToast.getTextOfLatestToast());
        npwp.findViewById(R.id.npwpFoto).performClick();
        // A square 500 x 500 photo is stored at 4:3 after cropping, as for the KTP.
        photo(npwp, 500, 500);
        npwp.findViewById(R.id.npwpSave).performClick();
        // Unlike the KTP form, no confirmation is tapped before the reply dialog appears.
        waitFor(() -> dialogText().contains("Data NPWP terkirim dan sedang diverifikasi"));
        assertEquals("0092542943407000", m.npwp.getString("nomor"));
        // The NPWP record keeps its status under sts, where the KTP record uses status.
        assertEquals(1, m.npwp.getInt("sts"));
        assertEquals(4 / 3.0, ratio(m, "npwp"), 0.01);
        confirm();
        waitFor(npwp::isFinishing);
        assertEquals("Proses Verifikasi", text(hub("0092542943407000"), R.id.akunStsnpwp));
    }

    @Test
    public void bankAccountPickedFromTheList() throws Exception {
        Member m = member("081211110004");
        VeriAkun hub = start(VeriAkun.class, null);
        assertEquals("Belum Verifikasi", text(hub, R.id.akunStsrek));
        hub.findViewById(R.id.layRek).performClick();
        VeriAkunRek rek = (VeriAkunRek) next(hub);
        AutoCompleteTextView bank = rek.findViewById(R.id.rekBank);
        // The bank list loads asynchronously, and the field has no adapter until it does.
        waitFor(() -> bank.getAdapter() != null);
        // Typing "man" filters the list to exactly one bank. Showing the dropdown and clicking row
        // 0 then fills in the full bank name.
        bank.setText("man");
        waitFor(() -> bank.getAdapter().getCount() == 1);
        bank.showDropDown();
        shadowOf(AppController.getInstance()).getLatestListPopupWindow().performItemClick(0);
        assertEquals("Bank Mandiri", bank.getText().toString());
        ((TextView) rek.findViewById(R.id.rekNama)).setText("Siti Rahmawati");
        ((TextView) rek.findViewById(R.id.rekNomer)).setText("1300012345678");
        rek.findViewById(R.id.rekSave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogText().contains("Set Akun Bank"));
        assertTrue(dialogText(), dialogText().contains("Rekening Bank Mandiri 1300012345678 terkirim dan sedang diverifikasi"));
        // Name, number and bank are stored as typed or picked, with sts 1 marking the account as
        // under review.
        assertEquals("Bank Mandiri Siti Rahmawati 1300012345678 1", m.bank.getString("bank") + " " + m.bank.getString("nama")
                + " " + m.bank.getString("norek") + " " + m.bank.getInt("sts"));
        confirm();
        waitFor(rek::isFinishing);
        assertEquals("Proses Verifikasi", text(hub("1300012345678"), R.id.akunStsrek));
    }

    @Test
    public void bankRefusedWhenNotInTheListOrUnreadable() throws Exception {
        Member m = member("081211110005");
        VeriAkunRek rek = start(VeriAkunRek.class, null);
        ((TextView) rek.findViewById(R.id.rekBank)).setText("Bank Antah Berantah");
        ((TextView) rek.findViewById(R.id.rekNama)).setText("Siti Rahmawati");
        ((TextView) rek.findViewById(R.id.rekNomer)).setText("1300012345678");
        // Waiting for the adapter ensures the bank list has loaded before saving.
        waitFor(() -> ((AutoCompleteTextView) rek.findViewById(R.id.rekBank)).getAdapter() != null);
        // The first setbank reply is HTML rather than JSON, which the app reports as a parse
        // error.
        backend.replyOnce("member/setbank", "<html>502 Bad Gateway</html>");
        rek.findViewById(R.id.rekSave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogText().contains("Parse Error"));
        // The retry gets an ordinary reply, which refuses a bank name that is not in the list.
        rek.findViewById(R.id.rekSave).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> dialogText().contains("Bank tidak dikenal, pilih bank dari daftar"));
        // Neither attempt changes the account status from 0.
        assertEquals(0, m.bank.getInt("sts"));
    }
}
