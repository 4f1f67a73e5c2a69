/*
 * Login payload whose two fields Gson serializes under the JSON keys "auth" and "password". Both
 * are set once in the constructor, and no setters exist.
 */
package com.alvovan.lib.server.requests;

import com.google.gson.annotations.SerializedName;

public class LoginRequest implements BaseRequest {

    @SerializedName("auth")
    private String mAuth;

    @SerializedName("password")
    private String mPassword;

    public LoginRequest(String auth, String password) {
        mAuth = auth;
        mPassword = password;
    }

    @Override
    public String toString() {
        return "LoginRequest{" +
                "mAuth='" + mAuth + '\'' +
                ", mPassword='" + mPassword + '\'' +
                '}';
    }
}
