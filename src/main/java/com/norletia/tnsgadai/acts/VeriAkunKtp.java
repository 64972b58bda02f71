/*
 * Lets a member submit identity-card (KTP) verification: a 16-character number, a name, a photo of
 * the card and a selfie holding it. Each photo button checks permissions, then launches the camera
 * into a temp file. The uCrop crop screen then overwrites that file, and the result is decoded
 * into a bitmap kept in memory. Saving checks the form, asks for confirmation, then posts both
 * photos as Base64 JPEG to "member/setktp". tipeImg and the photo path are shared state between
 * the camera launch and the later result callbacks, so they survive activity recreation. When the
 * passed-in card already has a nonzero status, the screen is read-only.
 */
package com.norletia.tnsgadai.acts;

import android.Manifest;
import android.app.Activity;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.DataKtp;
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

public class VeriAkunKtp extends AppCompatActivity {

    private static final String TAG = VeriAkunKtp.class.getSimpleName();

    private ImageView imgKtp, imgSelfie;
    private MaterialButton btnFotoktp, btnFotodiri, btnSave;
    private TextInputEditText txNoktp, txNama;

    private SweetAlertDialog sweetAlert;

    /**
     * Decoded card and selfie photos; each stays null until its crop finishes, and saving is
     * refused while either is null.
     */
    private Bitmap picktp, picselfi;

    // Permission request codes
    static final int RequestPermissionCode = 1;
    static final int RequestPermissionWriteCode = 2;

    static final int REQUEST_IMAGE_CAPTURE = 200;
    static final int REQUEST_IMAGE_CAPTURE_SELF = 201;

    private Uri mImageCaptureUri;

    /**
     * Either "ktp" or "selfie", set when a camera launch starts. It later picks the crop aspect
     * ratio and which bitmap and ImageView receive the result.
     */
    private String tipeImg;

    /**
     * When true, leaving the screen (back arrow or after a successful save) opens VeriAkunRek
     * before finishing.
     */
    private boolean reqVerified = false;

    private DataKtp ktp;

    /**
     * Holds "file:" plus the absolute path of the latest temp image, so Uri.parse turns it into a
     * file Uri for the crop step.
     */
    String mCurrentPhotpPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_veri_akun_ktp);

        Intent intent = getIntent();
        // Both extras are optional; a missing "ktp" leaves the form editable.
        reqVerified = intent.getBooleanExtra("reqverified", false);
        ktp = (DataKtp) intent.getSerializableExtra("ktp");
        // The camera app can cause this activity to be destroyed; restoring the path and type lets
        // onActivityResult still find the photo and its slot.
        if (savedInstanceState != null) {
            mCurrentPhotpPath = savedInstanceState.getString("photoPath");
            tipeImg = savedInstanceState.getString("tipeImg");
        }

        initToolbar();
        initView();

        // Both permissions are requested right away; the button handlers ask again if either is
        // still missing when a photo is wanted.
        EnableRuntimePermissionToAccessCamera();
        EnableRuntimePermissionToWriteExt();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photoPath", mCurrentPhotpPath);
        outState.putString("tipeImg", tipeImg);
    }

    /**
     * Creates the temp file first so its path is stored before the camera writes to it. Android N
     * and later need a FileProvider content Uri, because plain file Uris cannot be shared with
     * another app there.
     */
    private void ambilFotoKTP() {
        Intent fotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        tipeImg = "ktp";

        File file;
        try {
            file = createImageFile();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                mImageCaptureUri = FileProvider.getUriForFile(this, "com.norletia.tnsgadai.debug.fileprovider", file);
            } else {
                mImageCaptureUri = Uri.fromFile(file);
            }
            if (fotoIntent.resolveActivity(getPackageManager()) != null) {
                fotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                startActivityForResult(fotoIntent, REQUEST_IMAGE_CAPTURE);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Same flow as the card photo, but tags the result as "selfie" and uses its own request code.
     */
    private void ambilFotoSelf() {
        Intent fotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        tipeImg = "selfie";

        if (fotoIntent.resolveActivity(getPackageManager()) != null) {
            File file;
            try {
                file = createImageFile();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    mImageCaptureUri = FileProvider.getUriForFile(this, "com.norletia.tnsgadai.debug.fileprovider", file);
                } else {
                    mImageCaptureUri = Uri.fromFile(file);
                }
                if (fotoIntent.resolveActivity(getPackageManager()) != null) {
                    fotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                    startActivityForResult(fotoIntent, REQUEST_IMAGE_CAPTURE_SELF);
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    private void initView() {
        // A placeholder progress dialog so defaultDialog can call isShowing on sweetAlert before
        // any real dialog exists.
        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.PROGRESS_TYPE);
        txNoktp = findViewById(R.id.ktpNomer);
        txNama  = findViewById(R.id.ktpNama);
        imgKtp = findViewById(R.id.picKtp);
        imgSelfie = findViewById(R.id.picSelfie);

        btnFotoktp = findViewById(R.id.ktpFotoktp);
        btnFotoktp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Storage permission is checked before camera permission, so a user missing both
                // is asked for storage on the first tap and for the camera on the next.
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    EnableRuntimePermissionToWriteExt();
                } else if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                    ambilFotoKTP();
                } else {
                    EnableRuntimePermissionToAccessCamera();
                }
            }
        });

        btnFotodiri = findViewById(R.id.ktpFotodiri);
        btnFotodiri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    EnableRuntimePermissionToWriteExt();
                } else if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED){
                    ambilFotoSelf();
                } else {
                    EnableRuntimePermissionToAccessCamera();
                }
            }
        });

        btnSave = findViewById(R.id.ktpSave);
        // A status other than 0 means the card was already submitted: the stored number and name
        // are shown, and every input and action button is disabled or hidden.
        if (ktp != null && ktp.getStatus() != 0) {
            btnFotodiri.setVisibility(View.GONE);
            btnFotoktp.setVisibility(View.GONE);
            btnSave.setVisibility(View.GONE);

            txNoktp.setText(ktp.getNik());
            txNama.setText(ktp.getNama());
            txNoktp.setEnabled(false);
            txNama.setEnabled(false);
        }

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String noktp = txNoktp.getText().toString();
                String nmktp = txNama.getText().toString();

                // Example: a 15-character number stops here with a toast. Only length is checked,
                // not whether the characters are digits.
                if (noktp.length() != 16) {
                    doToast("Input valid No KTP!");
                } else if (nmktp.length() < 3) {
                    doToast("Input valid Nama!");
                } else if (picktp == null) {
                    doToast("Silahkan ambil foto KTP anda dulu!");
                } else if (picselfi == null) {
                    doToast("Silahkan ambil foto KTP bersama Anda dulu!");
                } else {
                    SweetAlertDialog swal = new SweetAlertDialog(VeriAkunKtp.this, SweetAlertDialog.WARNING_TYPE)
                            .setTitleText("Konfirmasi").setContentText("Apakah data sudah benar?")
                            .setConfirmText("Ya").setCancelText("Tidak")
                            .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                        @Override
                        public void onClick(SweetAlertDialog dlg) {
                            dlg.dismiss();
                            // Runs only after the user confirms; the values captured at tap time
                            // are sent even if the fields change while the dialog is open.
                            doSimpan(noktp, nmktp);
                        }
                    });
                    swal.show();
                }
            }
        });
    }

    /**
     * Shows the progress dialog, then encodes each bitmap as quality-100 JPEG in Base64. File
     * names are built from the number, e.g. NIK 1234567890123456 gives "1234567890123456_ktp.jpg".
     */
    private void doSimpan(String nik, String nama) {
        loaderDialog();

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        picktp.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
        String fileKtp = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);

        ByteArrayOutputStream byteArrayOutputStreamSelfi = new ByteArrayOutputStream();
        picselfi.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStreamSelfi);
        String fileSelfi = Base64.encodeToString(byteArrayOutputStreamSelfi.toByteArray(), Base64.DEFAULT);
        
        JSONObject params = new JSONObject();
        try {
            params.put("nik", nik);
            params.put("nama", nama);
            params.put("file_ktp", nik + "_ktp.jpg");
            params.put("img_ktp", fileKtp);
            params.put("file_selfi", nik + "_selfi.jpg");
            params.put("img_selfi", fileSelfi);
        } catch (JSONException e) {

        } finally {
            // Sits in the finally block, so the request is sent whether or not filling params
            // threw.
            Util.doPost("member/setktp", params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.e(TAG, "onResponse: " + response);
                    try {
                        JSONObject ob = new JSONObject(response);
                        String sts = ob.getString("status");
                        String msg = ob.getString("msg");

                        // Only status "00" counts as success; any other status shows the server's
                        // msg in an error dialog.
                        if (sts.equalsIgnoreCase("00")) {
                            AppController.reloadProfile();
                            succedDialog("Approve", msg);
                            // This must come after succedDialog, because defaultDialog replaces
                            // sweetAlert. Set earlier, the listener would attach to the progress
                            // dialog instead of the success dialog.
                            sweetAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialogInterface) {
                                    if (reqVerified) {
                                        Intent intent = new Intent(VeriAkunKtp.this, VeriAkunRek.class);
                                        startActivity(intent);
                                    }
                                    finish();
                                }
                            });
                        } else {
                            errorDialog("Failed", msg);
                        }
                    } catch (JSONException e) {
                        errorDialog("Failed", "Parse Error!");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    errorDialog("Network Error", AppController.networkError(error));
                }
            }, TAG);
        }
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the post-save exit so the verification chain continues to the
                // bank-account step either way.
                if (reqVerified) {
                    Intent intent = new Intent(VeriAkunKtp.this, VeriAkunRek.class);
                    startActivity(intent);
                }
                finish();
            }
        });
    }

    /**
     * Shows an explanatory toast only when the system says a rationale is due, then always fires
     * the request with code 1.
     */
    public void EnableRuntimePermissionToAccessCamera(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(VeriAkunKtp.this, Manifest.permission.CAMERA)) {
            Toast.makeText(VeriAkunKtp.this,"CAMERA permission allows us to Access CAMERA app", Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(VeriAkunKtp.this,new String[]{Manifest.permission.CAMERA}, RequestPermissionCode);
    }

    /**
     * Same pattern for storage write permission, using request code 2.
     */
    public void EnableRuntimePermissionToWriteExt(){
        if (ActivityCompat.shouldShowRequestPermissionRationale(VeriAkunKtp.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(VeriAkunKtp.this,"WRITE External permission allows us to Access CAMERA app", Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(VeriAkunKtp.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, RequestPermissionWriteCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or crop returns here without changing either bitmap.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        Uri uri = null;
        switch (requestCode) {
            case REQUEST_IMAGE_CAPTURE:
            case REQUEST_IMAGE_CAPTURE_SELF:
                // The captured photo is read back through mCurrentPhotpPath rather than data,
                // since EXTRA_OUTPUT makes the camera write to the prepared file. The same Uri is
                // passed as both source and destination, so the crop replaces the original
                // capture.
                uri = Uri.parse(mCurrentPhotpPath);
                openCropActivity(uri, uri);
                break;
            case UCrop.REQUEST_CROP:
                uri = UCrop.getOutput(data);
                showImage(uri);
                break;
        }
    }

    /**
     * Resolves the crop output to a File, decodes it, and closes the stream. It then deletes the
     * file, leaving the bitmap as the only copy. The bitmap is stored in the slot chosen by
     * tipeImg.
     */
    private void showImage(Uri uri) {
        Log.e(TAG, "showImage: " + tipeImg);
        InputStream inputStream = null;
        File file = null;
        try {
            file = FileUtils.getFile(this, uri);
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        try {
            if (inputStream != null) inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // the photo is kept as the bitmap; its file is not needed any more
        if (file != null) file.delete();

        if (tipeImg.equalsIgnoreCase("ktp")) {
            picktp = bitmap;
            imgKtp.setImageBitmap(bitmap);
            imgKtp.setVisibility(View.VISIBLE);
        } else {
            picselfi = bitmap;
            imgSelfie.setImageBitmap(bitmap);
            imgSelfie.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The card uses a 4:3 crop and the selfie a 2:3 crop. Within the 800 by 800 limit that fits at
     * most 800x600 for the card and about 533x800 for the selfie.
     */
    private void openCropActivity(Uri srcUri, Uri dstUri) {
        float rw = 4;
        float rh = 3;
        if (!tipeImg.equalsIgnoreCase("ktp")) {
            rw = 2;
            rh = 3;
        }
        UCrop.of(srcUri, dstUri)
                .withMaxResultSize(800, 800)
                .withAspectRatio(rw, rh)
                .start(VeriAkunKtp.this);
    }

    private void doToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void loaderDialog() {
        defaultDialog("Processing...", null, SweetAlertDialog.PROGRESS_TYPE);
    }

    private void succedDialog(String title, String text) {
        defaultDialog(title, text, SweetAlertDialog.SUCCESS_TYPE);
    }

    private void errorDialog(String title, String text) {
        defaultDialog(title, text, SweetAlertDialog.ERROR_TYPE);
    }

    /**
     * Each call dismisses any showing dialog and builds a new one, so sweetAlert always points to
     * the newest dialog. Callers that attach listeners must do so after calling this.
     */
    private void defaultDialog(String title, String text, int alertType) {
        if (sweetAlert.isShowing())
            sweetAlert.dismiss();
        sweetAlert = new SweetAlertDialog(VeriAkunKtp.this, alertType);
        sweetAlert.setTitleText(title);
        sweetAlert.setContentText(text);
        sweetAlert.setCancelable(true);
        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
            @Override
            public void onClick(SweetAlertDialog dlg) {
                dlg.dismiss();
            }
        });
        sweetAlert.show();
    }

    /**
     * Files go in the app's own external Pictures directory. The name is "TNS_" plus a
     * second-resolution timestamp, and createTempFile adds a unique suffix so quick repeat
     * captures do not collide.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "TNS_" + timeStamp + "_";
        File storgeDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(imageFileName, ".jpg", storgeDir);
        mCurrentPhotpPath = "file:" + image.getAbsolutePath();
        return image;
    }

    /**
     * Broadcasts a media-scanner request for a file built from the current photo path.
     */
    private void galleryAddpic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotpPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }

}
