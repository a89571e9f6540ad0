/*
 * Form-POSTs a map to one URL and parses the reply into a Json; post blocks and turns any failure
 * into success false, and postHttp runs post in an AsyncTask for a handler.
 */
package com.selbevia.fangzhou.utils;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.selbevia.fangzhou.model.Json;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;

/**
 * 以表单POST请求服务端，应答解析为Json
 */
public class HttpUtil {

    private final String url;
    private final Map<String, String> postData;
    private final Handler handler;

    public HttpUtil(String url, Map<String, String> postData, Handler handler) {
        this.url = url;
        this.postData = postData;
        this.handler = handler;
    }

    /**
     * 在后台线程请求，结果Json放在Message的obj中交给handler
     */
    public AsyncTask<Void, Void, Json> postHttp() {
        // Returned unstarted, so the caller must execute it; the Json reaches the handler on the
        // main thread as obj, with what 0.
        return new AsyncTask<Void, Void, Json>() {
            @Override
            protected Json doInBackground(Void... voids) {
                return post();
            }

            @Override
            protected void onPostExecute(Json json) {
                handler.obtainMessage(0, json).sendToTarget();
            }
        };
    }

    /**
     * 同步请求；失败时返回success为false、msg说明原因的Json
     */
    public Json post() {
        Json json = new Json();
        try {
            Uri.Builder form = new Uri.Builder();
            // Keys and values are percent-encoded, so {a=1, b=x y} goes out as a=1&b=x%20y, in the
            // map's iteration order.
            postData.forEach(form::appendQueryParameter);
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            conn.getOutputStream().write(form.build().getEncodedQuery().getBytes("UTF-8"));
            // Thrown so that a non-200 status also ends in the failure reply, with msg ending in,
            // for example, HTTP 500.
            if (conn.getResponseCode() != 200) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            // With \\A as the delimiter, next reads the whole body as one token; an empty body
            // throws and so becomes a failure reply.
            json.putAll(JSON.parseObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next()));
        } catch (Exception e) {
            json.put("success", false);
            json.put("msg", "网络请求失败：" + e.getMessage());
        }
        return json;
    }
}
