/*
 * Lets the user pick one already paired Bluetooth device and returns it to the caller as an
 * activity result. onCreate fills the list with one "name\naddress" row per bonded device, or with
 * a single "None Paired" row when there are none or reading them fails. Tapping a row splits it
 * back into DeviceName and DeviceAddress extras and finishes with RESULT_OK.
 */
package com.norletia.tnsgadai.acts;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.norletia.tnsgadai.R;

import java.util.Set;

public class BluetoothDevices extends AppCompatActivity {
    public static final String TAG = BluetoothDevices.class.getSimpleName();
    private BluetoothAdapter bluetoothAdapter;
    private ArrayAdapter<String> mPairedDevices;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_bluetooth_devices);
        // Set first, so leaving with Back, or a tap that fails, returns RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        mPairedDevices = new ArrayAdapter<String>(this, R.layout.device_name);
        ListView mPairedList = (ListView) findViewById(R.id.paired_devices);
        mPairedList.setAdapter(mPairedDevices);
        mPairedList.setOnItemClickListener(mDeviceClickListener);
        // Returns null on a device without Bluetooth; the getBondedDevices call then throws, and
        // the generic catch shows "None Paired".
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        try {
            Set<BluetoothDevice> mPairDevices = bluetoothAdapter
                    .getBondedDevices();
            if (mPairDevices.size() > 0) {
                // The paired-devices header is made visible only when at least one device exists.
                findViewById(R.id.title_paired_devices)
                        .setVisibility(View.VISIBLE);
                for (BluetoothDevice mDevice : mPairDevices) {
                    mPairedDevices.add(mDevice.getName() + "\n"
                            + mDevice.getAddress());
                }
            } else {
                mPairedDevices.add("None Paired");
            }
        } catch (SecurityException e) {
            // Thrown on Android 12 and above when the Bluetooth connect permission is not granted.
            mPairedDevices.add("None Paired");
        } catch (Exception e) {
            mPairedDevices.add("None Paired");
        }
    }

    private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> mAdapterView, View mView, int mPosition,
                                long mLong) {
            // The "None Paired" row is only 11 characters long, so the substring below throws. The
            // empty catch ignores the tap, and the activity stays open with its cancelled result.
            try {
                bluetoothAdapter.cancelDiscovery();
                String mDeviceInfo = ((TextView) mView).getText().toString();
                // each entry ends with the 17-character MAC address
                String mDeviceAddr = mDeviceInfo.substring(mDeviceInfo.length() - 17);
                Bundle mBundle = new Bundle();
                // For "Printer\n00:11:22:33:44:55", the address is the last 17 characters and the
                // name is "Printer" once trim drops the newline.
                mBundle.putString("DeviceName", mDeviceInfo.substring(0, mDeviceInfo.length() - 17).trim());
                mBundle.putString("DeviceAddress", mDeviceAddr.trim());
                Intent mBackIntent = new Intent();
                mBackIntent.putExtras(mBundle);
                setResult(Activity.RESULT_OK, mBackIntent);
                finish();
            } catch (Exception e) {
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bluetoothAdapter != null) {
            // Stops any discovery still in progress so it does not keep running after the picker
            // closes.
            bluetoothAdapter.cancelDiscovery();
        }
    }

}
