/*
 * Shows the pawn summary for a chosen amount of gold and, after the user confirms and enters a
 * PIN, posts the pawn request to the server. onCreate reads the setting, gram amount, reference id
 * and screen label from the launching intent into fields. initViews then works out the displayed
 * figures from those fields. The button opens a confirmation dialog, and the Yes choice launches
 * PinTransaksi through pinLauncher. Its result callback builds the request body and calls doGadai.
 * A reply that parses is handed on to GadaiResAct and this screen closes; errors stay here as a
 * snackbar.
 */
package com.norletia.tnsgadai.acts.goldie;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.PinTransaksi;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.DataGadai;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class GadaiNextAct extends AppCompatActivity {

	private static final String TAG = GadaiNextAct.class.getSimpleName();
	private TextView lblScreen, lblGram, lblBeli, lblPeriod, lblSewa, lblAdmin, lblTaksir;
	private TextView valGram, valBeli, valPeriod, valSewa, valAdmin, valTaksir, valTotal;
	private Button btnGadai;
	private DataGadai gadai;
	private double gramGadai;
	private String refid, screen;

	/**
	 * Registered as a field initializer, so registration happens before the activity starts, as
	 * the AndroidX result API requires; a PIN screen that returns any code other than RESULT_OK
	 * sends nothing.
	 */
	ActivityResultLauncher<Intent> pinLauncher = registerForActivityResult(
		new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
			@Override
			public void onActivityResult(ActivityResult result) {
				if (result.getResultCode() == Activity.RESULT_OK) {
					Intent data = result.getData();
					String pin = data.getStringExtra("pin");
					JSONObject prm = new JSONObject();
					try {
						// The body carries the setting id, the gram amount, the reference id and
						// the PIN under the key epin; doGadai sits in finally, so it runs whether
						// or not every put succeeded.
						prm.put("setid", gadai.getId());
						prm.put("gram", gramGadai);
						prm.put("refid", refid);
						prm.put("epin", pin);
					} catch (JSONException e) {
						e.printStackTrace();
					} finally {
						doGadai(prm);
					}
				}
			}
		});

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gadai_next);

		initToolbar();

		Intent intent = getIntent();
		// If the gram extra is missing or not numeric, parseDouble throws and the catch takes it,
		// leaving gramGadai at 0 and refid and screen unset; gadai is read first, so it may
		// already hold a value.
		try {
			gadai = (DataGadai) intent.getSerializableExtra("setting");
			String gr = intent.getStringExtra("gram");
			gramGadai = Double.parseDouble(gr);
			refid = intent.getStringExtra("refid");
			screen = intent.getStringExtra("screen");
		} catch (NumberFormatException ne) {
			ne.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Must come after the extras are read, because initViews uses screen, gramGadai and gadai.
		initViews();
	}

	private void initViews() {
		btnGadai = (Button) findViewById(R.id.btnGadai);
		btnGadai.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Choosing No closes the whole screen, not just the dialog.
				new MaterialAlertDialogBuilder(GadaiNextAct.this)
					.setTitle("Gadai Emas")
					.setMessage("Proses gadai emas sejumlah " + gramGadai + " gram untuk jangka waktu "
						+ gadai.getDurasi() + " hari ?")
					.setPositiveButton("Ya", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							Intent intent = new Intent(GadaiNextAct.this, PinTransaksi.class);
							pinLauncher.launch(intent);
						}
					})
					.setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							finish();
						}
					})
					.show();
			}
		});
		lblScreen = (TextView) findViewById(R.id.lblScreen);
		lblScreen.setText(screen);
		lblGram = (TextView) findViewById(R.id.lblGramGadai);
		lblBeli = (TextView) findViewById(R.id.lblGramBeli);
		lblPeriod = (TextView) findViewById(R.id.lblDurasi);
		lblSewa = (TextView) findViewById(R.id.lblSewaModal);
		lblAdmin = (TextView) findViewById(R.id.lblAdmin);
		lblTaksir = (TextView) findViewById(R.id.lblTaksir);

		valGram = (TextView) findViewById(R.id.valGram);
		valBeli = (TextView) findViewById(R.id.valBeli);
		valPeriod = (TextView) findViewById(R.id.valPeriod);
		valSewa = (TextView) findViewById(R.id.valSewa);
		valAdmin = (TextView) findViewById(R.id.valAdmin);
		valTaksir = (TextView) findViewById(R.id.valTaksir);
		valTotal = (TextView) findViewById(R.id.valTotal);

		// Every rupiah figure below scales from this per-gram price held by AppController.
		double perGram = AppController.getEmasBuyb();

		valGram.setText(gramGadai + "gr");
		valBeli.setText(Util.formatRupiah(perGram));
		// Example: perGram 1,000,000, taksiran 0.9 and 2 gr give a price of 1,800,000; sewa 0.01
		// gives 18,000 and admin 0.005 gives 9,000, so the total shown is 1,773,000. Sewa and
		// admin arrive as fractions, hence the times-100 in their labels (1.0% and 0.5%).
		if (gadai != null) {
			double nTaksir = Double.parseDouble(gadai.getTaksiran());
			double nPrice = perGram * nTaksir;
			valTaksir.setText(Util.formatRupiah(nPrice * gramGadai));
			double price = nPrice * gramGadai;
			valPeriod.setText(gadai.getDurasi() + " Hari");
			double sewa = Double.parseDouble(gadai.getSewaModal());
			double admin = Double.parseDouble(gadai.getAdmin());
			lblSewa.setText("Sewa Modal (" + (sewa * 100) + "%)");
			// sewa and admin are reused: once their percentage labels are set, they are
			// overwritten with rupiah amounts taken from price.
			sewa = (sewa * price);
			lblAdmin.setText("Biaya Admin (" + (admin * 100) + "%)");
			admin = (admin * price);
			double sisa = price - sewa - admin;
			valSewa.setText(Util.formatRupiah(sewa));
			valAdmin.setText(Util.formatRupiah(admin));
			valTotal.setText(Util.formatRupiah(sisa));
		}
	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle("Gadai Emas");
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	private void doGadai(JSONObject prm) {
		Util.doPost("gadai/dogadai", prm, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.e(TAG, "onResponse doGadai: " + response);
				JSONObject ob = null;
				try {
					ob = new JSONObject(response);
					// These reads only check that status and msg exist; a reply missing either one
					// lands in the catch and shows a snackbar instead of moving on.
					ob.getString("status");
					ob.getString("msg");
					// The raw response string is forwarded unchanged for GadaiResAct to parse
					// again; finish keeps this screen out of the back stack.
					Intent intent = new Intent(GadaiNextAct.this, GadaiResAct.class);
					intent.putExtra("result", response);
					intent.putExtra("setting", gadai);
					intent.putExtra("gram", gramGadai);
					intent.putExtra("screen", screen);
					startActivity(intent);
					finish();
				} catch (JSONException e1) {
					e1.printStackTrace();
					snackIt("Kesalahan sistem. Hubungi Helpdesk");
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// Network failures are turned into a message by AppController and shown without
				// leaving the screen.
				snackIt(AppController.networkError(error));
			}
		}, TAG);
	}

	/**
	 * Anchored to btnGadai, so this must only be called after initViews has set that field.
	 */
	private void snackIt(String text) {
		Snackbar.make(btnGadai, text, Snackbar.LENGTH_SHORT).show();
	}
}
