/*
 * Keeps app-wide state in statics: onCreate sets domain and the preferences store behind get and
 * put, so those need the Application created first.
 */
package com.selbevia.fangzhou;

import android.app.Application;
import android.content.SharedPreferences;

public class App extends Application {

    // 服务端地址，取自字符串资源domain
    public static String domain;
    public static boolean isSmallScreen = false;
    private static SharedPreferences sp;

    @Override
    public void onCreate() {
        super.onCreate();
        domain = getString(R.string.domain);
        sp = getSharedPreferences("app", MODE_PRIVATE);
    }

    // 未保存时为null
    public static String get(String key) {
        return sp.getString(key, null);
    }

    public static void put(String key, String value) {
        // apply updates the in-memory values at once and writes them to disk later.
        sp.edit().putString(key, value).apply();
    }

    public void setAuth(String auth) {
        put("auth", auth);
    }
}
