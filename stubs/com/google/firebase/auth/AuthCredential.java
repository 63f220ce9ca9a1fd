// Stand-in for Firebase Auth (not served; a sign-in service is not rebuilt): users and tokens come from
// the input (email, Google token, provider); an empty email or password fails as Firebase does.
package com.google.firebase.auth;

public class AuthCredential {
    private final String provider;
    private final String idToken;

    AuthCredential(String provider, String idToken) {
        this.provider = provider;
        this.idToken = idToken;
    }

    public String getProvider() {
        return provider;
    }

    String getIdToken() {
        return idToken;
    }
}
