/*
 * Phone-number login screen: getCode posts the phone to sendVerificationCode, and codeHandler
 * either starts a 60-second countdown on the code button or re-enables it and shows the server
 * message. login posts phone, 4-character code and client version to loginWithCvc; handler stores
 * the returned token and opens WebActivity, or clears the logining flag and shows the error. A
 * HaveNewVersion check runs on a separate thread from onCreate.
 */
package com.selbevia.fangzhou.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selbevia.fangzhou.App;
import com.selbevia.fangzhou.R;
import com.selbevia.fangzhou.model.Json;
import com.selbevia.fangzhou.utils.HaveNewVersion;
import com.selbevia.fangzhou.utils.HttpUtil;
import com.selbevia.fangzhou.utils.MyProgressDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 定义登入界面
 */
public class LoginActivity extends Activity implements View.OnClickListener {

    private EditText userName;//手机号输入框
    private EditText code;//验证码输入框
    private TextView btnCode;
    private MyProgressDialog dialog;
    /**
     * Set when a login request is sent and cleared only on failure, so repeated taps or Enter
     * presses send one request at a time.
     */
    private boolean logining = false;
    // 客户端版本号
    String clientVer = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        dialog = new MyProgressDialog(this);
        userName = findViewById(R.id.userName);
        code = findViewById(R.id.code);
        code.setOnKeyListener(onKey);
        btnCode = findViewById(R.id.btnCode);
        btnCode.setOnClickListener(this);
        findViewById(R.id.loginBtn).setOnClickListener(this);

        try {
            clientVer = this.getPackageManager()
                    .getPackageInfo(this.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // 启动检查新版本线程
        new Thread(new HaveNewVersion(this)).start();
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnCode:
                getCode();
                // Focus moves to the code field even when the phone check rejects the request.
                code.requestFocus();
                break;
            case R.id.loginBtn:
                login();
                break;
        }
    }

    /**
     * 回车键事件
     */
    View.OnKeyListener onKey = (v, keyCode, event) -> {
        // Only the key-down of Enter submits; returning false still lets the field handle the key.
        if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            login();
        }
        return false;
    };

    Handler codeHandler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            dialog.cancel();
            Json json = (Json) msg.obj;
            // Ticks start immediately, once per second: the first shows "59s", and on the 60th
            // tick, about 59 seconds later, seconds reaches 0, the button is restored and the
            // timer cancelled.
            if (json.isSuccess()) {
                Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    int seconds = 60;

                    public void run() {
                        // Each tick's label change is posted to the UI thread; seconds belongs to
                        // the outer task and persists across ticks.
                        LoginActivity.this.runOnUiThread(new TimerTask() {
                            @Override
                            public void run() {
                                seconds--;
                                if (seconds < 1) {
                                    btnCode.setClickable(true);
                                    btnCode.setText("获取验证码");
                                    timer.cancel();
                                } else {
                                    btnCode.setText(seconds + "s");
                                }
                            }
                        });
                    }
                }, 0, 1000);
            } else {
                // On failure the button, disabled in getCode, is re-enabled so the user can retry.
                btnCode.setClickable(true);
                btnCode.setText("获取验证码");
                Toast.makeText(LoginActivity.this, json.getMsg(), Toast.LENGTH_SHORT).show();
            }
        }
    };

    Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            dialog.cancel();
            Json json = (Json) msg.obj;
            if (json.isSuccess()) {
                // The response obj is stored as text under "token".
                App.put("token", "" + json.getObj());
                Intent intent = new Intent(LoginActivity.this, WebActivity.class);
                startActivity(intent);
                finish();
            } else {
                logining = false;
                Toast.makeText(LoginActivity.this, json.getMsg(), Toast.LENGTH_SHORT).show();
            }

        }
    };

    /**
     * 使用手机号和验证码登录
     */
    private void login() {
        if (logining) return;
        String phone = userName.getText().toString();
        String cvc = code.getText().toString();
        // Only lengths are checked: 11 characters for the phone, 4 for the code; content is not
        // validated.
        if (phone.length() != 11) {
            Toast.makeText(LoginActivity.this, "手机号码不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        if (cvc.length() != 4) {
            Toast.makeText(LoginActivity.this, "验证码不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        Map<String, String> postData = new HashMap<>();
        postData.put("account", phone);
        postData.put("cvc", cvc);
        postData.put("clientVer", clientVer);
        String url = App.domain + "web/gpt/GptUserAction/loginWithCvc";
        dialog.show();
        logining = true;
        // The response arrives later through handler, which cancels the dialog shown above.
        new HttpUtil(url, postData, handler).postHttp().execute();
    }

    /**
     * 获取验证码
     */
    private void getCode() {
        String phone = userName.getText().toString();
        if (phone.length() != 11) {
            Toast.makeText(LoginActivity.this, "手机号码不正确", Toast.LENGTH_SHORT).show();
            return;
        }
        // Disabled until codeHandler either finishes the countdown or reports failure.
        btnCode.setClickable(false);
        Map<String, String> postData = new HashMap<>();
        postData.put("phone", phone);
        String url = App.domain + "web/gpt/GptUserAction/sendVerificationCode";
        dialog.show();
        new HttpUtil(url, postData, codeHandler).postHttp().execute();
    }
}
