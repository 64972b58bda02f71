/*
 * Shows a web page full-screen under a toolbar. The caller may pass "url" and "title" extras; when
 * they are absent, the page falls back to the terms address and the title falls back to "Syarat
 * dan Ketentuan". onCreate reads the extras before setToolbar uses the title, then sets up the
 * WebView. getTerms shows the progress bar and loads the page, and the WebViewClient hides the bar
 * when loading finishes.
 */
package com.norletia.tnsgadai.acts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.norletia.tnsgadai.R;

public class AboutTerms extends AppCompatActivity {
    private WebView browser;
    private static final String TAG = AboutTerms.class.getSimpleName();

    private LinearProgressIndicator indicator;
    private TextView txAbout;
    private static final String urlTerms = "https://api.pawnshop.example/TermsNConditions";

    private String url, title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_terms);
        Intent intent = getIntent();
        url = intent.getStringExtra("url");
        title = intent.getStringExtra("title");
        if (url == null) url = urlTerms;
        setToolbar();
        indicator = (LinearProgressIndicator) findViewById(R.id.indicator);
        browser = (WebView) findViewById(R.id.termsWeb);
        browser.getSettings().setLoadsImagesAutomatically(true);
        browser.getSettings().setJavaScriptEnabled(true);
        browser.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        browser.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView viewx, String urlNewString) {
                // Returning true cancels every navigation the page starts, so tapping a link
                // leaves the current page in place.
                return true;
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // This is the only place the progress bar is hidden, so a page that never finishes
                // loading keeps it visible.
                indicator.setVisibility(View.GONE);
            }
        });
        getTerms();
    }

    private void setToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle((title == null)? "Syarat dan Ketentuan" : title);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The navigation icon simply closes the activity, returning to the caller.
                finish();
            }
        });
    }

    private void getTerms() {
        indicator.setVisibility(View.VISIBLE);
        try {
            browser.loadUrl(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
