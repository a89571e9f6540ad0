// 替身：WebView升级库的进程工具
package com.norman.webviewup.lib.util;

public class ProcessUtils {

    /**
     * 本进程的CPU指令集：x86_64、arm64、arm或x86
     */
    public static String getCurrentInstruction() {
        String arch = System.getProperty("os.arch");
        boolean arm = arch.contains("arm") || arch.contains("aarch");
        return arch.contains("64") ? (arm ? "arm64" : "x86_64") : (arm ? "arm" : "x86");
    }
}
