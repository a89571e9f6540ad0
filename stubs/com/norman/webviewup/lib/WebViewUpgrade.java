// 替身：WebView升级库。真实下载并在主线程回调进度与结果；
// 把下载的包装作WebView内核需要真机，替身不做这一步。
package com.norman.webviewup.lib;

import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import com.norman.webviewup.lib.source.download.UpgradeDownloadSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class WebViewUpgrade {

    private static final List<UpgradeCallback> callbacks = new CopyOnWriteArrayList<>();
    private static volatile boolean completed;

    public static String getSystemWebViewPackageName() {
        PackageInfo info = WebView.getCurrentWebViewPackage();
        return info == null ? null : info.packageName;
    }

    public static String getSystemWebViewPackageVersion() {
        PackageInfo info = WebView.getCurrentWebViewPackage();
        return info == null ? null : info.versionName;
    }

    public static boolean isCompleted() {
        return completed;
    }

    public static void addUpgradeCallback(UpgradeCallback callback) {
        callbacks.add(callback);
    }

    public static void removeUpgradeCallback(UpgradeCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * 在后台线程下载，进度与结果在主线程交给当时登记的回调
     */
    public static void upgrade(UpgradeDownloadSource source) {
        new Thread(() -> {
            try {
                source.download(percent -> post(c -> c.onUpgradeProcess(percent)));
                completed = true;
                post(UpgradeCallback::onUpgradeComplete);
            } catch (Exception e) {
                post(c -> c.onUpgradeError(e));
            }
        }).start();
    }

    private static void post(Consumer<UpgradeCallback> event) {
        new Handler(Looper.getMainLooper()).post(() -> callbacks.forEach(event));
    }
}
