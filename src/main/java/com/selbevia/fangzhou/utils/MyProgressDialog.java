/*
 * Non-cancelable wait dialog with a fixed message, so whoever shows it must also dismiss it.
 */
package com.selbevia.fangzhou.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 请求进行中显示的等待框
 */
public class MyProgressDialog extends ProgressDialog {

    public MyProgressDialog(Context context) {
        super(context);
        setMessage("请稍候...");
        setCancelable(false);
    }
}
