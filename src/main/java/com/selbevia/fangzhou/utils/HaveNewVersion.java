/*
 * Posts the installed versionName to the server and, if the returned version string differs, shows
 * a dialog on the UI thread whose update button opens the returned url. run waits on the network,
 * so it is meant to run off the main thread.
 */
package com.selbevia.fangzhou.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;
import com.selbevia.fangzhou.App;

import java.util.HashMap;
import java.util.Map;

/**
 * 检查新版本：服务端的最新版本与本机版本不同时，提示下载
 */
public class HaveNewVersion implements Runnable {

    private final Activity activity;

    public HaveNewVersion(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        try {
            String clientVer = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            Map<String, String> postData = new HashMap<>();
            postData.put("clientVer", clientVer);
            Object obj = new HttpUtil(App.domain + "web/gpt/GptUserAction/getNewVersion", postData, null).post().getObj();
            // A failed request leaves obj null and shows nothing; any differing string prompts,
            // newer or older, such as 1.0 against 2.0.
            if (obj instanceof JSONObject info && !clientVer.equals(info.getString("version"))) {
                // Dialogs must be built on the UI thread.
                activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                        .setTitle("发现新版本 " + info.getString("version"))
                        .setPositiveButton("更新", (d, which) -> activity.startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri.parse(info.getString("url")))))
                        .setNegativeButton("取消", null)
                        .show());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
