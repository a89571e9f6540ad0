// 替身：WebView升级库的下载来源：把url下载到file
package com.norman.webviewup.lib.source.download;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URL;
import java.util.function.Consumer;

public class UpgradeDownloadSource {

    private final String url;
    private final File file;

    public UpgradeDownloadSource(Context context, String url, File file) {
        this.url = url;
        this.file = file;
    }

    /**
     * 下载，按内容长度报告进度（0..1）
     */
    public void download(Consumer<Float> progress) throws IOException {
        URLConnection conn = new URL(url).openConnection();
        long length = conn.getContentLengthLong();
        file.getParentFile().mkdirs();
        try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            long done = 0;
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                done += n;
                if (length > 0) {
                    progress.accept((float) done / length);
                }
            }
        }
    }
}
