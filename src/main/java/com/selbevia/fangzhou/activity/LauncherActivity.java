/*
 * Splash screen that starts a local HTTP server on port 8888 and then checks the system WebView
 * package name and major version. When a stock WebView (com.android.webview or
 * com.google.android.webview) is older than major 80, it downloads a WebView package chosen by CPU
 * instruction set through WebViewUpgrade and shows progress. Every path, including an upgrade
 * error, ends in validateLogin, which keeps the splash up at least one second after startTime
 * before opening WebActivity and finishing.
 */
package com.selbevia.fangzhou.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSONObject;
import com.selbevia.fangzhou.App;
import com.selbevia.fangzhou.R;
import com.selbevia.fangzhou.model.AuthResult;
import com.selbevia.fangzhou.model.Json;
import com.selbevia.fangzhou.utils.HttpServer;
import com.norman.webviewup.lib.UpgradeCallback;
import com.norman.webviewup.lib.WebViewUpgrade;
import com.norman.webviewup.lib.source.download.UpgradeDownloadSource;
import com.norman.webviewup.lib.util.ProcessUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class LauncherActivity extends AppCompatActivity {

    HttpServer http;
    /**
     * onBackPressed closes the screen only while this is true; it starts false, so back presses
     * are swallowed.
     */
    boolean canBack = false;
    App app;
    private ProgressBar pb;
    TextView textView;
    /**
     * Set in onCreate; every one-second minimum delay is measured from it.
     */
    Long startTime;
    /**
     * Keyed by the names ProcessUtils.getCurrentInstruction() returns; an instruction with no
     * entry yields a null download URL.
     */
    Map<String, String> webViewUrl = new HashMap<>();

    /**
     * Messages with any what other than 1 just navigate; what == 1 carries a Json and, on success,
     * its auth data is saved before navigating, with the same one-second minimum as validateLogin.
     */
    Handler handler = new Handler(msg -> {
        if (msg.what != 1) {
            if (System.currentTimeMillis() - startTime < 1000) {//启动页至少停留1秒再跳转
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        toWebView();
                    }
                }, 1000 - (System.currentTimeMillis() - startTime));
            } else {
                toWebView();
            }

        } else {
            Json json = (Json) msg.obj;
            if (json.isSuccess()) {//保存授权
                AuthResult authResult = new AuthResult();
                // Concatenating with "" turns a missing key into the text "null" rather than
                // failing.
                authResult.setTokenName(json.get("tokenName") + "");
                authResult.setToken(json.get("token") + "");
                authResult.setUserid(App.domain);
                app.setAuth(JSONObject.toJSONString(authResult));
            }
            if (System.currentTimeMillis() - startTime < 1000) {//启动页至少停留1秒再跳转
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        toWebView();
                    }
                }, 1000 - (System.currentTimeMillis() - startTime));
            } else {
                toWebView();
            }
        }
        // Returning false lets the Handler also run its own handleMessage after this callback.
        return false;
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        app = (App) getApplication();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;  //获取屏幕的宽度
        int screenHeight = dm.heightPixels;    //获取屏幕的高度

        ImageView imageView = findViewById(R.id.lcenter);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
        // Logo is half the screen wide and placed a quarter down; on 1080x2400 that is 540 px wide
        // with a 600 px top margin.
        layoutParams.width = (int) (screenWidth * 0.5);
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        layoutParams.topMargin = (int) (screenHeight * 0.25);
        imageView.setLayoutParams(layoutParams);
        imageView.setMaxWidth(screenWidth);
        imageView.setMaxHeight(screenWidth * 5);

        // Taken after layout setup, so the one-second minimum counts from here.
        startTime = System.currentTimeMillis();


        webViewUrl.put("x86_64", "https://downloads.example/webview103.zip");
        webViewUrl.put("arm64", "https://downloads.example/webview-arm64.zip");
        webViewUrl.put("arm", "https://downloads.example/webview.zip");
        webViewUrl.put("x86", "https://downloads.example/webviewx86.zip");

        // An IOException from the server is only logged; the launch flow continues without it.
        try {
            http = new HttpServer(8888);
            http.setContext(this);
            http.start();
            System.out.println("服务启动完成");
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("服务启动错误");
        }
        jumpActivity();
    }


    private void jumpActivity() {
        //获取系统webview版本号，看看是否需要升级
        String systemWebViewInfo = getSystemWebViewPackageInfo();
        // Requires "name:digits." so "unknown" or a non-numeric version skips the upgrade;
        // "com.google.android.webview:79.0.3945.116" matches and yields major version 79.
        if (systemWebViewInfo.matches("[^:]*:\\d+\\..*")) {
            String substring = systemWebViewInfo.substring(systemWebViewInfo.indexOf(":") + 1);
            int version = Integer.parseInt(substring.substring(0, substring.indexOf(".")));
            // Other vendors' WebView packages are never upgraded.
            if (systemWebViewInfo.contains("com.android.webview")
                    || systemWebViewInfo.contains("com.google.android.webview")) {
                if (version >= 80) {
                    validateLogin();
                } else {
                    pb = findViewById(R.id.pb1);
                    String cpu = ProcessUtils.getCurrentInstruction();
                    String url = webViewUrl.get(cpu);

                    App.isSmallScreen = true;

                    textView = findViewById(R.id.ll_loading);
                    if (App.get("isFirst") == null) {
                        textView.setText("初始化中...");
                    }
                    textView.setVisibility(View.VISIBLE);
                    pb.setVisibility(View.VISIBLE);

                    // If an upgrade already completed in this process, go straight on.
                    if (!WebViewUpgrade.isCompleted()) {
                        // The upgrade starts off the UI thread; the callback is registered right
                        // after the upgrade call in the same thread.
                        new Thread(() -> {
                            Log.d("abab", "进来了---");
                            File file = new File(getApplicationContext().getFilesDir(), "com.google.android.webview/webviewn.apk");
                            WebViewUpgrade.upgrade(new UpgradeDownloadSource(getApplicationContext(), url, file));
                            WebViewUpgrade.addUpgradeCallback(callback);
                        }).start();
                    } else {
                        validateLogin();
                    }
                }
            } else {
                validateLogin();
            }
        } else {
            validateLogin();
        }
    }

    /**
     * Both completion and error lead to validateLogin on the UI thread, so a failed download still
     * reaches the web page.
     */
    UpgradeCallback callback = new UpgradeCallback() {

        @Override
        public void onUpgradeProcess(float percent) {
            System.out.println("*********" + percent);
            // percent runs 0 to 1 and maps to 1 to 101, e.g. 0.42 gives 43; values above the bar's
            // maximum are clamped by ProgressBar.
            pb.setProgress((int) (100 * percent) + 1);
            pb.setSecondaryProgress((int) (100 * percent) + 1);
        }

        @Override
        public void onUpgradeComplete() {
            runOnUiThread(() -> {
                //跳转到正常的主页面了
                validateLogin();
            });
        }

        @Override
        public void onUpgradeError(Throwable e) {
            runOnUiThread(() -> {
                //跳转到正常的主页面了
                validateLogin();
            });
        }
    };

    /**
     * 启动页至少停留1秒后跳转到网页界面
     */
    public void validateLogin() {

        // With 300 ms elapsed, navigation is scheduled 700 ms later; with 1500 ms elapsed it
        // happens at once.
        if (System.currentTimeMillis() - startTime < 1000) {//启动页至少停留1秒再跳转
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    toWebView();
                }
            }, 1000 - (System.currentTimeMillis() - startTime));
        } else {
            toWebView();
        }
    }

    public void toWebView() {
        Intent intent = new Intent(this, WebActivity.class);
        startActivity(intent);
        // Finishing removes the splash from the back stack.
        finish();
    }

    private String getSystemWebViewPackageInfo() {
        //WebView包名
        String webViewPackageName = WebViewUpgrade.getSystemWebViewPackageName();
        //WebView版本号
        String webViewPackageVersion = WebViewUpgrade.getSystemWebViewPackageVersion();
        // Result is "name:version" with "unknown" for a missing part, or just "unknown" when both
        // are missing.
        String packageInfo = "unknown";
        if (!TextUtils.isEmpty(webViewPackageName) || !TextUtils.isEmpty(webViewPackageVersion)) {
            packageInfo = (TextUtils.isEmpty(webViewPackageName) ? "unknown" : webViewPackageName)
                    + ":"
                    + (TextUtils.isEmpty(webViewPackageVersion) ? "unknown" : webViewPackageVersion);
        }
        System.out.println("版本号-----" + packageInfo);
        return packageInfo;
    }


    /**
     * 重写回退键，仅在允许回退时关闭页面
     */
    @Override
    public void onBackPressed() {
        if (canBack) {
            finish();
        }
        return;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters so a running upgrade no longer reports to this destroyed activity.
        WebViewUpgrade.removeUpgradeCallback(callback);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        //延迟1秒后再去跳转
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> jumpActivity());
            }
        }, 1000);
    }
}
