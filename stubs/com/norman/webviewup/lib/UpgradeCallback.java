// 替身：WebView升级库的升级回调
package com.norman.webviewup.lib;

public interface UpgradeCallback {

    void onUpgradeProcess(float percent);

    void onUpgradeComplete();

    void onUpgradeError(Throwable e);
}
