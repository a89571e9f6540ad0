/*
 * A server reply as a fastjson object: isSuccess gives false when success is missing, and getMsg
 * and getObj give null then.
 */
package com.selbevia.fangzhou.model;

import com.alibaba.fastjson.JSONObject;

/**
 * 服务端的应答：{"success":..,"msg":..,"obj":..}，get(key)读取其中任一项
 */
public class Json extends JSONObject {

    public boolean isSuccess() {
        return getBooleanValue("success");
    }

    public String getMsg() {
        return getString("msg");
    }

    public Object getObj() {
        return get("obj");
    }
}
