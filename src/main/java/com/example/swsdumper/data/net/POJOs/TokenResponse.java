package com.example.swsdumper.data.net.POJOs;

/**
 * Server reply to createtoken: the session token sent as the Bearer of every action request.
 */
public class TokenResponse {
    String token;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
