/*
 * Shows the server's page only with a saved token: without one it opens the login screen and
 * closes, and with one it loads App.domain in a WebView built in code.
 */
package com.selbevia.fangzhou.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selbevia.fangzhou.App;

/**
 * 网页界面：未登录时转到登录界面，已登录时带上token显示服务端的网页
 */
public class WebActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String token = App.get("token");
        if (token == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        // Set before loadUrl so that the very first request already carries the token.
        CookieManager.getInstance().setCookie(App.domain, "token=" + token);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(App.domain);
    }
}
