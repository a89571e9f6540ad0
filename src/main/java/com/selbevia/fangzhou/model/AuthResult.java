/*
 * Plain holder for an authorization result: a token, its name and a user id, with a getter and
 * setter per field and no checks, so any unset field reads as null.
 */
package com.selbevia.fangzhou.model;

/**
 * 授权信息
 */
public class AuthResult {
    private String tokenName;
    private String token;
    private String userid;

    public String getTokenName() {
        return tokenName;
    }

    public void setTokenName(String tokenName) {
        this.tokenName = tokenName;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }
}
