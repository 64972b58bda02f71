/*
 * Draws a line chart of two price series, jual and beli, per date, from data fetched once from
 * "member/get_chartemas". getData fills dataGrafs when the response arrives and then draws the
 * default view through setData(0). The three buttons only redraw from that same list with tipe 1,
 * 2 or 3, which changes how many trailing points are shown and the x-label step. X values are
 * dates in hours since the epoch, and MyXAxisFormatter turns them back into day labels, so both
 * must keep using the same unit.
 */
package com.norletia.tnsgadai.acts;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.LargeValueFormatter;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.button.MaterialButton;
import com.norletia.tnsgadai.R;
import com.norletia.tnsgadai.others.Util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrafikEmasAct extends AppCompatActivity {
    private LineChart lineChart;
    private MaterialButton btnAweek,btnAmonth,btnTrimonth;
    private final static String TAG = GrafikEmasAct.class.getSimpleName();
    /**
     * Kept in response order, and setData plots only its tail, so the last entries received are
     * the ones shown. It is replaced by a new empty list each time getData starts.
     */
    private List<DataGraf> dataGrafs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grafik_emas);
        initToolbar();
        lineChart = (LineChart) findViewById(R.id.chartLine);
        // Each button redraws from the already loaded dataGrafs and none of them fetches again, so
        // a press before the response arrives draws two empty series.
        btnAweek = (MaterialButton) findViewById(R.id.btnAweek);
        btnAweek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setData(1);
            }
        });
        btnAmonth = (MaterialButton) findViewById(R.id.btnAmonth);
        btnAmonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setData(2);
            }
        });
        btnTrimonth = (MaterialButton) findViewById(R.id.btnTrimonth);
        btnTrimonth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setData(3);
            }
        });
        // The request is asynchronous: the chart is first drawn from the response handler, not
        // here.
        getData();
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

    /**
     * Picks a window size and an x-label step from tipe: 2 gives 25 points with step 5, 3 gives 75
     * with step 20, and 1 or any other value (getData passes 0) gives 7 with step 1. With 30
     * entries, tipe 2 plots indices 5 to 29 and tipe 1 plots 23 to 29.
     */
    private void setData(int tipe){
        Log.e(TAG, "setData: "+tipe );
        float granularity = 1;
        int data = 7;
        if(tipe == 2){
            granularity = 5;
            data = 25;
        }else if(tipe == 3){
            granularity = 20;
            data = 75;
        }
        lineChart.invalidate();
        // Clearing drops the previous data sets, so the new window replaces the old lines instead
        // of overlaying them.
        lineChart.clear();
        List<Entry> valsComp1 = new ArrayList<>();
        List<Entry> valsComp2 = new ArrayList<>();
        int ln = dataGrafs.size();
        // The window is capped at the list size, so a list shorter than the window is plotted
        // whole, and an empty list gives two empty series.
        if(data < ln){
            ln = data;
        }
        // only the last ln points are plotted
        for(int n=dataGrafs.size()-ln; n<dataGrafs.size();n++ ){
            DataGraf dat = dataGrafs.get(n);
            // X is the date in hours since the epoch, so ticks and labels work in hours: a float
            // holds that exactly, where epoch milliseconds would lose up to two minutes.
            Entry a = new Entry((float) (dat.getDatetime() / 3600000), (float) dat.getJual());
            // Both series use the same x for an entry, so each date has one point on each line.
            Entry b = new Entry((float) (dat.getDatetime() / 3600000), (float) dat.getBeli());
            valsComp1.add(a);
            valsComp2.add(b);
        }

        // Harga Jual is drawn in red and Harga Beli in green, each with its values labelled on the
        // points.
        LineDataSet setComp1 = new LineDataSet(valsComp1, "Harga Jual");
        LineDataSet setComp2 = new LineDataSet(valsComp2, "Harga Beli");
        setComp1.setColor(Color.RED);
        setComp1.setLineWidth(2f);
        // LargeValueFormatter shortens big prices on the point labels by using a magnitude suffix.
        setComp1.setValueFormatter(new LargeValueFormatter());

        setComp2.setColor(Color.GREEN);
        setComp2.setLineWidth(2f);
        setComp2.setValueFormatter(new LargeValueFormatter());

        List<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(setComp1);
        dataSets.add(setComp2);

        LineData lineData = new LineData(dataSets);

        // The right axis is off and the left axis hides its labels, line and grid, so prices
        // appear only through the point labels.
        lineChart.getAxisRight().setEnabled(false);
        lineChart.getXAxis().setValueFormatter(new MyXAxisFormatter());
        lineChart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
        lineChart.getXAxis().setLabelRotationAngle(30f);

        YAxis yAxis = lineChart.getAxisLeft();
        yAxis.setDrawLabels(false);
        yAxis.setDrawAxisLine(false);
        yAxis.setDrawGridLines(false);
        yAxis.setDrawZeroLine(false);

        try {
            // The step is in hours. For tipe 3 it is 20 hours.
            lineChart.getXAxis().setGranularity(granularity);//granularity X dinamis
        }catch (Exception e){}

        // Data is set after the axes are configured, and the final invalidate redraws the chart
        // with it.
        lineChart.setData(lineData);
        lineChart.setDescription(null);
        lineChart.setContentDescription(null);
        lineChart.invalidate();
    }

    /**
     * Posts with no parameters. On status "00" each item of "data" becomes a DataGraf, and any
     * other status leaves the list empty.
     */
    private void getData(){
        dataGrafs = new ArrayList<>();
        Util.doPost("member/get_chartemas", null, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.e(TAG, "onResponse: "+response);
                try {
                    JSONObject ob = new JSONObject(response);
                    if(ob.getString("status").equalsIgnoreCase("00")){
                        JSONArray arr = ob.getJSONArray("data");
                        for(int n=0; n<arr.length(); n++){
                            JSONObject dt = arr.getJSONObject(n);
                            DataGraf g = new DataGraf();
                            g.setDatetime(dt.getString("tanggal"));
                            g.setBeli(dt.getDouble("hrgbeli"));
                            g.setJual(dt.getDouble("hrgjual"));
                            dataGrafs.add(g);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    // Runs even when parsing fails partway, drawing whatever entries were added so
                    // far with the 7-point default window.
                    setData(0);
                }
            }
        }, new Response.ErrorListener() {
            // On a failed request nothing is drawn and the list stays empty.
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        },TAG);
    }

    /**
     * One chart point: a date in epoch milliseconds with a buy price and a sell price.
     */
    class DataGraf{
        private long datetime;
        private double beli;
        private double jual;

        public double getBeli() {
            return beli;
        }
        public double getJual() {
            return jual;
        }

        /**
         * Widens the stored milliseconds to double, so the division by 3600000 in setData is done
         * in floating point.
         */
        public double getDatetime() {
            return datetime;
        }

        public void setBeli(double beli) {
            this.beli = beli;
        }

        public void setJual(double jual) {
            this.jual = jual;
        }

        /**
         * Parses yyyy-MM-dd as midnight in the default time zone. If parsing fails, the trace is
         * printed and datetime keeps its old value, which is 0 on a new DataGraf.
         */
        public void setDatetime(String datetime) {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
            try {
                Date d = f.parse(datetime);
                this.datetime = d.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    class MyXAxisFormatter extends ValueFormatter {
        @Override
        public String getAxisLabel(float value, AxisBase axis) {
            // Turns an x value in hours since the epoch back into a "dd-MMM" label, using the
            // default locale and time zone.
            Date d = new Date();
            // Multiplying in double and then rounding turns the float hours back into whole
            // milliseconds.
            d.setTime(Math.round(value * 3600000d));
            SimpleDateFormat f = new SimpleDateFormat("dd-MMM");
            return f.format(d);
        }
    }
}
