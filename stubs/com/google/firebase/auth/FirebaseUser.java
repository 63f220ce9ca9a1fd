// Stand-in for Firebase Auth (not served; a sign-in service is not rebuilt): users and tokens come from
// the input (email, Google token, provider); an empty email or password fails as Firebase does.
package com.google.firebase.auth;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseUser implements Parcelable {
    private final String uid;

    /**
     * The uid is derived from the identity that signed in, so the same input gives the same user.
     */
    static FirebaseUser fromIdentity(String identity) {
        return new FirebaseUser(UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8)).toString());
    }

    private FirebaseUser(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public Task<GetTokenResult> getIdToken(boolean forceRefresh) {
        return Tasks.forResult(new GetTokenResult(uid + "." + System.currentTimeMillis()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uid);
    }

    public static final Creator<FirebaseUser> CREATOR = new Creator<FirebaseUser>() {
        @Override
        public FirebaseUser createFromParcel(Parcel in) {
            return new FirebaseUser(in.readString());
        }

        @Override
        public FirebaseUser[] newArray(int size) {
            return new FirebaseUser[size];
        }
    };
}
