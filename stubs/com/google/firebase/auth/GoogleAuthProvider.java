// Stand-in for Firebase Auth (not served; a sign-in service is not rebuilt): users and tokens come from
// the input (email, Google token, provider); an empty email or password fails as Firebase does.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential("google.com", idToken);
    }
}
