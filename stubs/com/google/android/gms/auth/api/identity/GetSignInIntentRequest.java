// Stand-in for Google Identity sign-in (play-services-auth needs the Google Play services app): the
// credential comes back in the sign-in result Intent as the extras "id" and "id_token".
package com.google.android.gms.auth.api.identity;

public class GetSignInIntentRequest {
    private final String serverClientId;

    private GetSignInIntentRequest(String serverClientId) {
        this.serverClientId = serverClientId;
    }

    public String getServerClientId() {
        return serverClientId;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String serverClientId;

        public Builder setServerClientId(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public GetSignInIntentRequest build() {
            return new GetSignInIntentRequest(serverClientId);
        }
    }
}
