/*
 * Robolectric tests that drive the activities and reach servers over real HTTP: AppServer on
 * App.domain's port for login and version checks, and the asset server the launcher is expected to
 * start on 8888. Background results are awaited by polling while the main looper is idled.
 */
package com.selbevia.fangzhou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.selbevia.fangzhou.activity.LauncherActivity;
import com.selbevia.fangzhou.activity.LoginActivity;
import com.selbevia.fangzhou.activity.WebActivity;
import com.selbevia.fangzhou.utils.HaveNewVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.BooleanSupplier;

import stubs.AppServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    static boolean serverStarted;

    /**
     * Up to 1000 checks 10 ms apart, about 10 s, before assertTrue fails the test; idling the main
     * looper each round lets AsyncTask results and posted callbacks run.
     */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue(i < 1000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String nextStarted(Activity activity) throws Exception {
        // A one-slot array lets the lambda keep the intent it found; getShortClassName then gives
        // the class relative to the package, e.g. .activity.WebActivity.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0].getComponent().getShortClassName();
    }

    static Activity launch(String webViewPackage, String version) {
        PackageInfo info = new PackageInfo();
        info.packageName = webViewPackage;
        info.versionName = version;
        // The shadow reports this package and version to whatever reads the current WebView, so it
        // is set before the launcher is created.
        ShadowWebView.setCurrentWebViewPackage(info);
        return Robolectric.setupActivity(LauncherActivity.class);
    }

    static TextView login(String phone) throws Exception {
        // The flag keeps later calls from binding AppServer's port a second time.
        if (!serverStarted) {
            AppServer.main(new String[]{"" + Uri.parse(App.domain).getPort()});
            serverStarted = true;
        }
        TextView userName = Robolectric.setupActivity(LoginActivity.class).findViewById(R.id.userName);
        userName.setText(phone);
        return userName;
    }

    static TextView view(View v, int id) {
        return v.getRootView().findViewById(id);
    }

    @Test
    public void launcherOpensWebActivityAfterOneSecond() throws Exception {
        long start = System.currentTimeMillis();
        Activity activity = launch("com.google.android.webview", "120.0.6099");
        // The center block must be half the screen width, and the switch to WebActivity must come
        // no sooner than one second after launch.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels / 2,
                activity.findViewById(R.id.lcenter).getLayoutParams().width);
        assertEquals(".activity.WebActivity", nextStarted(activity));
        assertTrue(System.currentTimeMillis() - start >= 1000);
    }

    @Test
    public void oldWebViewIsUpgradedOnlyForTheSystemPackages() throws Exception {
        Activity activity = launch("com.google.android.webview", "79.0.3945");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pb1).getVisibility());
        assertEquals("初始化中...", ((TextView) activity.findViewById(R.id.ll_loading)).getText().toString());
        assertEquals(".activity.WebActivity", nextStarted(activity)); // 下载失败之后

        // A package outside the upgraded ones keeps the bar hidden, whatever its version.
        activity = launch("com.huawei.webview", "14.0.0");
        assertEquals(View.GONE, activity.findViewById(R.id.pb1).getVisibility());
        assertEquals(".activity.WebActivity", nextStarted(activity));

        // The launcher is stopped while the WebView version is unknown, then restarted once an old
        // Google one is reported, so restart must recheck and show the bar.
        launch("com.android.webview", null);
        var c = Robolectric.buildActivity(LauncherActivity.class).setup().stop();
        launch("com.google.android.webview", "79.0.3945");
        c.restart();
        await(() -> c.get().findViewById(R.id.pb1).getVisibility() == View.VISIBLE);
    }

    @Test
    public void localServerServesAssets() throws Exception {
        Activity activity = launch(null, null);
        String url = "http://localhost:8888/images/android-logo-mask.png";
        assertArrayEquals(activity.getAssets().open(url.substring(22)).readAllBytes(), new URL(url).openStream().readAllBytes());
        assertEquals(404, ((HttpURLConnection) new URL(url + "x").openConnection()).getResponseCode());
    }

    @Test
    public void getCode() throws Exception {
        // 1380013800 has only ten digits and must be refused synchronously, as the toast is
        // checked with no await.
        TextView btnCode = view(login("1380013800"), R.id.btnCode);
        btnCode.performClick();
        assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
        view(btnCode, R.id.userName).setText("13800138000");
        btnCode.performClick();
        // 59s means the countdown began after the server accepted, with the button disabled
        // meanwhile.
        await(() -> btnCode.getText().toString().equals("59s"));
        assertFalse(btnCode.isClickable());
        assertNotNull(AppServer.codes.get("13800138000"));

        // Nothing is expected to listen on port 1, so the send fails; the button must become
        // clickable again and the toast must carry HttpUtil's failure text.
        App.domain = "http://localhost:1/";
        TextView again = view(login("13800138000"), R.id.btnCode);
        again.performClick();
        await(again::isClickable);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("网络请求失败"));
    }

    @Test
    public void loginWithCode() throws Exception {
        TextView code = view(login("13800138001"), R.id.code);
        AppServer.codes.put("13800138001", "1234");
        // 123 is refused on the device with an immediate toast; 0000 is well formed but wrong, so
        // Enter must submit it and the server's refusal is awaited.
        code.setText("123");
        view(code, R.id.loginBtn).performClick();
        assertEquals("验证码不正确", ShadowToast.getTextOfLatestToast());

        code.setText("0000");
        code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        code.setText("1234");
        view(code, R.id.loginBtn).performClick();
        assertEquals(".activity.WebActivity", nextStarted((Activity) code.getContext()));
        assertNotNull(App.get("token"));
    }

    @Test
    public void newVersionOffersDownload() throws Exception {
        // AppServer reads this property per request, so it now reports 2.0, and opening the login
        // screen must raise the update dialog.
        System.setProperty("latest.version", "2.0");
        Activity activity = (Activity) login("").getContext();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 2.0", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The update button opens AppServer's default download url, fangzhou.apk under App.domain.
        assertEquals(Uri.parse(App.domain + "fangzhou.apk"), shadowOf(activity).getNextStartedActivity().getData());

        // With the property cleared the server reports 1.0; calling run on this thread must show
        // no dialog, as happens when the installed version is also 1.0.
        System.clearProperty("latest.version");
        ShadowAlertDialog.reset();
        new HaveNewVersion(activity).run();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void webActivityNeedsToken() throws Exception {
        // With no token the activity must hand over to the login screen; with t1 saved, it loads
        // App.domain and the cookie jar holds token=t1 for it.
        assertEquals(".activity.LoginActivity", nextStarted(Robolectric.setupActivity(WebActivity.class)));
        App.put("token", "t1");
        Activity activity = Robolectric.setupActivity(WebActivity.class);
        assertEquals(App.domain, shadowOf((WebView) shadowOf(activity).getContentView()).getLastLoadedUrl());
        assertEquals("token=t1", CookieManager.getInstance().getCookie(App.domain));
    }
}
