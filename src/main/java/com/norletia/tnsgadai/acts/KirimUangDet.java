/*
 * Shows a transfer receipt, passed in as an HTML string in the "screen" extra, and offers two
 * actions on it. Sharing draws the receipt TextView into a bitmap, stores it through MediaStore
 * and hands the returned content Uri to a share chooser. It does this only once read and then
 * write storage permission are held; otherwise it requests the missing one, and the user must tap
 * again. Printing uses Bluetooth: if the adapter is off, the Bluetooth settings screen opens; if
 * no printer address is held, the BluetoothDevices picker opens. The picker's result in
 * onActivityResult stores the chosen printer and calls doPrint, which sends the receipt's plain
 * text.
 */
package com.norletia.tnsgadai.acts;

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
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.helpers.BluetoothPrinter;
import com.norletia.tnsgadai.others.Util;

import java.io.ByteArrayOutputStream;

public class KirimUangDet extends AppCompatActivity {
    /**
     * Request codes for permission requests and started activities. Only REQUEST_ENABLE_BT and
     * REQUEST_CONNECT_DEVICE are matched in onActivityResult.
     */
    private static final int REQUEST_EXTERNAL_WRITE = 0;
    private static final int REQUEST_EXTERNAL_READ = 1;
    private static final int REQUEST_ENABLE_BT = 4;
    private static final int REQUEST_CONNECT_DEVICE = 5;
    private TextView txScreen;
    /**
     * The printer address starts null on each new instance and is set only from the picker result,
     * so the first print from this screen always opens the picker.
     */
    private String printName;
    private String printAddr;
    private BluetoothAdapter btAdapter;
    private BluetoothDevice btDevice;
    private static final String TAG = KirimUangDet.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kirim_uang_det);
        initToolbar();

    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Kirim Uang");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The extra holds HTML that Util.fromHTML turns into styled text. Sharing and printing
        // both read back from this one view.
        String screen = getIntent().getStringExtra("screen");
        txScreen = (TextView) findViewById(R.id.lblScreen);
        txScreen.setText(Util.fromHTML(screen));

        FloatingActionButton btnShare = (FloatingActionButton) findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap settles at most one permission, read before write. The image is shared
                // only on a tap made after both are granted.
                if (ActivityCompat.checkSelfPermission(KirimUangDet.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestExternalPermissions();
                } else if (ActivityCompat.checkSelfPermission(KirimUangDet.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestExternalWritePermissions();
                } else {
                    // Any exception in these steps, including a failed media store insert, ends in
                    // the short failure toast instead of the chooser.
                    try {
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("image/*");
                        Bitmap bmp = Util.getBitmapFromView(txScreen, Color.WHITE);
                        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        bmp.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
                        // insertImage saves the bitmap into the device's shared image collection
                        // and returns its content URI as a string, which the receiving app reads
                        // through EXTRA_STREAM.
                        String path = MediaStore.Images.Media.insertImage(KirimUangDet.this.getContentResolver(), bmp, null, null);
                        Uri screenshotUri = Uri.parse(path);
                        intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
                        startActivity(Intent.createChooser(intent, "Share Via.."));
                    } catch (Exception e) {
                        Toast.makeText(KirimUangDet.this.getApplicationContext(), "GAGAL", Toast.LENGTH_SHORT).show();
                    }
                }

            }
        });

        FloatingActionButton btnPrint = (FloatingActionButton) findViewById(R.id.btnPrint);
        btnPrint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // On a device with no Bluetooth, getDefaultAdapter returns null and the tap
                    // does nothing.
                    btAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (btAdapter != null) {
                        // Opens the system Bluetooth settings rather than printing. The user has
                        // to tap print again after turning Bluetooth on.
                        if (!btAdapter.isEnabled()) {
                            Intent btIntent = new Intent();
                            btIntent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                            startActivityForResult(btIntent, REQUEST_ENABLE_BT);
                        } else {
                            // An address that is blank after trimming counts as no printer, which
                            // sends the user to the picker.
                            if (printAddr != null && printAddr.trim().length() > 0) {
                                doPrint();
                            } else {
                                Intent intent = new Intent(KirimUangDet.this, BluetoothDevices.class);
                                startActivityForResult(intent, REQUEST_CONNECT_DEVICE);
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        });

    }

    /**
     * Connects asynchronously to the printer at printAddr and prints only in the connected
     * callback. A null address falls back to the picker, as the click handler does.
     */
    private void doPrint() {
        if (printAddr != null) {
            // Trimmed so surrounding whitespace does not reach getRemoteDevice, which rejects any
            // string that is not a valid hardware address.
            btDevice = btAdapter.getRemoteDevice(printAddr.trim());
            final BluetoothPrinter mPrinter = new BluetoothPrinter(btDevice);
            mPrinter.connectPrinter(new BluetoothPrinter.PrinterConnectListener() {
                @Override
                public void onConnected() {
                    // getText gives the rendered text with the HTML markup gone. Two newlines are
                    // added after the receipt.
                    String konten = txScreen.getText().toString() + "\n\n";
                    konten = konten.replace("\u00a0", " ");
                    mPrinter.printText(konten);
                    mPrinter.printLine();
                    // Text, then the line, then finish: the content is sent before the printer
                    // session is closed.
                    mPrinter.finish();
                }

                @Override
                public void onFailed() {
                    // A failed connection is only logged; the user sees no message and must tap
                    // print again.
                    Log.e(TAG, "Connection failed");
                }
            });
        } else {
            Intent intent = new Intent(KirimUangDet.this, BluetoothDevices.class);
            startActivityForResult(intent, REQUEST_CONNECT_DEVICE);
        }
    }

    /**
     * Nothing resumes after a grant, so sharing waits for the next tap on the share button.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void requestExternalPermissions() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(KirimUangDet.this,
                Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(KirimUangDet.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_READ);
        } else {
            ActivityCompat.requestPermissions(KirimUangDet.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_READ);
        }
    }

    private void requestExternalWritePermissions() {
        if (ActivityCompat.shouldShowRequestPermissionRationale(KirimUangDet.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions(KirimUangDet.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_WRITE);
        } else {
            ActivityCompat.requestPermissions(KirimUangDet.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_EXTERNAL_WRITE);
        }
    }

    /**
     * Handles results from the device picker and the Bluetooth settings screen.
     */
    @Override
    public void onActivityResult(int mRequestCode, int mResultCode, Intent mDataIntent) {
        super.onActivityResult(mRequestCode, mResultCode, mDataIntent);
        switch (mRequestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (mResultCode == Activity.RESULT_OK) {
                    // The picker returns the printer in the "DeviceName" and "DeviceAddress"
                    // extras.
                    Bundle mExtra = mDataIntent.getExtras();
                    String mDevicesName = mExtra.getString("DeviceName");
                    String mDevicesAddr = mExtra.getString("DeviceAddress");
                    // The choice goes to AppController and to this activity's fields, so later
                    // taps here print directly without the picker.
                    AppController.getInstance().setPrinter(mDevicesName, mDevicesAddr);
                    this.printAddr = mDevicesAddr;
                    this.printName = mDevicesName;
                    // Printing starts right after a device is picked, without another tap.
                    doPrint();
                }
                break;

            case REQUEST_ENABLE_BT:
                // A RESULT_OK only logs. Printing does not resume after the settings screen
                // closes.
                if (mResultCode == Activity.RESULT_OK) {
                    Log.d(TAG, "RESULT_OK");
                } else {
                    Toast.makeText(this, "Bluetooth harus ON", Toast.LENGTH_SHORT).show();
                }


        }// end of switch
    }
}
