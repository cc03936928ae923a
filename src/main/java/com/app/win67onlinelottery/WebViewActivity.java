/*
 * Does all its work in onCreate: it inflates activity_web_view, turns on JavaScript in its WebView
 * and loads the starting intent's url extra. DashboardActivity's game tiles start it, as its test
 * checks.
 */
package com.app.win67onlinelottery;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

// Shows the game page whose address it is given in the "url" extra.
public class WebViewActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        WebView webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
