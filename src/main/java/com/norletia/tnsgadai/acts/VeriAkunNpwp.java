/*
 * Lets the user type a tax number and attach a cropped photo of the card, then uploads both to the
 * server. A tap on the photo button checks storage and then camera permission before the camera
 * writes into a file from createImageFile. onActivityResult passes that file to uCrop and then to
 * showImage, which decodes it into the npwp bitmap. The save button needs both the number and the
 * bitmap before doSimpan posts them as JSON. mCurrentPhotpPath links the capture step to the crop
 * step, and sweetAlert is shared by every dialog helper.
 */
package com.norletia.tnsgadai.acts;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.FileUtils;
import com.norletia.tnsgadai.others.Util;
import com.yalantis.ucrop.UCrop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VeriAkunNpwp extends AppCompatActivity {

    private static final String TAG = VeriAkunNpwp.class.getSimpleName();

    private ImageView picNpwp;
    private LinearProgressIndicator indicator;
    /**
     * Holds "file:" plus the absolute path of the latest capture file. createImageFile sets it,
     * onActivityResult reads it, and onSaveInstanceState keeps it across recreation.
     */
    String mCurrentPhotpPath;

    private MaterialButton btnFoto, btnSave;

    private TextInputEditText txNonpwp;

    /**
     * Permission request codes: 1 for the camera and 2 for storage writes.
     * onRequestPermissionsResult only reacts to 1.
     */
    final static int RequestPermissionCode = 1;
    final static int RequestPermissionWriteCode = 2;
    /**
     * URI handed to the camera app as EXTRA_OUTPUT. It is a FileProvider content URI on Android 7
     * and later, and a plain file URI below that.
     */
    private Uri mImageCaptureUri;
    /**
     * Decoded cropped photo. It stays null until a crop is decoded, and the save button refuses to
     * upload while it is null.
     */
    private Bitmap npwp;
    /**
     * Tells the camera result apart from UCrop.REQUEST_CROP in onActivityResult.
     */
    static final int REQUEST_IMAGE_CAPTURE = 200;

    private SweetAlertDialog sweetAlert;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_veri_akun_npwp);
        // Restored before anything else because the activity can be destroyed while the camera app
        // is in front. Without this, the capture result would come back with no path to crop.
        if (savedInstanceState != null) mCurrentPhotpPath = savedInstanceState.getString("photoPath");
        initToolbar();
        initView();
        // Camera permission is asked as soon as the screen opens. Storage permission is only asked
        // when the photo button is tapped.
        EnableRuntimePermissionToAccessCamera();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoPath", mCurrentPhotpPath);
    }

    private void ambilFoto() {
        Intent fotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            File file = createImageFile();
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                mImageCaptureUri = FileProvider.getUriForFile(this,
                        "com.norletia.tnsgadai.debug.fileprovider",
                        file);
            } else {
                mImageCaptureUri = Uri.fromFile(file);
            }
            // If no app handles the capture intent, nothing is launched and no message is shown.
            if (fotoIntent.resolveActivity(getPackageManager()) != null) {
                fotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                startActivityForResult(fotoIntent, REQUEST_IMAGE_CAPTURE);
            }
        } catch (IOException e) {
            e.printStackTrace();

        }
    }

    public void EnableRuntimePermissionToWriteExt() {
        // shouldShowRequestPermissionRationale is true only after an earlier denial, so the toast
        // explains the request only then. The request itself is made every time.
        if (ActivityCompat.shouldShowRequestPermissionRationale(VeriAkunNpwp.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(VeriAkunNpwp.this, "WRITE External permission allows us to Access CAMERA app", Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(VeriAkunNpwp.this, new String[]{
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, RequestPermissionWriteCode);
    }

    /**
     * Names look like TNS_20240101_120000_<random>.jpg. createTempFile appends a unique suffix, so
     * two shots in the same second do not collide. The file lands in the app's own pictures folder
     * and is deleted once showImage has read it.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "TNS_" + timeStamp+"_";
        File storgeDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storgeDir);
        // The "file:" prefix makes Uri.parse in onActivityResult produce a file-scheme URI that
        // uCrop can read and overwrite.
        mCurrentPhotpPath = "file:"+image.getAbsolutePath();
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or crop stops here and leaves the shown photo and npwp as they were.
        if (resultCode != RESULT_OK) return;
        Uri resultUri;
        switch (requestCode){
            case REQUEST_IMAGE_CAPTURE:
                // The camera wrote to EXTRA_OUTPUT, so the stored path is used rather than data.
                resultUri = Uri.parse(mCurrentPhotpPath);
                // The same URI is both source and destination, so the crop overwrites the captured
                // file in place.
                openCropActivity(resultUri, resultUri);
                break;
            case UCrop.REQUEST_CROP:
                // The crop output is the destination given in openCropActivity, which is the
                // original capture file.
                resultUri = UCrop.getOutput(data);
                showImage(resultUri);
                break;
        }
    }

    /**
     * If the file cannot be opened, inputStream stays null and decodeStream returns null. npwp
     * then becomes null and the save button asks for a photo again. The stream is closed and the
     * file deleted once decoded.
     */
    private void showImage(Uri uri) {
        InputStream inputStream = null;
        File file = null;
        try {
            file = FileUtils.getFile(this, uri);
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        npwp = BitmapFactory.decodeStream(inputStream);
        try {
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (file != null) file.delete();
        picNpwp.setImageBitmap(npwp);

    }

    private void openCropActivity(Uri source, Uri destination) {
        // The result keeps a 4:3 shape and is capped at 800 pixels on each side, for example 800
        // by 600.
        UCrop.of(source, destination)
                .withMaxResultSize(800, 800)
                .withAspectRatio(4,3)
                .start(this);
    }

    private void initView() {
        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);
        picNpwp = (ImageView) findViewById(R.id.npwpPic);
        indicator = (LinearProgressIndicator) findViewById(R.id.indicator);
        txNonpwp = (TextInputEditText) findViewById(R.id.npwpNomer);

        btnFoto = (MaterialButton) findViewById(R.id.npwpFoto);
        btnFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //checkPermission
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    EnableRuntimePermissionToWriteExt();
                } else if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    EnableRuntimePermissionToAccessCamera();
                } else {
                    ambilFoto();
                }

            }
        });
        btnSave = (MaterialButton) findViewById(R.id.npwpSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String nopwp = txNonpwp.getText().toString().trim();
                // Only the length of the trimmed text is checked. Fifteen characters are rejected,
                // and sixteen or more of any kind pass.
                if (nopwp.length() < 16) {
                    doToast("Masukkan no NPWP dengan format yang benar");
                    return;
                }
                if (npwp == null){
                    doToast("Silahkan ambil foto NPWP terlebih dahulu");
                    return;
                }
                doSimpan(nopwp);
            }
        });
    }

    /**
     * Shows the progress dialog, encodes npwp and posts the number, image and file name to
     * member/setnpwp. The outcome replaces the progress dialog through defaultDialog.
     */
    private void doSimpan(String nonpwp) {
        loaderDialog();
        String path = "member/setnpwp";
        // Photo as Base64-encoded JPEG
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // The bitmap is re-encoded at quality 100, so the upload size depends on the cropped
        // pixels rather than on the original file.
        npwp.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        // Base64.DEFAULT wraps the output with line breaks every 76 characters.
        String fileNpwp = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);

        JSONObject prm = new JSONObject();
        try {
            prm.put("npwp", nonpwp);
            prm.put("image", fileNpwp);
            // The file name is built from the number as typed, for example "1234567890123456.jpg".
            prm.put("namafile", nonpwp + ".jpg");
        } catch (JSONException e) {
            // request is still sent with whatever was put
        } finally {
            Util.doPost(path, prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "onResponse: " + response);
                    try {
                        JSONObject ob = new JSONObject(response);
                        // A reply without status falls back to "99" and goes down the error
                        // branch. A reply without msg shows the whole raw response instead.
                        String sts = ob.optString("status", "99");
                        String msg = ob.optString("msg", response);
                        if (sts.equalsIgnoreCase("00")) {
                            AppController.reloadProfile();
                            succedDialog("Upload NPWP", msg);
                            // The listener is attached after succedDialog, so it belongs to the
                            // success dialog now held in sweetAlert. Closing that dialog ends the
                            // screen, while error dialogs leave it open for another try.
                            sweetAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    finish();
                                }
                            });
                        } else {
                            errorDialog("Upload NPWP", msg);
                        }
                    } catch (JSONException e) {
                        // Reached when the reply body is not a JSON object.
                        errorDialog("Upload NPWP", "Parse Error");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // The text for a network failure comes from AppController.networkError.
                    errorDialog("NetError", AppController.networkError(error));
                }
            }, TAG);
        }
    }

    /**
     * Shows the progress bar and disables save while busy, and does the reverse when not.
     */
    private void setBusy(boolean onBusy){
        indicator.setVisibility(onBusy ? View.VISIBLE : View.GONE);
        btnSave.setEnabled(!onBusy);
    }

    private void initToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    public void EnableRuntimePermissionToAccessCamera() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(VeriAkunNpwp.this,
                Manifest.permission.CAMERA)) {
            doToast("Mohon aktifkan ijin penggunaan CAMERA!");
        }
        ActivityCompat.requestPermissions(VeriAkunNpwp.this, new String[]{
                Manifest.permission.CAMERA}, RequestPermissionCode);
    }

    @Override
    public void onRequestPermissionsResult(int RC, String per[], int[] PResult) {
        super.onRequestPermissionsResult(RC, per, PResult);
        // Only the camera code is handled, so the storage result gives no message.
        switch (RC) {
            case RequestPermissionCode:
                // An empty result array, which Android sends when the request is interrupted, is
                // treated as a denial.
                if (PResult.length > 0 && PResult[0] == PackageManager.PERMISSION_GRANTED) {
                    doToast("Penggunaan CAMERA di-ijin-kan!");
                } else {
                    doToast("Penggunaan CAMERA tidak di-ijin-kan");
                }
                break;
        }
    }

    private void doToast(String dt){
        Toast.makeText(VeriAkunNpwp.this, dt, Toast.LENGTH_SHORT).show();
    }

    private void loaderDialog(){
        defaultDialog("Processing...", null, SweetAlertDialog.PROGRESS_TYPE);
    }
    private void succedDialog(String title, String msg){
        defaultDialog(title, msg, SweetAlertDialog.SUCCESS_TYPE);
    }
    private void errorDialog(String title, String msg){
        defaultDialog(title, msg, SweetAlertDialog.ERROR_TYPE);
    }
    /**
     * Dismisses any dialog already showing before replacing the field, so the progress dialog
     * gives way to the result dialog. Every type here is cancelable, including progress, so back
     * or a tap outside can close the loader while the request goes on.
     */
    private void defaultDialog(String title, String text, int stype){
        if (sweetAlert.isShowing()) sweetAlert.dismiss();
        sweetAlert = new SweetAlertDialog(this, stype);
        sweetAlert.setTitleText(title);
        sweetAlert.setContentText(text);
        sweetAlert.setCancelable(true);
        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog sweetAlertDialog) {
                sweetAlertDialog.dismiss();
            }
        });
        sweetAlert.show();
    }

}
