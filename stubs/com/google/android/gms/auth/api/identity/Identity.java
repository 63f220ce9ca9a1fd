// Stand-in for Google Identity sign-in (play-services-auth needs the Google Play services app): the
// credential comes back in the sign-in result Intent as the extras "id" and "id_token".
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public class Identity {
    public static SignInClient getSignInClient(Activity activity) {
        return new SignInClient(activity);
    }
}
