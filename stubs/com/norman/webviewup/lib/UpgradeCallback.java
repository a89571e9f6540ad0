// 替身：WebView升级库（未在仓库中提供）的升级回调，只含本应用调用的方法
package com.norman.webviewup.lib;

public interface UpgradeCallback {

    void onUpgradeProcess(float percent);

    void onUpgradeComplete();

    void onUpgradeError(Throwable e);
}
