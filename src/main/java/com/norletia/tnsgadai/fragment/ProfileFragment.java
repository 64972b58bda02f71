/*
 * Shows the signed-in member's account screen and wires its rows, icons and buttons to the other
 * screens of the app. onCreateView builds the view from the profile snapshot held by
 * AppController, then initView attaches the click handlers and starts getProfile. When the server
 * answers with status "00", getProfile stores the response and setProfile fills the balances,
 * name, ID and referral code. setProfile then calls getLevel, whose answer fills the level list
 * that the tree row shows. Picking a photo previews it, asks for confirmation and uploads it as
 * Base64 JPEG. Logout and the result dialogs share one SweetAlertDialog field, which each dialog
 * helper replaces.
 */
package com.norletia.tnsgadai.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.norletia.tnsgadai.GantiPwd;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.AboutTerms;
import com.norletia.tnsgadai.acts.CashbackHist;
import com.norletia.tnsgadai.acts.DataDiri;
import com.norletia.tnsgadai.acts.GantiPin;
import com.norletia.tnsgadai.acts.HistoryDeposit;
import com.norletia.tnsgadai.acts.TransferSaldoAct;
import com.norletia.tnsgadai.acts.TukarCashback;
import com.norletia.tnsgadai.acts.VeriAkun;
import com.norletia.tnsgadai.acts.WelcomeActivity;
import com.norletia.tnsgadai.acts.goldie.BeliEmasAct;
import com.norletia.tnsgadai.acts.goldie.RedeemPoinAct;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.others.DataProfile;
import com.norletia.tnsgadai.others.PrefManager;
import com.norletia.tnsgadai.others.Util;
import com.norletia.tnsgadai.topup.HistoryMutasi;
import com.norletia.tnsgadai.topup.TopupDep;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen fragment; all server calls go through Util.doPost tagged with TAG, and every response
 * updates views or dialogs of this fragment.
 */
public class ProfileFragment extends Fragment {
    /**
     * Bundle keys shared by newInstance and onCreate, so both must use the same constants.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = ProfileFragment.class.getSimpleName();
    /**
     * Number of level rows getLevel builds, read from the keys "level1" through "level5".
     */
    private static final int MAX_LEVEL = 5;

    private String mParam1;
    private String mParam2;

    private MaterialButtonToggleGroup toggleGroup;
    /**
     * Profile snapshot; replaced in setProfile after a successful fetch and read by the share,
     * cashback and photo handlers at click time.
     */
    private DataProfile profile;
    /**
     * Views filled by setProfile; they keep their layout text until the profile request succeeds.
     */
    private TextView nama, status, salku, emaku, casku, nilemas, txPangkat,refCode;
    private ImageView photoImg;
    /**
     * The one dialog reused for progress, success and error; loaderDialog and defaultDialog
     * dismiss it and put a new instance here, so code that adds listeners must run after the
     * helper call.
     */
    private SweetAlertDialog sweetAlert;
    private PrefManager prefManager;
    /**
     * Text lines for the level dialog, one per level; empty until a getLevel response with status
     * "00" replaces the list.
     */
    private List<String> level;
    private TextView poiku, cardSaldo;

    /**
     * Packs the two strings into the fragment arguments so they survive recreation; onCreate reads
     * them back.
     */
    public static ProfileFragment newInstance(String param1, String param2) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment is created without newInstance, so the fields
        // then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_profile, container, false);
        prefManager = new PrefManager(getActivity());
        // Cached profile from the app controller; it may be stale until getProfile's response
        // calls setProfile.
        profile = AppController.getDataProfile();

        TextView txSaldo = (TextView) v.findViewById(R.id.profileSaldo);
        // Balance header is set once from the controller here and is not refreshed by setProfile.
        txSaldo.setText(Util.formatRupiah(AppController.getBalance()));

        toggleGroup = (MaterialButtonToggleGroup) v.findViewById(R.id.profileToggle);
        // The listener fires on both check and uncheck, so each case opens its screen only when
        // isChecked is true; unchecking the button opens nothing.
        toggleGroup.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                switch (checkedId) {
                    case R.id.btnProfileTopup:
                        if (isChecked) {
                            Intent intent = new Intent(getActivity(), TopupDep.class);
                            startActivity(intent);
                        }
                        break;
                    case R.id.btnProfileHistDepo:
                        if (isChecked) {
                            Intent intent = new Intent(getActivity(), HistoryDeposit.class);
                            startActivity(intent);
                        }
                        break;
                }
            }
        });

        // initView runs before sweetAlert is created, which works because the only network replies
        // it triggers arrive later on the main thread and do not touch sweetAlert.
        initView(v);
        // Created here so the first loaderDialog or defaultDialog call can safely call isShowing
        // on it.
        sweetAlert = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);

        return v;
    }

    /**
     * Requested QR size in pixels, passed to the ZXing encoder and used as the row stride in
     * setPixels.
     */
    private static final int WIDTH = 400;
    private static final int HEIGHT = 400;

    // Renders the given text as a black-and-white QR code bitmap
    private Bitmap qrImage(String txt) {
        // An encoding failure returns null instead of a bitmap, and the caller passes that
        // straight to setImageBitmap.
        BitMatrix result = null;
        try {
            result = new MultiFormatWriter().encode(txt, BarcodeFormat.QR_CODE, WIDTH, HEIGHT, null);
        } catch (WriterException e) {
            return null;
        }

        int w = result.getWidth();
        int h = result.getHeight();
        // Pixels are stored row by row at index y*w+x; with w = 400, module (3, 2) lands at
        // 2*400+3 = 803, and a set module becomes black, an unset one white.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, WIDTH, 0, 0, w, h);
        return bitmap;
    }

    private void initView(View v) {
        // A fresh empty list means a tap on the tree row shows the "not available" message until
        // getLevel succeeds.
        level = new ArrayList<>();
        LinearLayout layTree = (LinearLayout) v.findViewById(R.id.profileTree);
        layTree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Entries are joined with a newline after each, so the dialog shows one level per
                // line.
                if (level.size() > 0) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < level.size(); i++) {
                        sb.append(level.get(i) + "\n");
                    }

                    dialogShow("Info Level", sb.toString());
                } else {
                    dialogShow("Info Level", "Data tidak tersedia");
                }
            }
        });

        RelativeLayout layTransfer = (RelativeLayout) v.findViewById(R.id.akunTransfer);
        layTransfer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), TransferSaldoAct.class);
                startActivity(intent);
            }
        });

        ImageView icCashback = (ImageView) v.findViewById(R.id.icCashback);
        icCashback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CashbackHist.class);
                startActivity(intent);
            }
        });

        TextView tx = (TextView) v.findViewById(R.id.txtApp);
        tx.setText("Aurora Mas Ver. 1.2.8 Build 231221.103249");

        // Sharing the referral code sends a plain-text ACTION_SEND, so the user picks the
        // receiving app in the system chooser.
        RelativeLayout layoutKode = (RelativeLayout) v.findViewById(R.id.akunKoderef);
        layoutKode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String toShare;
                String txtshare = AppController.getTxtShare();
                // Share text configured in AppController wins when it is non-empty; otherwise the
                // text is built from the profile's referral code and the campaign URL string
                // resource.
                if (txtshare.length() > 0) {
                    toShare = txtshare;
                } else {
                    toShare = "Masukkan kode referral ini saat pendaftaran: " + profile.getReffCode() + " \n        \nDownload sekarang: " + getResources().getString(R.string.urlkampanye);
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TITLE, "Aurora Mas");
                intent.putExtra(Intent.EXTRA_TEXT, toShare);
                intent.setType("text/plain");
                startActivity(intent);
            }
        });

        RelativeLayout layoutDataDiri = (RelativeLayout) v.findViewById(R.id.akunDatadiri);
        layoutDataDiri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DataDiri.class);
                startActivity(intent);
            }
        });

        RelativeLayout layoutWA = (RelativeLayout) v.findViewById(R.id.layoutWa);
        layoutWA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // chatWA reports whether the chat could be opened; a false result only shows a
                // toast asking the user to install the app.
                boolean ok = AppController.getInstance().chatWA(getResources().getString(R.string.nomer_wa_cs), "hello");
                if (!ok) {
                    Toast.makeText(getContext(), "Pastikan App WhatsApp sudah terinstall", Toast.LENGTH_SHORT).show();
                }
            }
        });

        RelativeLayout layoutVerify = (RelativeLayout) v.findViewById(R.id.akunVerify);
        layoutVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), VeriAkun.class);
                startActivity(intent);
            }
        });

        RelativeLayout layoutAboutTerms = (RelativeLayout) v.findViewById(R.id.layoutTerms);
        layoutAboutTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AboutTerms.class);
                startActivity(intent);
            }
        });

        // Opens the same AboutTerms screen as the terms row but passes its own url and title
        // extras to change the page shown.
        RelativeLayout layoutAboutUs = (RelativeLayout) v.findViewById(R.id.layoutAbout);
        layoutAboutUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), AboutTerms.class);
                intent.putExtra("url", "https://www.aurora-mas.example/profil.php");
                intent.putExtra("title", "Tentang Kami");
                startActivity(intent);
            }
        });

        RelativeLayout gantiPin = (RelativeLayout) v.findViewById(R.id.akunGantiPIN);
        gantiPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), GantiPin.class);
                startActivity(intent);
            }
        });

        RelativeLayout gantiPwd = (RelativeLayout) v.findViewById(R.id.akunGantiPass);
        gantiPwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), GantiPwd.class);
                startActivity(intent);
            }
        });

        salku         = (TextView)    v.findViewById(R.id.profileDuitq);
        poiku         = (TextView)    v.findViewById(R.id.profilePoinq);
        ImageView gift = (ImageView) v.findViewById(R.id.icGift);
        gift.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent inten = new Intent(getActivity(), RedeemPoinAct.class);
                startActivity(inten);
            }
        });

        emaku = (TextView) v.findViewById(R.id.profileEmasq);
        nama          = (TextView)    v.findViewById(R.id.profileName);
        status        = (TextView)    v.findViewById(R.id.profileSts);
        casku         = (TextView)    v.findViewById(R.id.profileCashbackq);
        nilemas        = (TextView)    v.findViewById(R.id.profileNilEmasq);
        txPangkat        = (TextView)    v.findViewById(R.id.lblPangkat);
        refCode        = (TextView)    v.findViewById(R.id.akunRefcode);
        // The QR code is drawn from the text currently in refCode, which is the referral code only
        // after setProfile has run; before that it encodes whatever the layout shows.
        refCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                // Inflated with a null parent because the AlertDialog supplies the container when
                // setView is used.
                View qrView = LayoutInflater.from(getActivity()).inflate(R.layout.row_qrcode, null);
                ImageView img = qrView.findViewById(R.id.imgqr);
                img.setImageBitmap(qrImage(refCode.getText().toString()));
                builder.setView(qrView);
                builder.show();
            }
        });


        cardSaldo     = (TextView)    v.findViewById(R.id.cardSaldo);
        cardSaldo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), TopupDep.class);
                startActivity(intent);
            }
        });
        TextView cardMutasi    = (TextView)    v.findViewById(R.id.cardMutasi);
        cardMutasi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), HistoryMutasi.class);
                startActivity(intent);
            }
        });
        // Logout requires confirmation; only the positive button calls doLogout, and the negative
        // one just closes the dialog.
        MaterialButton btn = (MaterialButton) v.findViewById(R.id.profileKeluar);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uses the context of the view passed to initView, captured by the anonymous
                // listener.
                new MaterialAlertDialogBuilder(v.getContext())
                        .setTitle("Logout?")
                        .setMessage("Keluar dari aplikasi")
                        .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                doLogout();
                            }
                        })
                        .setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int i) {
                                dlg.dismiss();
                            }
                        })
                        .show();
            }
        });

        photoImg = v.findViewById(R.id.profileImg);
        // Tapping the photo opens the system content picker filtered to image MIME types; the
        // result arrives in imagePicker's callback.
        photoImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                imagePicker.launch("image/*");
            }
        });

        // The fetch runs asynchronously, so the Glide load below still uses the snapshot taken in
        // onCreateView, not the refreshed profile.
        getProfile();

        // Any exception from loading the stored photo is swallowed, so a bad or missing photo
        // never stops the view from being built.
        try {
            Glide.with(getActivity())
                    .load(profile.getFoto())
                    .placeholder(R.drawable.ic_home_person_24)
                    .apply(RequestOptions.circleCropTransform())
                    .into(photoImg);
        } catch (Exception ignored) {
        }

        // Same view as casku (profileCashbackq), so tapping the cashback amount opens the exchange
        // choices.
        TextView lblCashback = v.findViewById(R.id.profileCashbackq);
        lblCashback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                androidx.appcompat.app.AlertDialog dialog = new MaterialAlertDialogBuilder(getActivity())
                        .setTitle("Cashback")
                        .setMessage("Cashback dapat digunakan untuk melakukan pembelian Emas ataupun diredeem ke Saldo Dompet Anda.\r\n\r\n*Minimal penukaran 50.000.")
                        .setPositiveButton("Tukar Saldo", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The cashback string is parsed on each tap; for example "49999.5"
                                // shows the insufficient-balance error, while "50000" opens the
                                // exchange screen.
                                if (Double.parseDouble(profile.getSaldoCashback())>=50000) {
                                    Intent intent = new Intent(getActivity(), TukarCashback.class);
                                    startActivity(intent);
                                } else {
                                    errorDialog("Cashback", "Maaf, saldo cashback anda saat ini tidak mencukupi");
                                }
                            }
                        })
                        .setNegativeButton("Beli Emas", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Same 50000 minimum as the exchange button, but this one opens
                                // the gold purchase screen.
                                if (Double.parseDouble(profile.getSaldoCashback())>=50000) {
                                    Intent intent = new Intent(getActivity(), BeliEmasAct.class);
                                    // The "act" extra set to "tukar" tells BeliEmasAct which flow
                                    // to run.
                                    intent.putExtra("act", "tukar");
                                    startActivity(intent);
                                } else {
                                    errorDialog("Cashback", "Maaf, saldo cashback anda saat ini tidak mencukupi");
                                }
                            }
                        })
                        .setNeutralButton("Batal", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface d, int i) {
                                d.dismiss();
                            }
                        }).create();

                // Window attributes are changed after create() and before show(), which widens the
                // dialog to the full screen width with height fitting its content.
                WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                dialog.getWindow().setAttributes(lp);
                dialog.show();
            }
        });

    }

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment is started; doing it later in a click handler would throw.
     */
    ActivityResultLauncher<String> imagePicker = registerForActivityResult(new  ActivityResultContracts.GetContent(), new ActivityResultCallback<Uri>() {
        @Override
        public void onActivityResult(final Uri result)
        {
            // GetContent delivers null when the user backs out of the picker, so nothing changes.
            if (result==null) return;
            try {
                Log.e(TAG, "onActivityResult: "+result.toString() );
                // The whole image is decoded at full size, and the same Bitmap is used for the
                // preview and later for the upload.
                final InputStream imageStream = getActivity().getContentResolver().openInputStream(result);
                final Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);

                // The chosen picture replaces the avatar at once as a circle-cropped preview,
                // before the user confirms the upload.
                Glide.with(getActivity())
                        .load(selectedImage)
                        .placeholder(R.drawable.ic_home_person_24)
                        .apply(RequestOptions.circleCropTransform())
                        .into(photoImg);

                SweetAlertDialog dlg = new SweetAlertDialog(getActivity(), SweetAlertDialog.WARNING_TYPE)
                        .setContentText("Lanjut meng-upload gambar profile?")
                        .setConfirmText("Ya")
                        .setCancelText("Tidak")
                        .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog sw) {
                                sw.dismiss();
                                doUpload(selectedImage);
                            }
                        });
                dlg.show();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    });

    /**
     * Compresses to JPEG at quality 85 and Base64-encodes it with DEFAULT flags, which inserts
     * line breaks; the text goes in the "image" field with the fixed file name "temp.jpg".
     */
    private void doUpload(final Bitmap bmp) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);
        String encoded = Base64.encodeToString(outputStream.toByteArray(), Base64.DEFAULT);
        JSONObject prm = new JSONObject();
        try {
            prm.put("image", encoded);
            prm.put("namafile", "temp.jpg");
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // Posting sits in finally, so the request is sent even if filling the JSON body
            // throws.
            Util.doPost("member/setpicture", prm, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // The server's message is shown as the Snackbar text and, on success, the
                    // stored profile is reloaded for its new photo; errors produce no message.
                    try {
                        JSONObject ob = new JSONObject(response);
                        // Status "00" counts as success and triggers the profile reload before the
                        // message is shown.
                        if (ob.optString("status").equalsIgnoreCase("00")) AppController.reloadProfile();
                        Snackbar.make(cardSaldo, ob.optString("msg", response), Snackbar.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        // A reply that is not JSON is shown raw as the Snackbar text.
                        Snackbar.make(cardSaldo, response, Snackbar.LENGTH_SHORT).show();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }, TAG);
        }
    }

    private void getProfile() {
        String sprofile = "";
        if (sprofile.length() > 0) {
            setProfile();
        } else {
            // Posts with a null body; the reply is a JSON object whose "status" decides whether
            // the profile is stored.
            Util.doPost("member/profile", null, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        String sts;
                        JSONObject ob = new JSONObject(response);
                        // A missing status becomes "99", which is not "00", so the stored profile
                        // and the views stay unchanged.
                        if (ob.has("status")) {
                            sts = ob.getString("status");
                        } else {
                            sts = "99";
                        }

                        if (sts.equalsIgnoreCase("00")) {
                            // Stored before setProfile because setProfile reads the profile back
                            // from AppController rather than from this response.
                            AppController.setProfile(response);
                            setProfile();
                        }
                    } catch (JSONException e) {

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }
            }, TAG);
        }
    }

    private void setProfile() {
        // Re-reads the controller's parsed profile, replacing the snapshot used by the click
        // handlers.
        profile = AppController.getDataProfile();
        // One try covers every field, so an exception such as a null view or an unparsable number
        // stops the remaining fields and skips getLevel.
        try {
            salku.setText(Util.formatRupiah(profile.getSaldoRp()));
            emaku.setText(profile.getSaldoEmas()+"G");
            poiku.setText(profile.getSaldoPoin());
            casku.setText(Util.formatRupiah(profile.getSaldoCashback()));
            status.setText("ID: " + profile.getAgenId());
            nama.setText(profile.getDataDiri().getNama());
            refCode.setText(profile.getReffCode());
            txPangkat.setText("( "+profile.getKasta()+" )");
            // Gold value equals the buy-back rate times the gold balance in grams; for example a
            // rate of 1,000,000 and a balance of "2.5" gives 2,500,000 before Rupiah formatting.
            double nlemas = AppController.getEmasBuyb()*Double.parseDouble(profile.getSaldoEmas());
            nilemas.setText(Util.formatRupiah(nlemas));

            // Levels are fetched only after the profile fields were all set without error.
            getLevel();
        } catch (Exception e) {
        }
    }

    private void doLogout() {
        // The progress dialog stays up until the reply replaces it with a success or error dialog.
        this.loaderDialog();
        Util.doPost("auth/logout", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "onResponse: " + response);
                try {
                    String sts, msg;
                    JSONObject ob = new JSONObject(response);
                    // Missing status or msg fall back to "99" and "none", so a reply without a
                    // status is shown as an error carrying that message.
                    if (ob.has("status")) {
                        sts = ob.getString("status");
                    }
                    else {
                        sts = "99";
                    }
                    if (ob.has("msg")) {
                        msg = ob.getString("msg");
                    }
                    else {
                        msg = "none";
                    }
                    if (sts.equalsIgnoreCase("00")) {
                        // The login flag is cleared as soon as the server confirms, before the
                        // user taps the dialog, so the session is ended even if the app is closed
                        // there.
                        prefManager.setIsLogin(false);
                        succedDialog("Logout", "Berhasil, bye-bye...");
                        // Set after succedDialog created the new sweetAlert; it overrides the
                        // default dismiss listener so confirming goes to the welcome screen and
                        // finishes the host activity.
                        sweetAlert.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                            @Override
                            public void onClick(SweetAlertDialog swal) {
                                swal.dismiss();
                                Intent intent = new Intent(getActivity(), WelcomeActivity.class);
                                getActivity().finish();
                                startActivity(intent);
                            }
                        });
                    }
                    else {
                        errorDialog("Logout", msg);
                    }
                }
                catch (JSONException e) {
                    // Reached when the reply is not valid JSON.
                    errorDialog("Logout", "Harap menghubungi IT Support!");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The controller turns the Volley error into the text shown.
                errorDialog("Logout", AppController.networkError(error));
            }
        }, TAG);
    }

    private void succedDialog(String title, String text) {
        defaultDialog(title, text, SweetAlertDialog.SUCCESS_TYPE);
    }

    private void errorDialog(String title, String text) {
        defaultDialog(title, text, SweetAlertDialog.ERROR_TYPE);
    }

    /**
     * Shared by succedDialog and errorDialog; it dismisses the current dialog, builds a new one of
     * the given type and shows it with a confirm button that only dismisses it.
     */
    private void defaultDialog(String title, String text, int alertType) {
        if (sweetAlert.isShowing()) {
            sweetAlert.dismiss();
        }
        sweetAlert = new SweetAlertDialog(getContext(), alertType);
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

    private void loaderDialog() {
        // Unlike the result dialogs, the progress dialog cannot be cancelled, so it stays until
        // replaced.
        if (sweetAlert.isShowing()) {
            sweetAlert.dismiss();
        }
        sweetAlert = new SweetAlertDialog(getContext(), SweetAlertDialog.PROGRESS_TYPE);
        sweetAlert.setTitleText("Proccesing...");
        sweetAlert.setContentText(null);
        sweetAlert.setCancelable(false);
        sweetAlert.show();
    }

    private void getLevel() {
        // Replaces the level list only when the reply has status "00"; with any other status or a
        // parse error the old list is kept.
        Util.doPost("member/countLevel", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "onResponse getLevel: " + response);
                try {
                    String status = "404";
                    JSONObject ob = new JSONObject(response);
                    // optString falls back to "404" when status is missing, so a reply without a
                    // status never counts as success.
                    if (ob.optString("status",status).equalsIgnoreCase("00")) {
                        level = new ArrayList<>();
                        JSONObject data = ob.getJSONObject("data");
                        if (data!=null) {
                            for (int i=0;i<MAX_LEVEL;i++) {
                                // Each level's value defaults to "0" when its key is absent and is
                                // passed through Util.padRight with 12 before the label is
                                // prefixed.
                                String lvl = Util.padRight(data.optString("level"+(i+1), "0"),12);
                                // Only the first level can carry a point total; when "poinLvl1" is
                                // present it is formatted and followed by " poin".
                                if (i==0 && data.has("poinLvl1")) {
                                    int poin = data.optInt("poinLvl1",0);
                                    lvl += Util.formatNumber(poin)+" poin";
                                }
                                // Labels number from 1, so entry i = 0 reads "Level-1 : " followed
                                // by its value.
                                level.add("Level-"+(i+1)+" : "+lvl);
                            }
                        }
                    }
                } catch (JSONException e) {}
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }, TAG);
    }

    /**
     * Plain message dialog with an Ok button that closes it; used for the level info.
     */
    private void dialogShow(String title, String konten) {
        MaterialAlertDialogBuilder materialAlertDialogBuilder = new MaterialAlertDialogBuilder(getActivity())
                .setTitle(title)
                .setMessage(konten)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int i) {
                        dlg.dismiss();
                    }
                });
        materialAlertDialogBuilder.show();
    }
}
