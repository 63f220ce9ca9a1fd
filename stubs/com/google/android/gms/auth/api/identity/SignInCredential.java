// Stand-in for Google Identity sign-in (play-services-auth needs the Google Play services app): the
// credential comes back in the sign-in result Intent as the extras "id" and "id_token".
package com.google.android.gms.auth.api.identity;

public class SignInCredential {
    private final String id;
    private final String googleIdToken;

    SignInCredential(String id, String googleIdToken) {
        this.id = id;
        this.googleIdToken = googleIdToken;
    }

    public String getId() {
        return id;
    }

    public String getGoogleIdToken() {
        return googleIdToken;
    }
}
