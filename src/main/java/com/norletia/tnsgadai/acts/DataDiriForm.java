/*
 * Lets the member view and edit name, sex, birthplace, birth date, marital status and religion,
 * prefilled from the profile JSON cached in AppController. onCreate wires the views in setForm and
 * then fills them through parseProfile, so the view fields are assigned before isiForm writes to
 * them. Saving goes from a confirm dialog to preSimpan, then doSimpan, then a POST to
 * member/setprofile. On status "00" the profile is reloaded, and when the screen was opened with
 * "reqverified", both the save confirm and the toolbar back arrow continue to VeriAkunKtp. Every
 * message dialog goes through defaultDialog, which keeps a single SweetAlertDialog in sweetAlert.
 */
package com.norletia.tnsgadai.acts;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.DataDiriku;
import com.norletia.tnsgadai.others.Util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class DataDiriForm extends AppCompatActivity {

    private static final String TAG = DataDiriForm.class.getSimpleName();
    /**
     * Holds the values parsed by isiForm; its status decides whether saving is offered.
     */
    private DataDiriku aku;
    private SweetAlertDialog sweetAlert;
    /**
     * Set from the "reqverified" extra. When it is true, leaving by save or by the back arrow
     * opens VeriAkunKtp with the same flag.
     */
    private boolean reqVerified = false;

    private AutoCompleteTextView txStatus, txAgama, txJkel;
    private TextInputEditText txNama, txTmpLahir, txTglLahir;
    private MaterialButton btnSave;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_diri_form);
        // Created up front because defaultDialog calls isShowing on the current sweetAlert before
        // replacing it, so the field must not be null on the first call.
        sweetAlert = new SweetAlertDialog(DataDiriForm.this, SweetAlertDialog.PROGRESS_TYPE);
        reqVerified = getIntent().getBooleanExtra("reqverified", false);
        initToolbar();

        setForm();
        // Runs after setForm because isiForm writes into the views that setForm looks up.
        parseProfile();
    }

    private void parseProfile() {
        String strProfile = AppController.getProfile();
        try {
            JSONObject ob = new JSONObject(strProfile);
            // Only a status of "00" fills the form. Any other status, or a string that is not
            // valid JSON, leaves the fields empty and the save button visible.
            if (ob.getString("status").equalsIgnoreCase("00")) {
                isiForm(ob.getJSONObject("data"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies the "datadiri" object into a DataDiriku and then into the views. All reads come
     * before the first setText, and getString throws on a missing key, so one absent field stops
     * the method before any view is set.
     */
    private void isiForm(JSONObject data) {
        try {
            JSONObject diri = data.getJSONObject("datadiri");
            aku = new DataDiriku();
            aku.setNama(diri.getString("nama_lengkap"));
            aku.setSex(diri.getString("jk"));
            aku.setTmpLahir(diri.getString("tmp_lahir"));
            aku.setTglLahir(diri.getString("tgl_lahir"));
            aku.setMarital(diri.getString("merital"));
            aku.setAgama(diri.getString("agama"));
            aku.setStatus(diri.getString("sts"));

            txNama.setText(aku.getNama());
            // Passing false as the filter flag sets the text without opening the suggestion
            // dropdown.
            txJkel.setText(aku.getSex(), false);
            txTmpLahir.setText(aku.getTmpLahir());
            txTglLahir.setText(aku.getTglLahir());
            txStatus.setText(aku.getMarital(), false);
            txAgama.setText(aku.getAgama(), false);

            // An "sts" of "Y", in any letter case, hides and disables saving, so the data can only
            // be viewed. Any other value keeps the button.
            if (aku.getStatus().equalsIgnoreCase("Y")) {
                btnSave.setVisibility(View.GONE);
                btnSave.setEnabled(false);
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
            public void onClick(View v) {
                // Like a save, the back path goes on to VeriAkunKtp with "reqverified", so the
                // chain reaches VeriAkunRek.
                if (reqVerified) {
                    Intent intent = new Intent(DataDiriForm.this, VeriAkunKtp.class);
                    intent.putExtra("reqverified", true);
                    startActivity(intent);
                }
                finish();
            }
        });
    }


    private void setForm() {
        // These arrays only supply dropdown suggestions; whatever text ends up in the field is
        // what preSimpan sends.
        String[] itemStatus = new String[]{"Menikah", "Lajang", "Janda/Duda", "Cerai"};
        txStatus = (AutoCompleteTextView) findViewById(R.id.txStatus);
        ArrayAdapter<String> adapterStatus = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, itemStatus);
        txStatus.setAdapter(adapterStatus);

        String[] itemAgama = new String[]{"Islam", "Kristen", "Katolik", "Hindu", "Budha", "Konghucu"};
        txAgama = (AutoCompleteTextView) findViewById(R.id.txAgama);
        ArrayAdapter<String> adapterAgama = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, itemAgama);
        txAgama.setAdapter(adapterAgama);

        String[] itemJkel = new String[]{"Laki-laki", "Perempuan"};
        txJkel = (AutoCompleteTextView) findViewById(R.id.txSex);
        ArrayAdapter<String> adapterJkel = new ArrayAdapter<String>(this,
                android.R.layout.select_dialog_item, itemJkel);
        txJkel.setAdapter(adapterJkel);

        txTglLahir = (TextInputEditText) findViewById(R.id.txTglLahir);
        TextInputLayout lbTglLahir = (TextInputLayout) findViewById(R.id.lbTglLahir);
        lbTglLahir.setEndIconOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MaterialDatePicker.Builder<Long> builder = MaterialDatePicker.Builder.datePicker();
                builder.setTitleText("Tanggal Lahir");
                final MaterialDatePicker<Long> picker = builder.build();
                picker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener<Long>() {
                    @Override
                    public void onPositiveButtonClick(Long selection) {
                        // TimeZone dipakai hanya untuk mendapatkan offset lokal
                        TimeZone timeZone = TimeZone.getDefault();

                        // offset lokal terhadap UTC, dibalik tandanya
                        int offsetFromUTC = timeZone.getOffset(new Date().getTime()) * -1;

                        SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                        // add the offset to the date.
                        Date date = new Date(selection + offsetFromUTC);
                        // MaterialDatePicker returns the chosen day as UTC midnight in
                        // milliseconds, and adding the negated local offset moves that instant to
                        // local midnight of the same day. For example, at UTC+7 the offset is
                        // 25,200,000 ms, so day D 00:00 UTC becomes 17:00 UTC of the day before,
                        // which is 00:00 of day D locally, and the default-zone format prints day
                        // D as yyyy-MM-dd.
                        txTglLahir.setText(simpleFormat.format(date));
                    }
                });

                picker.show(getSupportFragmentManager(), picker.toString());
            }
        });

        txNama = (TextInputEditText) findViewById(R.id.txNama);
        txAgama = (AutoCompleteTextView) findViewById(R.id.txAgama);
        txTmpLahir = (TextInputEditText) findViewById(R.id.txTmpLahir);

        btnSave = (MaterialButton) findViewById(R.id.btnDirisave);
        // Saving takes two steps: the button only opens a confirmation, and preSimpan runs only on
        // "Ya". "Tidak" closes the dialog and nothing is sent.
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SweetAlertDialog dlg = new SweetAlertDialog(DataDiriForm.this, SweetAlertDialog.WARNING_TYPE)
                        .setTitleText("Konfirmasi")
                        .setContentText("Apakah data sudah benar ?")
                        .setCancelText("Tidak")
                        .setConfirmText("Ya")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sdlg) {
                                sdlg.dismiss();
                                preSimpan();
                            }
                        });
                dlg.show();
            }
        });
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
     * Shows one message dialog at a time. Any dialog already showing, including the progress
     * loader, is dismissed, and sweetAlert is pointed at the new one. The default confirm only
     * dismisses, so callers that need another action replace the listener after this returns.
     */
    private void defaultDialog(String title, String text, int alertType) {
        if (sweetAlert.isShowing()) {
            sweetAlert.dismiss();
        }
        sweetAlert = new SweetAlertDialog(DataDiriForm.this, alertType);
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

    private void doSimpan(JSONObject prm) {
        // Putting the progress dialog into sweetAlert means whichever result dialog follows
        // dismisses it through defaultDialog.
        loaderDialog();
        Util.doPost("member/setprofile", prm, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "onResponse setProfile: " + response);
                try {
                    JSONObject ob = new JSONObject(response);
                    // These defaults make a reply without "status" count as a failure ("9999") and
                    // show the raw response text when there is no "msg".
                    String msg = response;
                    String sts = "9999";
                    if (ob.has("msg")) {
                        msg = ob.getString("msg");
                    }
                    if (ob.has("status")) {
                        sts = ob.getString("status");
                    }

                    if (sts.equalsIgnoreCase("00")) {
                        AppController.reloadProfile();
                        succedDialog("Data Diri", msg);
                        // Set after succedDialog because defaultDialog builds a new dialog with a
                        // plain-dismiss listener. This replaces it so confirming closes the
                        // screen, after first opening VeriAkunKtp when reqVerified is set.
                        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog dlg) {
                                dlg.dismiss();
                                if (reqVerified) {
                                    Intent intent = new Intent(DataDiriForm.this, VeriAkunKtp.class);
                                    intent.putExtra("reqverified", true);
                                    startActivity(intent);
                                }
                                finish();
                            }
                        });
                    } else {
                        errorDialog("Data Diri", msg);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // networkError turns the Volley error into the message text, and defaultDialog
                // dismisses the loader before showing it.
                errorDialog("Network Error", AppController.networkError(error));
            }
        }, TAG);


    }

    private void preSimpan() {
        JSONObject prm = new JSONObject();
        try {
            // Values are the fields' current text, whether typed or picked, stored under the keys
            // that member/setprofile receives.
            prm.put("nama", txNama.getText());
            prm.put("jk", txJkel.getText());
            prm.put("tmplahir", txTmpLahir.getText());
            prm.put("tgllahir", txTglLahir.getText());
            prm.put("marital", txStatus.getText());
            prm.put("agama", txAgama.getText());
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Inside finally, so the request is sent even if a put throws, carrying only the keys
            // added before the failure.
            doSimpan(prm);
        }
    }
}
