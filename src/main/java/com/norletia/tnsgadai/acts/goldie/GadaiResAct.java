/*
 * Shows the outcome of a pawn request from the JSON string in the result extra. onCreate sets up
 * the toolbar and views before parseIntent fills them, so that order must hold. A status of 00
 * updates the stored gold and cash balances, asks AppController to reload the profile, and shows
 * the success title and icon. Any other status shows the failure title and icon. The server's
 * message is shown in both cases.
 */
package com.norletia.tnsgadai.acts.goldie;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class GadaiResAct extends AppCompatActivity {

	private static final String TAG = GadaiResAct.class.getSimpleName();
	private TextView txTitle, txDesk;
	private ImageView ivIcon;
	private Button btnEnd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gadai_res);
		initToolbar();
		initView();
		parseIntent();
	}

	private void initView() {
		txTitle = (TextView) findViewById(R.id.resTitle);
		txDesk = (TextView) findViewById(R.id.resDesk);
		ivIcon = (ImageView) findViewById(R.id.resImg);
		btnEnd = (Button) findViewById(R.id.resBtn);
		btnEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

	private void parseIntent() {
		Intent intent = getIntent();
		String result = intent.getStringExtra("result");
		try {
			// If the string cannot be parsed, or it lacks status or msg, the exception is only
			// logged and the title and icon keep whatever the layout gives them.
			JSONObject ob = new JSONObject(result);
			String sts = ob.getString("status");
			String msg = ob.getString("msg");
			txDesk.setText(Util.fromHTML(msg));
			if (sts.equalsIgnoreCase("00")) {
				// A missing gram or balance defaults to "0", which the length > 1 test skips; only
				// values of two or more characters update AppController, so a one-character value
				// such as "5" is skipped as well.
				String gram = (ob.has("gram")) ? ob.getString("gram") : "0";
				if (gram.length() > 1) AppController.setSaldoemas(gram);
				String bal = (ob.has("balance")) ? ob.getString("balance") : "0";
				if (bal.length() > 1) AppController.setBalance(Long.parseLong(bal));
				// The reload runs on every success, even when neither gram nor balance was
				// present.
				AppController.getInstance().reloadProfile();
				txTitle.setText("Gadai Berhasil!");
				ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_result_ok));
			} else {
				txTitle.setText("Gadai Gagal!");
				ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_result_warning));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initToolbar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}
}
