// Stand-in for Firebase Auth (not served; a sign-in service is not rebuilt): users and tokens come from
// the input (email, Google token, provider); an empty email or password fails as Firebase does.
package com.google.firebase.auth;

import android.app.Activity;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Each sign-in here completes at once and succeeds for any non-empty input, unlike Firebase, which
 * checks the password or token with its server and can fail.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
            return Tasks.forException(new IllegalArgumentException("Given String is empty or null"));
        }
        return signIn("password:" + email);
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (TextUtils.isEmpty(credential.getIdToken())) {
            return Tasks.forException(new IllegalArgumentException("Given String is empty or null"));
        }
        return signIn(credential.getProvider() + ":" + credential.getIdToken());
    }

    public Task<AuthResult> startActivityForSignInWithProvider(Activity activity, OAuthProvider provider) {
        return signIn(provider.getProviderId() + ":" + activity.getPackageName());
    }

    private Task<AuthResult> signIn(String identity) {
        currentUser = FirebaseUser.fromIdentity(identity);
        return Tasks.forResult(new AuthResult(currentUser));
    }
}
