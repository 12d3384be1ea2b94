package com.lorvevan.gmatesmartplus.com;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.lorvevan.gmatesmartplus.BaseActivity;
import com.lorvevan.gmatesmartplus.R;

/**
 * Shows the in-app web page named by the extra "Title" (e.g. "reorder"): the page
 * assets/web/&lt;Title&gt;.html in a WebView, under a toolbar with a back button.
 */
public class WebCommonActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_common);

        ((Button) findViewById(R.id.button_Toolbar_Back)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        String title = PHLib.getNullCheck(getIntent().getStringExtra("Title"));
        TextView titleView = (TextView) findViewById(R.id.textView_Toolbar_Title);
        titleView.setText(title.equals("reorder") ? getString(R.string.web_reorder_title) : title);

        WebView webView = (WebView) findViewById(R.id.webView_WebCommon);
        // Links open inside this page rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl("file:///android_asset/web/" + title + ".html");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_in, R.anim.right_out);
    }
}
