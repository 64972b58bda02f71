/*
 * Collects the transfer amount and an optional note for a recipient account chosen earlier, then
 * passes everything to KirimUangKonfirm. initView reads the bank, account number, account name,
 * reference and fee from the Intent and shows them in a bottom sheet opened to full height. A text
 * watcher regroups the amount as the user types. The process button strips the grouping again and
 * opens the confirmation only for a positive amount. It then finishes this screen, and the "reff"
 * extra received here goes on as "reff_id".
 */
package com.norletia.tnsgadai.acts;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.others.Bank;
import com.norletia.tnsgadai.others.Util;

public class KirimUangNext extends AppCompatActivity {
    private static final String TAG = KirimUangNext.class.getSimpleName();

    private TextInputEditText txAmount, txNote;
    private TextView txBank, txNorek, txNama;
    private MaterialButton btnSave;
    /**
     * Copied from the incoming Intent and forwarded without change. ticket keeps whatever
     * formatting it arrived with, and the confirmation screen strips it.
     */
    private String accno, accnm, ticket, reff;
    private Bank bank;
    private BottomSheetBehavior sheetBehavior;
    private SweetAlertDialog sweetAlert;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kirim_uang_next);

        initToolbar();
        initView();

        sweetAlert = new SweetAlertDialog(KirimUangNext.this, SweetAlertDialog.PROGRESS_TYPE);
    }

    private void initView() {
        View bottomSheet = findViewById(R.id.sheetNext);
        sheetBehavior= BottomSheetBehavior.from(bottomSheet);
        // Starts the sheet at full height so the amount field is visible without dragging.
        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);

        ImageView logo = (ImageView) findViewById(R.id.logoBank);
        txBank = (TextView) findViewById(R.id.txBank);
        txNorek = (TextView) findViewById(R.id.txRekno);
        txNama = (TextView) findViewById(R.id.txReknm);
        txAmount = (TextInputEditText) findViewById(R.id.txAmount);
        TextWatcher amountChange = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The watcher removes itself before calling setText, because setText would
                // otherwise fire afterTextChanged again and recurse without end.
                txAmount.removeTextChangedListener(this);
                // Strips "." grouping so formatted text like "1.000.000" parses back to 1000000
                // before reformatting. Double.parseDouble throws on any other non-digit.
                String amt = txAmount.getText().toString().trim().replace(".", "");
                if (amt.length()>0) {
                    // Typing a digit after "100.000" gives "100.0000", which is stripped to
                    // "1000000" and reformatted by Util.formatNumber. A cleared field is left as
                    // it is.
                    txAmount.setText(Util.formatNumber(Double.parseDouble(amt)));
                }
                // Attached again before the cursor moves, because setSelection changes no text and
                // so does not fire the watcher. setText puts the cursor back at the start, so it
                // is moved to the end for further typing.
                txAmount.addTextChangedListener(this);
                txAmount.setSelection(txAmount.getText().length());
            }
        };
        txAmount.addTextChangedListener(amountChange);
        txNote = (TextInputEditText) findViewById(R.id.txNote);
        btnSave = (MaterialButton)  findViewById(R.id.btnNext);
        btnSave.setText(" "+"PROSES"+" ");

        Intent intent = getIntent();
        bank= (Bank)intent.getSerializableExtra("bank");
        accno = intent.getStringExtra("accno");
        accnm = intent.getStringExtra("accnm");
        reff = intent.getStringExtra("reff");
        ticket =  intent.getStringExtra("ticket");
        
        // bank may be missing, and then the bank name and logo keep their layout defaults. The
        // account number and name are set either way.
        if  (bank != null) {
            txBank.setText(bank.getNama());
            if (bank.getIcon() != null && bank.getIcon().length() > 0) {
                Glide.with(getApplicationContext())
                        .load(bank.getIcon())
                        .placeholder(R.drawable.loading_anim)
                        .into(logo);
            }
        }
        txNorek.setText(accno);
        txNama.setText(accnm);

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //check data
                String strAmount = txAmount.getText().toString().replace(".","");
                if (strAmount.length() > 0) {
                    // A zero amount such as "0" or "000" is rejected with a snackbar, and an empty
                    // field gets its own prompt below.
                    if (Double.parseDouble(strAmount) > 0.0) {
                        Intent intent = new Intent(KirimUangNext.this, KirimUangKonfirm.class);
                        intent.putExtra("bank", bank);
                        intent.putExtra("reff_id", reff);
                        intent.putExtra("accno", accno);
                        intent.putExtra("accnm", accnm);
                        intent.putExtra("amount", strAmount);
                        intent.putExtra("ticket", ticket);
                        intent.putExtra("note", txNote.getText().toString());
                        startActivity(intent);
                        // Finishing removes this screen from the back stack, so cancelling the
                        // confirmation goes back past it.
                        finish();
                    } else {
                        Snackbar.make(btnSave, "Nominal transfer tidak sesuai", Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    Snackbar.make(btnSave, "Input nominal", Snackbar.LENGTH_SHORT).show();
                }
            }
        });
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
