/*
 * Builds a home screen from a category grid, a banner carousel, two rate labels with up or down
 * indicators, and share and link shortcuts. The grid first shows pid 0 categories read from
 * SQLiteHandler. getMenu then requests them again, and parseResponse swaps in a new list and
 * adapter. Banners and rates are fetched through Util.doPost from threads started in onCreateView,
 * and their callbacks write back into the views held as fields. Taps on grid rows are caught by a
 * RecyclerView touch listener, which routes by the category's action and title. Some entries are
 * gated on intVerified, showing a dialog whose dismiss listener opens ktpListener's or
 * rekListener's screen. db must be created in onCreate before onCreateView runs.
 */
package com.norletia.tnsgadai.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.synnapps.carouselview.CarouselView;
import com.synnapps.carouselview.ImageListener;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.acts.DataDiri;
import com.norletia.tnsgadai.acts.DataDiriForm;
import com.norletia.tnsgadai.acts.GrafikEmasAct;
import com.norletia.tnsgadai.acts.KirimUang;
import com.norletia.tnsgadai.acts.LoginActivity;
import com.norletia.tnsgadai.acts.SetpinAct;
import com.norletia.tnsgadai.acts.VeriAkunRek;
import com.norletia.tnsgadai.acts.goldie.BeliEmasAct;
import com.norletia.tnsgadai.acts.goldie.CetakEmas;
import com.norletia.tnsgadai.acts.goldie.GadaiAct;
import com.norletia.tnsgadai.acts.goldie.JualEmas;
import com.norletia.tnsgadai.acts.ppob.Pdam;
import com.norletia.tnsgadai.acts.ppob.PpobInqAct;
import com.norletia.tnsgadai.acts.ppob.PpobMainAct;
import com.norletia.tnsgadai.app.AppController;
import com.norletia.tnsgadai.helpers.SQLiteHandler;
import com.norletia.tnsgadai.others.DataCategory;
import com.norletia.tnsgadai.others.DataKtp;
import com.norletia.tnsgadai.others.DataProfile;
import com.norletia.tnsgadai.others.MyBank;
import com.norletia.tnsgadai.others.PrefManager;
import com.norletia.tnsgadai.others.RecyclerTouchListener;
import com.norletia.tnsgadai.others.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps views, the category list and the adapter in fields so that network callbacks, which run
 * after onCreateView returns, can update them.
 */
public class OmahFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String TAG = OmahFragment.class.getSimpleName();
    private CarouselView carouselView;
    private DataProfile profile;
    /**
     * Banner image URLs; getSlider replaces this list and imageListener reads it by carousel page
     * position.
     */
    private List<String> listImages;
    private int[] parent_id = {0};
    private String mParam1;
    private String mParam2;
    private String stsPin;
    private PrefManager prefManager;
    private RecyclerView rcView;
    private CategoryAdapter mAdapter;
    private List<DataCategory> listCats;
    private SQLiteHandler db;
    private RecyclerTouchListener.ClickListener clickListener;
    private TextView emasJual, emasBeli, emasInfo;
    private ImageView indiJual, indiBuyb;

    public OmahFragment() {
    }

    /**
     * Both strings go into the arguments Bundle, so onCreate can read them back even after the
     * system recreates the fragment.
     */
    public static OmahFragment newInstance(String param1, String param2) {
        OmahFragment fragment = new OmahFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Must exist before onCreateView, because setMenuItem reads the pid 0 categories from it
        // and parseResponse stores each fetched row through it.
        db = new SQLiteHandler(getContext());
    }

    /**
     * Returns a three-step level from the cached profile: 0 when the profile, its ktp or its bank
     * is missing, or ktp status is not 2; 1 when ktp status is 2 but bank status is not; 2 when
     * both are 2. For example, ktp status 2 with bank status 1 gives 1, and callers then show
     * rekListener's dialog.
     */
    private int intVerified() {
        int ret = 0;
        profile = AppController.getDataProfile();
        if (profile != null) {
            DataKtp ktp = profile.getKtp();
            MyBank bank = profile.getBank();
            if (ktp != null && bank != null) {
                if (ktp.getStatus() != 2) {
                    ret = 0;
                } else {
                    if (bank.getStatus() != 2) {
                        ret = 1;
                    } else {
                        ret = 2;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Gives true in exactly the case where intVerified returns 2: profile, ktp and bank are
     * present and both statuses equal 2.
     */
    private boolean isVerified() {
        boolean ret = false;
        profile = AppController.getDataProfile();
        if (profile != null) {
            DataKtp ktp = profile.getKtp();
            MyBank bank = profile.getBank();
            if (ktp != null && bank != null) {
                if (ktp.getStatus() == 2 && bank.getStatus() == 2) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    private void showDatadiri() {
        Intent intent = new Intent(getActivity(), DataDiri.class);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setMenuItem runs first so that rcView and mAdapter exist before getMenu(0) can replace
        // the adapter from its callback.
        View view = inflater.inflate(R.layout.fragment_omah, container, false);
        setMenuItem(view);
        prefManager = new PrefManager(getActivity());
        listImages = new ArrayList<>();
        ImageView imgGraf = (ImageView) view.findViewById(R.id.imgGrafik);
        imgGraf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), GrafikEmasAct.class);
                startActivity(intent);
            }
        });
        setCarousel(view);
        getMenu(0);
        LinearLayout layAjak = (LinearLayout) view.findViewById(R.id.layAjak);
        layAjak.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A share text held by AppController is used as is; only when it is empty is one
                // built from the referral code (an empty code if no profile is cached) and the
                // urlkampanye string resource.
                String txtshare = AppController.getTxtShare();
                if (txtshare.length() == 0) {
                    profile = AppController.getDataProfile();
                    txtshare = "Masukkan kode referral ini saat pendaftaran: "
                            + (profile == null ? "" : profile.getReffCode())
                            + " \n        \nDownload sekarang: " + getResources().getString(R.string.urlkampanye);
                }
                // ACTION_SEND with type text/plain lets the user pick any app that accepts shared
                // text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_TITLE, "Sample Vendor");
                intent.putExtra(Intent.EXTRA_TEXT, txtshare);
                intent.setType("text/plain");
                startActivity(intent);
            }
        });
        LinearLayout layCalc = (LinearLayout) view.findViewById(R.id.layCalc);
        layCalc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens a fixed page through openUrl; the layKolom handler below does the same
                // with a different query value.
                openUrl("https://www.sample-vendor.example/index.php?hit=cl");
            }
        });
        LinearLayout layKolom = (LinearLayout) view.findViewById(R.id.layKolom);
        layKolom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openUrl("https://www.sample-vendor.example/index.php?hit=bl");
            }
        });
        setInfoEmas(view);
        return view;
    }

    /**
     * Hands the URL to whichever app handles ACTION_VIEW for it; startActivity is given no
     * chooser.
     */
    private void openUrl(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    private void setEmasKonten() {
        // Each indicator shows the down arrow when the stored change value contains a minus sign,
        // and the up arrow otherwise, so a value of zero also shows up.
        indiJual.setImageResource(AppController.getEmasSellSen().contains("-") ? R.drawable.ic_indicator_down_24 : R.drawable.ic_indicator_up_24);
        indiBuyb.setImageResource(AppController.getEmasBuybSen().contains("-") ? R.drawable.ic_indicator_down_24 : R.drawable.ic_indicator_up_24);
        // Only the first two characters of the formatted amount are dropped; the rest is shown as
        // is.
        emasBeli.setText(Util.formatRupiah(AppController.getEmasBuyb()).substring(2));
        emasJual.setText(Util.formatRupiah(AppController.getEmasSell()).substring(2));
        emasInfo.setText(AppController.getEmasDate());
    }

    /**
     * The five views must be looked up before setEmasKonten, which writes to all of them.
     */
    private void setInfoEmas(View view) {
        emasJual = (TextView) view.findViewById(R.id.lblEmasJual);
        emasBeli = (TextView) view.findViewById(R.id.lblEmasBuyback);
        emasInfo = (TextView) view.findViewById(R.id.lblEmasUpdate);
        indiJual = (ImageView) view.findViewById(R.id.indiJual);
        indiBuyb = (ImageView) view.findViewById(R.id.indiBuyb);
        // Shows the rates already held in AppController at once; getInfoEmas refreshes them when
        // its response arrives.
        setEmasKonten();
        new Thread(new Runnable() {
            public void run() {
                getInfoEmas();
            }
        }).start();
    }

    /**
     * Fills the grid with cached pid 0 categories from SQLite so it has rows before the network
     * response; the grid has four columns.
     */
    private void setMenuItem(View view) {
        listCats = db.getCategoryByPID(0);
        mAdapter = new CategoryAdapter(getActivity(), listCats);
        RecyclerView.LayoutManager layoutManager =
                new GridLayoutManager(getActivity(), 4);
        rcView = (RecyclerView) view.findViewById(R.id.rvCats);
        // Taps are handled here rather than in the adapter. The listener reads listCats, so after
        // parseResponse replaces that list, taps follow the new rows.
        rcView.addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                View vw = rv.findChildViewUnder(e.getX(), e.getY());
                int pos = rv.getChildAdapterPosition(vw);
                // The range check skips touches that do not map to a row of the current list.
                if (pos >= 0 && pos < listCats.size()) {
                    DataCategory cate = listCats.get(pos);
                    // Only the finger-up event triggers navigation, so one tap starts at most one
                    // screen.
                    if (e.getAction() == MotionEvent.ACTION_UP && cate != null) {
                        // Read once per tap and shared by the branches that gate on verification.
                        int hslVerified = intVerified();
                        // Routes first by the lowercased action, then, for any other action, by
                        // the title compared without case.
                        switch (cate.getAction().toLowerCase()) {
                            case "gadai_emas":
                                // Level 2 opens the screen; level 0 sends the user to
                                // ktpListener's form and level 1 to rekListener's, each after the
                                // warning dialog is dismissed.
                                if (hslVerified == 2) {
                                    Intent intent = new Intent(getContext(), GadaiAct.class);
                                    startActivity(intent);
                                } else if (hslVerified == 0) {
                                    swalError("Silahkan verifikasi Akun anda dahulu dimenu Profile", ktpListener);
                                } else {
                                    swalError("Silahkan verifikasi Akun anda dahulu dimenu Profile", rekListener);
                                }
                                break;
                            case "kirim_uang":
                                // Opens without any verification check.
                                Intent intent = new Intent(getContext(), KirimUang.class);
                                startActivity(intent);
                                break;
                            case "inq":
                                // The tapped category is passed as the "item" extra so PpobInqAct
                                // knows which entry was chosen.
                                intent = new Intent(getContext(), PpobInqAct.class);
                                intent.putExtra("item", cate);
                                startActivity(intent);
                                break;
                            default:
                                if (cate.getTitel().equalsIgnoreCase("Beli Emas")) {
                                    intent = new Intent(getContext(), BeliEmasAct.class);
                                    startActivity(intent);
                                } else if (cate.getTitel().equalsIgnoreCase("Jual Emas")) {
                                    if (hslVerified == 2) {
                                        intent = new Intent(getContext(), JualEmas.class);
                                        startActivity(intent);
                                    } else if (hslVerified == 0) {
                                        swalError("Silahkan verifikasi Akun anda dahulu dimenu Profile", ktpListener);
                                    } else {
                                        swalError("Silahkan verifikasi Akun anda dahulu dimenu Profile", rekListener);
                                    }
                                } else if (cate.getTitel().equalsIgnoreCase("Cetak Emas")) {
                                    // Same gating as above, but intVerified is called again,
                                    // re-reading the profile for each comparison.
                                    if (intVerified() == 2) {
                                        intent = new Intent(getContext(), CetakEmas.class);
                                        startActivity(intent);
                                    } else if (intVerified() == 0) {
                                        swalError("Silahkan verifikasi Akun anda dahulu dimenu Profile", ktpListener);
                                    } else {
                                        swalError("Silahkan verifikasi Akun anda dahulu dimenu Profile", rekListener);
                                    }
                                } else if (cate.getTitel().equalsIgnoreCase("PDAM")) {
                                    intent = new Intent(getContext(), Pdam.class);
                                    startActivity(intent);
                                } else if (!cate.getTitel().equalsIgnoreCase("pulsa")) {
                                    if (cate.getIs_produk() == 0) {
                                        intent = new Intent(getContext(), PpobMainAct.class);
                                        intent.putExtra("item", cate);
                                        startActivity(intent);
                                    }

                                }
                        }
                    }
                }
                // Returning false leaves the gesture to the RecyclerView, so scrolling still
                // works.
                return false;
            }

            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {

            }

            @Override
            public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

            }
        });
        rcView.setLayoutManager(layoutManager);
        mAdapter.notifyDataSetChanged();
        rcView.setAdapter(mAdapter);
        rcView.setOverScrollMode(View.OVER_SCROLL_NEVER);
    }

    /**
     * CarouselView calls this for each page; position indexes listImages, whose size getSlider
     * passes as the page count.
     */
    ImageListener imageListener = new ImageListener() {
        @Override
        public void setImageForPosition(final int position, ImageView imageView) {
            // FIT_XY stretches each banner to the image view's bounds without keeping its aspect
            // ratio.
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            Glide.with(getActivity())
                    .load(listImages.get(position))
                    .into(imageView);
        }
    };

    private void setCarousel(View view) {
        // If the carousel cannot be found or set up, the exception is ignored and the banner
        // request still starts.
        try {
            carouselView = (CarouselView) view.findViewById(R.id.mySlider);
            carouselView.setImageListener(imageListener);
        } catch (Exception e) {
        }
        new Thread(new Runnable() {
            public void run() {
                getSlider();
            }
        }).start();
    }

    private void getSlider() {
        // A fresh list is created, so pages are rebuilt from this response only.
        listImages = new ArrayList<>();
        String PATH = "banner/get_banner";
        Util.doPost(PATH, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jso = new JSONObject(response);
                    final String status = jso.getString("status");
                    if (status.equalsIgnoreCase("00")) {
                        JSONArray jsa = jso.getJSONArray("data");
                        for (int i = 0; i < jsa.length(); i++) {
                            JSONObject row = jsa.getJSONObject(i);
                            // Each banner URL is the response's top-level url followed by the
                            // row's url_icon, for example "a/" and "b.png" give "a/b.png".
                            String url = jso.getString("url") + row.getString("url_icon");
                            listImages.add(url);
                        }
                        // The page count is set only after the loop, so a parse error partway
                        // leaves the carousel with no new pages; network errors are ignored as
                        // well.
                        carouselView.setPageCount(listImages.size());
                        carouselView.playCarousel();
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

    /**
     * pid identifies which category level the response belongs to; only pid 0 is cached in
     * AppController.
     */
    private void parseResponse(int pid, String respon) {
        try {
            JSONObject jso = new JSONObject(respon);
            // A missing status falls back to "99" and a missing msg to a support text, so the
            // dialog branch below still has something to show.
            String sts = jso.has("status") ? jso.getString("status") : "99";
            String msg = jso.has("msg") ? jso.getString("msg") : "Contact tim support";
            if (sts.equalsIgnoreCase("00")) {
                if (pid == 0) AppController.setMaincat(respon);
                // listCats, which the taps read, changes only once every row has parsed.
                List<DataCategory> cats = new ArrayList<>();
                JSONObject data = jso.getJSONObject("data");
                String url = data.getString("url");
                JSONArray jsa = data.getJSONArray("rows");
                for (int i = 0; i < jsa.length(); i++) {
                    JSONObject ob = jsa.getJSONObject(i);
                    DataCategory cat = new DataCategory();
                    cat.setCid(ob.getInt("id"));
                    cat.setPid(ob.getInt("pid"));
                    cat.setAction(ob.getString("actions"));
                    cat.setIs_available(ob.getInt("isavailable"));
                    cat.setHits(ob.getInt("hits"));
                    cat.setTitel(ob.getString("title"));
                    // Icon URLs are the data object's url with each row's icon appended;
                    // onBindViewHolder loads them.
                    cat.setUrlicon(url + ob.getString("icon"));
                    cat.setDihapus(ob.getInt("hapus"));
                    cat.setMapcode(ob.getString("mapcode"));
                    cats.add(cat);
                    // Every parsed row is also written to SQLite, which setMenuItem reads on the
                    // next start.
                    db.addCategory(cat);
                }
                listCats = cats;
                // A new adapter is built around the new list instead of changing the old one,
                // which still points at the earlier list.
                mAdapter = new CategoryAdapter(getActivity(), listCats);
                mAdapter.notifyDataSetChanged();
                rcView.setAdapter(mAdapter);
            } else {
                // Any status other than 00 shows the msg text in a dialog and leaves the grid
                // unchanged.
                Util.alertDialog(getActivity(), "Kategori", msg);
            }
        } catch (JSONException e) {
        }
    }

    /**
     * Public so the category for a given pid can be requested; the response goes to parseResponse
     * with the same pid.
     */
    public void getMenu(final int pid) {
        if (pid == 0) {
            String respon = "";
            if (respon.length() > 0) {
                parseResponse(0, respon);
                return;
            }
        }
        new Thread(new Runnable() {
            public void run() {
                // The pid is appended to the path, for example "categories/getallcat/0" for the
                // top level; errors are ignored, so the grid keeps its SQLite rows.
                String URL = "categories/getallcat/" + pid;
                Util.doPost(URL, null, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        parseResponse(pid, response);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }, TAG);
            }
        }).start();
    }

    /**
     * On status 00 the data object is stored in AppController first, because setEmasKonten reads
     * the labels' values back from there.
     */
    private void getInfoEmas() {
        String PATH = "member/get_emasrate";
        Util.doPost(PATH, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject ob = new JSONObject(response);
                    String sts = ob.getString("status");
                    if (sts.equalsIgnoreCase("00")) {
                        JSONObject js = ob.getJSONObject("data");
                        AppController.getInstance().setEmasRate(js);
                        setEmasKonten();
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

    /**
     * Binds category rows to cards holding a title and an icon; the item count is the size of the
     * list it was built with.
     */
    class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.MyViewHolder> {

        private Context context;
        private List<DataCategory> catList;

        /**
         * Keeps a reference to the given list, so the grid shows that list until a new adapter is
         * set.
         */
        public CategoryAdapter(Context context, List<DataCategory> categoryList) {
            this.context = context;
            this.catList = categoryList;
        }

        public class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView title;
            public ImageView icon;
            public CardView card;
            public String uri;

            public MyViewHolder(View v) {
                super(v);
                title = (TextView) v.findViewById(R.id.catTitle);
                icon = (ImageView) v.findViewById(R.id.catIcon);
                card = (CardView) v.findViewById(R.id.cvCategory);
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_category, parent, false);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            final DataCategory cate = catList.get(position);
            holder.title.setText(cate.getTitel());
            String urlicon = cate.getUrlicon();
            // A non-empty icon URL is loaded with a placeholder; an empty one falls back to a
            // local resource from getIcon.
            if (urlicon.length() > 0) {
                Glide.with(getContext())
                        .load(urlicon)
                        .placeholder(R.mipmap.ic_poin)
                        .into(holder.icon);
            } else {
                try {
                    holder.icon.setImageResource(cate.getIcon());
                } catch (Exception e) {
                    // biarkan
                }
            }
        }

        @Override
        public int getItemCount() {
            return catList.size();
        }
    }

    /**
     * Runs on any dismissal of the warning dialog and opens DataDiriForm with "reqverified" set to
     * true.
     */
    private DialogInterface.OnDismissListener ktpListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            Intent intent = new Intent(getActivity(), DataDiriForm.class);
            intent.putExtra("reqverified", true);
            startActivity(intent);
        }
    };

    /**
     * Runs on any dismissal of the warning dialog and opens the bank account verification screen.
     */
    private DialogInterface.OnDismissListener rekListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            Intent intent = new Intent(getActivity(), VeriAkunRek.class);
            startActivity(intent);
        }
    };

    /**
     * The listener is attached as a dismiss listener, so the next screen opens only after the user
     * closes the warning.
     */
    private void swalError(String msg, DialogInterface.OnDismissListener listener) {
        SweetAlertDialog sw = new SweetAlertDialog(getContext(), SweetAlertDialog.WARNING_TYPE);
        sw.setTitleText("Informasi");
        sw.setContentText(msg);
        sw.setOnDismissListener(listener);
        sw.show();
    }

    /**
     * Reloads the profile through AppController, then sends the user to PIN setup when the PIN
     * status is not "ready" (compared without case).
     */
    private void reloadProfile() {
        Log.e(TAG, "reloadProfile: ");
        AppController.reloadProfile();
        if (!AppController.getStspin().equalsIgnoreCase("ready")){
            launchSetpin();
        }
    }

    /**
     * The host activity is finished after starting SetpinAct, so back does not return to this
     * screen; NO_ANIMATION skips the transition.
     */
    private void launchSetpin() {
        Intent intent = new Intent(getActivity(), SetpinAct.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        getActivity().finish();
    }

    /**
     * Same pattern as launchSetpin, but starts LoginActivity.
     */
    private void launchLogin() {
        Intent intent = new Intent(getActivity(), LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        getActivity().finish();
    }
}
