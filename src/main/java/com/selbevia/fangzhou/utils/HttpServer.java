/*
 * NanoHTTPD server that streams the asset named by the request path, typed by its extension, or
 * answers 404 when the asset can't be opened; setContext must come before the first request.
 */
package com.selbevia.fangzhou.utils;

import android.content.Context;

import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * 本地HTTP服务：在 http://localhost:端口/路径 提供应用的assets文件
 */
public class HttpServer extends NanoHTTPD {

    private Context context;

    public HttpServer(int port) {
        super(port);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public Response serve(IHTTPSession session) {
        // Drops the leading slash, so /images/a.png opens the asset images/a.png.
        String path = session.getUri().substring(1);
        try {
            return newChunkedResponse(Response.Status.OK, getMimeTypeForFile(path), context.getAssets().open(path));
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "404 Not Found");
        }
    }
}
