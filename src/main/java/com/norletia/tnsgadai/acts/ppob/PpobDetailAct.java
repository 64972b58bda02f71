/*
 * Shows one transaction's receipt and lets the user share it, print it or ask for help about it.
 * onCreate reads the screen text, an info message and a reference id from the launching intent.
 * With a reference id, getDetailtrx posts it to the history endpoint, and composeScreen turns the
 * first returned row into HTML that replaces the text and sets pesan. The share button saves a
 * bitmap of the receipt layout to the media store and offers it through a chooser. The print
 * button goes through Bluetooth settings or a device picker into doPrint, and the help button
 * opens a WhatsApp chat. One reused SweetAlertDialog serves as both the loader and the message
 * box.
 */
package com.norletia.tnsgadai.acts.ppob;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.BluetoothDevices;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.helpers.BluetoothPrinter;
import com.norletia.tnsgadai.others.Util;

import java.io.ByteArrayOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PpobDetailAct extends AppCompatActivity {

    private static final String TAG = PpobDetailAct.class.getSimpleName();
    /**
     * Request codes let each callback tell its request apart; onActivityResult handles only the
     * two Bluetooth codes.
     */
    private static final int REQUEST_EXTERNAL_WRITE = 0;
    private static final int REQUEST_EXTERNAL_READ = 1;
    private static final int REQUEST_ENABLE_BT = 4;
    private static final int REQUEST_CONNECT_DEVICE = 5;

    private ImageView icnLogo;
    private TextView txScreen;
    private LinearLayout isiShare;
    private SweetAlertDialog sweetAlert;
    /**
     * info is shown as a delayed dialog by showInfo; pesan is the help message that composeScreen
     * sets.
     */
    String info, urlIcon,pesan;
    private BluetoothAdapter btAdapter;
    private BluetoothDevice btDevice;

    String screen = "";
    String trxid = "";
    /**
     * printAddr is assigned only in onActivityResult, so the first print in each instance of this
     * screen opens the device picker.
     */
    private String printAddr;
    private String printName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);
        initToolbar();
        isiShare = (LinearLayout) findViewById(R.id.lblShare);
        icnLogo = (ImageView) findViewById(R.id.icnLogo);
        txScreen = (TextView) findViewById(R.id.lblScreen);
        Intent iten = getIntent();
        sweetAlert = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE);

        // The passed screen text shows at once and is replaced if a detail row arrives.
        screen = iten.getStringExtra("screen");
        if (screen != null) {
            txScreen.setText(screen);
        } else {
            txScreen.setText("");
        }
        info = iten.getStringExtra("info");
        trxid = iten.getStringExtra("refid");

        // With a reference id, the info dialog is scheduled only after a "00" response; without
        // one it is scheduled right away.
        if(trxid!=null){
            getDetailtrx(trxid);
        }else{
            showInfo();
        }

        FloatingActionButton btnBantuan = (FloatingActionButton) findViewById(R.id.btnBantuan);
        btnBantuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getBantuan sends pesan, or this "trx-" reference when no detail row came back.
                getBantuan("trx-"+trxid);
            }
        });

        FloatingActionButton btnShare = (FloatingActionButton) findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read and then write storage permission are asked one at a time.
                // onRequestPermissionsResult only passes to super, so after granting, the user
                // taps share again to proceed.
                if (ActivityCompat.checkSelfPermission(PpobDetailAct.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestExternalPermissions();
                } else if (ActivityCompat.checkSelfPermission(PpobDetailAct.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestExternalWritePermissions();
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("image/*");
                        // The receipt layout is drawn to a bitmap on a white background, then
                        // inserted into the shared image store so the chooser gets a content Uri
                        // to send.
                        Bitmap bmp = Util.getBitmapFromView(isiShare, Color.WHITE);
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        String path = MediaStore.Images.Media.insertImage(PpobDetailAct.this.getContentResolver(), bmp, null, null);
                        Uri screenshotUri = Uri.parse(path);
                        intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                        startActivity(Intent.createChooser(intent, "Share Via.."));
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "GAGAL", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        FloatingActionButton btnPrint = (FloatingActionButton) findViewById(R.id.btnPrint);
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    btAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (btAdapter != null) {
                        if (btAdapter.isEnabled()) {
                            // Without a chosen printer the device picker opens; its result returns
                            // to onActivityResult, which stores the choice and prints.
                            if (printAddr != null && printAddr.trim().length() > 0) {
                                doPrint();
                            } else {
                                Intent intent = new Intent(PpobDetailAct.this, BluetoothDevices.class);
                                startActivityForResult(intent, REQUEST_CONNECT_DEVICE);
                            }
                        } else {
                            // With Bluetooth off, the system Bluetooth settings screen opens under
                            // REQUEST_ENABLE_BT.
                            Intent btIntent = new Intent();
                            btIntent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                            startActivityForResult(btIntent, REQUEST_ENABLE_BT);
                        }
                    } else {
                        errorDialog("Cetak", "Bluetooth Adapter Not Found!");
                    }
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * Uses the btAdapter that the print button's click assigns, so it must run after that click.
     * It connects asynchronously and prints only inside the connection callback.
     */
    private void doPrint() {
        if (printAddr != null) {
            btDevice = btAdapter.getRemoteDevice(printAddr.trim());
            final BluetoothPrinter mPrinter = new BluetoothPrinter(btDevice);
            mPrinter.connectPrinter(new BluetoothPrinter.PrinterConnectListener() {
                @Override
                public void onConnected() {
                    // The displayed text, already rendered from HTML, is printed followed by two
                    // newlines.
                    String konten = txScreen.getText().toString() + "\n\n";
                    // non-breaking spaces become plain spaces for the printer
                    String plain = konten.replace((char) 160, ' ');
                    mPrinter.printText(plain);
                    mPrinter.printLine();
                    // finish is called after printing in the same callback; a failed connection
                    // only logs.
                    mPrinter.finish();
                }

                @Override
                public void onFailed() {
                    Log.e(TAG, "Connection failed");
                }
            });
        } else {
            Intent intent = new Intent(PpobDetailAct.this, BluetoothDevices.class);
            startActivityForResult(intent, REQUEST_CONNECT_DEVICE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void requestExternalPermissions() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_READ);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_READ);
        }
    }

    private void requestExternalWritePermissions() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_WRITE);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_WRITE);
        }
    }

    /**
     * Progress dialog; getDetailtrx closes it with sweetAlert.dismiss() on both the success and
     * error paths.
     */
    private void loaderDialog() {
        defaultDialog("Processing...", null, SweetAlertDialog.PROGRESS_TYPE);
    }

    private void succedDialog(String title, String desc) {
        defaultDialog(title, desc, SweetAlertDialog.SUCCESS_TYPE);
    }

    private void normalDialog(String title, String desc) {
        defaultDialog(title, desc, SweetAlertDialog.NORMAL_TYPE);
    }

    private void errorDialog(String title, String desc) {
        defaultDialog(title, desc, SweetAlertDialog.ERROR_TYPE);
    }

    /**
     * Reuses one dialog for every alert type: its type, title and text change on each call. A
     * showing dialog is dismissed first so the new text is displayed fresh.
     */
    private void defaultDialog(String title, String text, int alertType) {
        try {

            if (sweetAlert == null) {
                sweetAlert = new SweetAlertDialog(this, alertType);
            }

            if (sweetAlert.isShowing())
                sweetAlert.dismiss();

            // changeAlertType lets the same instance switch between the loader, error, success and
            // info looks.
            sweetAlert.changeAlertType(alertType);
            sweetAlert.setTitleText(title);
            sweetAlert.setContentText(text);
            sweetAlert.setCancelable(true);
            // The confirm button only dismisses the dialog; no caller gets a callback.
            sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                @Override
                public void onClick(SweetAlertDialog dLg) {
                    dLg.dismiss();
                }
            });

            sweetAlert.show();

        } catch (Exception e) {
        }
    }

    /**
     * Setup the toolbar
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Detail Transaksi");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void getDetailtrx(String idtrx){
        loaderDialog();
        JSONObject json = new JSONObject();
        try {
            json.put("idtrx", idtrx);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // The request is tagged with TAG; the loader is dismissed first on both the success and
        // error paths.
        Util.doPost("history/trxbyid", json, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                sweetAlert.dismiss();
                try {
                    JSONObject jRoot = new JSONObject(response);
                    // The status defaults to "99" when absent, so any status other than "00" just
                    // closes the loader and shows nothing.
                    String status = jRoot.optString("status", "99");
                    if (status.equalsIgnoreCase("00")) {
                        JSONArray hasil = jRoot.optJSONArray("data");
                        // A success status with no "data" array leaves the screen as it is.
                        if (hasil != null && hasil.length() >= 1) {
                            // Only the first row is used. It is a positional array: index 10 is an
                            // icon path appended to the response's url, and composeScreen reads
                            // the other positions.
                            JSONArray dat = hasil.getJSONArray(0);
                            String url = jRoot.optString("url", "");
                            urlIcon = url + dat.optString(10);
                            Glide.with(getApplicationContext()).load(urlIcon).into(icnLogo);
                            // composeScreen also sets pesan as a side effect, so the help button
                            // then sends that text.
                            txScreen.setText(Util.fromHTML(composeScreen(dat)));
                        }
                        showInfo();
                    }
                } catch (JSONException e) {
                    // Unparseable JSON shows the raw response body as the error text.
                    errorDialog("APP ERROR",response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                sweetAlert.dismiss();
                errorDialog("NETWORK ERR",AppController.networkError(error));
            }
        }, TAG);

    }

    private void showInfo(){
        if (info != null && info.length() > 0) {
            // normalDialog is posted on a Handler 3000 ms later and dismisses whatever dialog is
            // showing at that moment.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    normalDialog("Info",info);
                }
            }, 3000);
        }
    }

    /**
     * Row positions used: 1 date, 2 customer id, 4 type, 5 total, 8 status code, 9 reference, 11
     * product, 12 name, 13 prebuilt receipt.
     */
    private String composeScreen(JSONArray dat) {
        String sts = "", ref = " - ";
        String ret = "";
        String tipe = dat.optString(4,"trx");
        int st = dat.optInt(8,0);
        // Only status 4 fills the reference; codes outside 0 to 4 leave the status text empty.
        // Example: st=2 gives a red TRANSAKSI GAGAL line and REFF NO " - ".
        switch (st) {
            case 0:
                sts = "<font color=\"#db8b0b\">PENDING</font>";
                break;
            case 1:
                sts = "<font color=\"#db8b0b\">TRANSAKSI SEDANG DIPROSES</font>";
                break;
            case 2:
                sts = "<font color=\"#d33724\">TRANSAKSI GAGAL</font>";
                break;
            case 3:sts = "<font color=\"#db8b0b\">TRANSAKSI REFUND</font>";
                break;
            case 4:
                sts = "<font color=\"#006b2a\">TRANSAKSI BERHASIL</font>";
                ref = dat.optString(9, " - ");
                break;
        }

        // A missing total reads as 0, which formatRupiah then formats.
        double ttl = dat.optDouble(5, 0);
        // pesan stays null until a detail row is composed; until then the help button sends the
        // trx reference.
        pesan = "TRX " + dat.optString(11) + " " + dat.optString(2) + " pada " + dat.optString(1);
        StringBuilder sb = new StringBuilder();
        sb.append("TGL TRNSAKSI: " + dat.optString(1) + "<br/>");
        sb.append("PRODUK      : " + dat.optString(11) + "<br/>");
        sb.append("ID PELANGGAN: " + dat.optString(2) + "<br/>");
        // The name row appears only for type "ppob", matched case-insensitively; a missing type
        // defaults to "trx" and skips it.
        if(tipe.equalsIgnoreCase("ppob")){ sb.append("N A M A     : " + dat.optString(12) + "<br/>"); }
        sb.append("TTL. BAYAR  : " + Util.formatRupiah(ttl) + "<br/>");
        sb.append("REFF NO     : " + ref + "<br/>");
        sb.append("STATUS      : " + sts + "<br/>");

        // The padded labels such as "PRODUK      :" depend on the later space replacement, because
        // HTML rendering collapses runs of spaces. In <font color="#db8b0b">PENDING</font>, the
        // space after font stays because a > follows before any <.
        ret = sb.toString();
        String struk = dat.optString(13, "");
        // A receipt at index 13 longer than ten characters after trimming replaces the built text
        // entirely, including the status and reference lines.
        if (struk.trim().length() > 10) {
            ret = struk;
        }

        // spaces outside of HTML tags become non-breaking spaces
        return ret.replaceAll(" (?![^<]*>)", "&nbsp;");
    }

    private void getBantuan(String ref){
        // A false return from chatWA is taken to mean WhatsApp is not installed, and a toast says
        // so.
        if (!AppController.getInstance().chatWA(getResources().getString(R.string.nomer_wa_cs), pesan != null ? pesan : ref)) {
            Toast.makeText(this, "Pastikan App WhatsApp sudah terinstall", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * On activity for result
     *
     */
    @Override
    public void onActivityResult(int mRequestCode, int mResultCode, Intent mDataIntent) {
        super.onActivityResult(mRequestCode, mResultCode, mDataIntent);
        switch (mRequestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (mResultCode == Activity.RESULT_OK) {
                    // Expects the picker to return the extras DeviceName and DeviceAddress. The
                    // choice is saved in AppController and kept in the fields so later prints skip
                    // the picker.
                    final Bundle mExtra = mDataIntent.getExtras();
                    String mDevicesName = mExtra.getString("DeviceName");
                    String mDevicesAddr = mExtra.getString("DeviceAddress");
                    AppController.getInstance().setPrinter(mDevicesName, mDevicesAddr);
                    printAddr = mDevicesAddr;
                    printName = mDevicesName;
                    doPrint();
                }
                break;
            case REQUEST_ENABLE_BT:
                if (mResultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "RESULT_OK");
                } else {
                    // Any non-OK result from the Bluetooth settings screen shows an error, and the
                    // user taps print again afterwards.
                    errorDialog("Printer", "Bluetooth harus ON");
                }
                break;
            default:
                break;
        }
    }


}
