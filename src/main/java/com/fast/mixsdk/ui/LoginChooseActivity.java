/*
 * Presents a login chooser with a transparent window background that offers email, Google and
 * Apple sign-in and hands the outcome back to whichever activity started it for a result. Each
 * route tries to end with a Firebase user whose ID token is put into the result Intent as
 * "id_token", together with a platform tag ("email", "google" or "apple") and the user's uid as
 * "channel_uid", under RESULT_OK. Most failures set RESULT_CANCELED with an "error" message looked
 * up by resource name. Email sign-in runs in EmailLoginActivity through startActivityForResult and
 * onActivityResult. Google sign-in goes through the Identity SignInClient and the signInLauncher
 * contract. Apple sign-in runs through a Firebase OAuthProvider flow. A LoginDialog is shown when
 * a route starts and is dismissed in onDestroy, and the steps along each route report string codes
 * through CrashlyticsUtils.shushuStepInfo.
 */
package com.fast.mixsdk.ui;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.fast.mixsdk.google.R;
import com.fast.mixsdk.utils.Logger;
import com.ixnevio.popview.ResourceUtil;
import com.fast.util.CrashlyticsUtils;
import com.fast.util.LoginDialog;
import com.google.android.gms.auth.api.identity.GetSignInIntentRequest;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.identity.SignInClient;
import com.google.android.gms.auth.api.identity.SignInCredential;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.OAuthProvider;

import java.util.Arrays;
import java.util.List;

/**
 * Handles one sign-in attempt per launch: each route that settles, and the close button, ends with
 * finish(), so the caller receives whatever result was last set.
 */
public class LoginChooseActivity extends AppCompatActivity {
    private static final String TAG = "GoogleSDK";
    /**
     * Matched in onActivityResult to recognise the result coming back from EmailLoginActivity;
     * Google results do not use it because they arrive through signInLauncher.
     */
    private static final int EMAIL_REQUEST_CODE = 103;
    /**
     * Holds this activity itself; it is cast back to Activity for the Firebase calls and passed to
     * ResourceUtil for resource lookups by name.
     */
    private Context context;
    /**
     * Created in onCreate and used twice on the Google route: first to obtain the sign-in
     * PendingIntent, then to decode the returned Intent into a SignInCredential.
     */
    private SignInClient signInClient;
    private FirebaseAuth mAuth;

    /**
     * The "" initial values are replaced in onCreate by the intent extras, so after onCreate
     * either field may be null.
     */
    String service = "";
    String privacy = "";
    /**
     * Shown at the start of each sign-in route; this class hides it only in onDestroy, so it stays
     * up until the activity is destroyed.
     */
    LoginDialog loginDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 使用布局文件
        setContentView(R.layout.activity_login_choose_r);
        context=this;
        // The sign-in client and FirebaseAuth are set here, before any listener is attached,
        // because the Google and Apple handlers use them as soon as a button is tapped.
        signInClient = Identity.getSignInClient(this);
        mAuth = FirebaseAuth.getInstance();

        // 设置透明背景
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // 获取布局中的视图
        ImageView btnClose = findViewById(R.id.btnClose);
        LinearLayout btnEmailLogin = findViewById(R.id.btnEmailLogin);
        LinearLayout btnGoogleLogin = findViewById(R.id.btnGoogleLogin);
        LinearLayout btnAppleLogin = findViewById(R.id.btnAppleLogin);
        TextView tvTerms = findViewById(R.id.tvTerms);
        TextView tvPrivacy = findViewById(R.id.tvPrivacy);

         // These URLs come from the launching intent. They are null when the caller did not supply
         // them, and then that link does nothing.
         service = getIntent().getStringExtra("service");
         privacy = getIntent().getStringExtra("privacy");

        // Created before the click listeners are attached, because every login handler calls
        // show() on it.
        loginDialog=new LoginDialog(this);
        // 设置关闭按钮点击事件
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 设置邮箱登录按钮点击事件
        btnEmailLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleEmailLogin();
            }
        });

        // 设置Google登录按钮点击事件
        btnGoogleLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleGoogleLogin();
            }
        });

        // 设置Apple登录按钮点击事件
        btnAppleLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleAppleLogin();
            }
        });

        // 设置条款链接点击事件
        tvTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTermsOfService();
            }
        });

        tvPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrivacyPolicy();
            }
        });
    }

    private void handleEmailLogin() {
        loginDialog.show();
        // The string is a step code passed as-is to the tracking helper; the Google and Apple
        // handlers send their own codes at the same point.
        CrashlyticsUtils.shushuStepInfo("-100001");
        // 跳转到邮箱登录界面
        Intent emailIntent = new Intent(this, EmailLoginActivity.class);
        // The result comes back through onActivityResult with EMAIL_REQUEST_CODE, where the
        // returned FirebaseUser is turned into an ID token.
        startActivityForResult(emailIntent, EMAIL_REQUEST_CODE);
    }

    private void handleGoogleLogin() {
        loginDialog.show();
        CrashlyticsUtils.shushuStepInfo("-100002");
        // The server client id is resolved at runtime from the string resource named
        // "default_web_client_id"; Google then issues an ID token for that web client, which
        // GoogleAuthProvider.getCredential needs later.
        GetSignInIntentRequest signInRequest = GetSignInIntentRequest.builder()
                .setServerClientId(context.getString(ResourceUtil.getStringId(this.context,"default_web_client_id")))
                .build();

        // 获取登录意图
        signInClient.getSignInIntent(signInRequest)
                .addOnSuccessListener(new OnSuccessListener<PendingIntent>() {
                    @Override
                    public void onSuccess(PendingIntent result) {
                        // Google Sign-in Intent 获取成功
                        Logger.d(TAG, "Google Sign-in handleGoogleLogin onSuccess");
                        try {
                            // 使用获取的 PendingIntent 发起登录流程
                            IntentSenderRequest intentSenderRequest = new IntentSenderRequest.Builder(result).build();
                            // The account picker's result is delivered to the signInLauncher
                            // callback below, not to onActivityResult.
                            signInLauncher.launch(intentSenderRequest);
                        } catch (Exception e) {
                            // 如果发生错误，返回登录失败
                            Logger.e(TAG,"Couldn't start Sign In: " + e.getLocalizedMessage());
                            // If the PendingIntent cannot be launched, the caller receives
                            // RESULT_CANCELED with the "login_failed" text and the activity closes
                            // at once.
                            Intent resultData = new Intent();
                            resultData.putExtra("error", getString(ResourceUtil.getStringId(context,"login_failed")));
                            setResult(Activity.RESULT_CANCELED, resultData);
                            CrashlyticsUtils.shushuStepInfo("-100006");
                            finish();
                        }
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // 如果获取意图失败，返回登录失败
                        Logger.e( TAG,"Google Sign-in failed:"+e); // 打印错误日志
                        // Reached when Google could not produce a sign-in intent at all; the
                        // result is the same as a launch failure, with step code -100006.
                        Intent resultData = new Intent();
                        resultData.putExtra("error", getString(ResourceUtil.getStringId(context,"login_failed")));
                        setResult(Activity.RESULT_CANCELED, resultData);
                        CrashlyticsUtils.shushuStepInfo("-100006");
                        finish();
                    }
                });
    }

    private void handleAppleLogin() {
        Log.i(TAG,"Apple Login");

        loginDialog.show();
        CrashlyticsUtils.shushuStepInfo("-100003");
        // Asks Apple for the user's email and name. Because Arrays.asList returns a fixed-size
        // list, the scopes cannot be added to later.
        List<String> scopes = Arrays.asList("email", "name");
        OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com", mAuth);

        provider.setScopes(scopes);

        // Firebase runs the provider's sign-in flow outside this activity and completes the
        // returned Task when that flow ends, calling one of the two listeners below.
        mAuth
                .startActivityForSignInWithProvider(/* activity= */ (Activity)context, provider.build())
                .addOnSuccessListener (
                        new OnSuccessListener<AuthResult>() {
                            @Override
                            public void onSuccess(AuthResult authResult) {
                                // Any exception thrown while reading the user or requesting its
                                // token is caught below and becomes a "login_failed" result with
                                // step code -100007.
                                try {
                                    // Sign-in successful!
                                    Log.d(TAG, "activitySignIn:onSuccess:" + authResult.getUser());
                                    FirebaseUser user = authResult.getUser();

                                    // 获取用户的ID Token
                                    user.getIdToken(false).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                        @Override
                                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                                            Log.w(TAG, "apple get ID token onComplete");
                                            if (task.isSuccessful()) {
                                                String idToken = task.getResult().getToken();
                                                Intent resultIntent = new Intent();
                                                resultIntent.putExtra("id_token", idToken);
                                                resultIntent.putExtra("platform", "apple");
                                                // The user captured from the enclosing success
                                                // callback supplies the uid, so the token callback
                                                // does not have to look up the current user again.
                                                resultIntent.putExtra("channel_uid", user.getUid());
                                                setResult(RESULT_OK, resultIntent);
                                                Log.w(TAG, "apple get ID token RESULT_OK:"+RESULT_OK);
                                                CrashlyticsUtils.shushuStepInfo("-100011");
                                                finish(); // 返回RESULT_OK并结束LoginChooseActivity
                                            } else {
                                                // On this branch no result Intent is set before
                                                // finish().
                                                Log.w(TAG, "Failed to get ID token", task.getException());
                                                CrashlyticsUtils.recordException(task);
                                                CrashlyticsUtils.shushuStepInfo("-100007");
                                                finish(); // 结束LoginChooseActivity
                                            }
                                        }
                                    });
                                }catch (Exception e){
                                    CrashlyticsUtils.recordException(e);
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("error", getString(ResourceUtil.getStringId(LoginChooseActivity.this.context,"login_failed")));
                                    setResult(Activity.RESULT_CANCELED, resultIntent);
                                    CrashlyticsUtils.shushuStepInfo("-100007");
                                    finish();
                                }
                            }
                        })
                .addOnFailureListener (
                        new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception e) {
                                // Handle failure.
                                Log.w(TAG, "activitySignIn:onFailure", e);
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("error", getString(ResourceUtil.getStringId(LoginChooseActivity.this.context,"login_failed")));
                                setResult(Activity.RESULT_CANCELED, resultIntent);
                                CrashlyticsUtils.shushuStepInfo("-100007");
                                finish();
                            }
                        });
    }


    /**
     * Registered as a field initializer, so registration happens while the activity is being
     * constructed, which is before it starts, as registerForActivityResult requires.
     */
    private final ActivityResultLauncher<IntentSenderRequest> signInLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartIntentSenderForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            Logger.d(TAG, "signInLauncher onActivityResult");
                            try {
                                // 使用Google登录意图处理登录
                                SignInCredential credential = signInClient.getSignInCredentialFromIntent(result.getData());
                                String googleToken = credential.getGoogleIdToken();
                                Logger.d(TAG, "firebaseAuthWithGoogle:" + credential.getId());
                                // Only the Google ID token is used; the access-token argument is
                                // null.
                                AuthCredential firebaseCredential = GoogleAuthProvider.getCredential(googleToken, null);
                                mAuth.signInWithCredential(firebaseCredential)
                                        .addOnCompleteListener((Activity) context, new OnCompleteListener<AuthResult>() {
                                            @Override
                                            public void onComplete(@NonNull Task<AuthResult> task) {
                                                if (task.isSuccessful()) {
                                                    // Sign in success
                                                    Log.d(TAG, "signInWithCredential:success");
                                                    // After a successful signInWithCredential,
                                                    // getCurrentUser returns the user just signed in,
                                                    // which supplies both the uid and the token below.
                                                    FirebaseUser firebaseUser = mAuth.getCurrentUser();
                                                    String channelUid = firebaseUser.getUid();
                                                    // 获取用户的ID Token
                                                    firebaseUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                                                        @Override
                                                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                                                            if (task.isSuccessful()) {
                                                                String idToken = task.getResult().getToken();
                                                                Intent resultIntent = new Intent();
                                                                resultIntent.putExtra("id_token", idToken);
                                                                resultIntent.putExtra("platform", "google");
                                                                resultIntent.putExtra("channel_uid", channelUid);
                                                                setResult(Activity.RESULT_OK, resultIntent);
                                                                CrashlyticsUtils.shushuStepInfo("-100010");
                                                            } else {
                                                                // On this branch finish() still runs below, but no
                                                                // result Intent has been set on this path.
                                                                Log.w(TAG, "Failed to get ID token", task.getException());
                                                                CrashlyticsUtils.recordException(task);
                                                            }
                                                            // Placed after the if/else so the activity closes
                                                            // whether or not the token was obtained.
                                                            finish();
                                                        }
                                                    });

                                                } else {
                                                    // Sign in fails
                                                    Log.w(TAG, "signInWithCredential:failure", task.getException());
                                                    // Firebase rejected the Google credential; the
                                                    // caller receives "login_failed" with step code
                                                    // -100006.
                                                    Intent resultIntent = new Intent();
                                                    resultIntent.putExtra("error", getString(ResourceUtil.getStringId(LoginChooseActivity.this.context,"login_failed")));
                                                    setResult(Activity.RESULT_CANCELED, resultIntent);
                                                    CrashlyticsUtils.shushuStepInfo("-100006");
                                                    finish();
                                                }
                                            }
                                        });
                            } catch (Exception e) {
                                // Reached for the ApiException from getSignInCredentialFromIntent
                                // and for any other exception thrown while building the credential
                                // or starting Firebase sign-in.
                                Logger.w(TAG, "Google sign in failed: " + e);
                                CrashlyticsUtils.recordException(e);
                                // CANCELED means the user backed out of the account picker. It
                                // maps to the "login_cancel" message; every other status code, and
                                // any other exception, maps to "login_failed". Both use step code
                                // -100006.
                                if(e instanceof ApiException && ((ApiException) e).getStatusCode()== CommonStatusCodes.CANCELED){
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("error", getString(ResourceUtil.getStringId(LoginChooseActivity.this.context,"login_cancel")));
                                    setResult(Activity.RESULT_CANCELED, resultIntent);

                                    CrashlyticsUtils.shushuStepInfo("-100006");
                                }else {
                                    Intent resultIntent = new Intent();
                                    resultIntent.putExtra("error", getString(ResourceUtil.getStringId(LoginChooseActivity.this.context,"login_failed")));
                                    setResult(Activity.RESULT_CANCELED, resultIntent);

                                    CrashlyticsUtils.shushuStepInfo("-100006");
                                }
                                finish();
                            }
                        }
                    });

    /**
     * Only EMAIL_REQUEST_CODE is handled here; any other request code leaves the activity open
     * without setting a result.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.i(TAG,"loginchoose onActivityResult requestCode-->"+requestCode+" resultCode-->"+resultCode);
        // 处理结果
        if(requestCode==EMAIL_REQUEST_CODE){
            if(resultCode==RESULT_OK){
                try {
                    // EmailLoginActivity is expected to return the signed-in FirebaseUser as a
                    // Parcelable extra under "user". If that extra is missing, getUid throws a
                    // NullPointerException, which the catch below turns into "login_failed" with
                    // step code -100005.
                    FirebaseUser firebaseUser=data.getParcelableExtra("user");
                    String channelUid = firebaseUser.getUid();
                    // The uid is read before the asynchronous token request starts, and the
                    // callback then uses that copy.
                    firebaseUser.getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                        @Override
                        public void onComplete(@NonNull Task<GetTokenResult> task) {
                            // A successful token request returns platform "email" with step code
                            // -100009; a failed one returns "login_failed" with -100005, the same
                            // code the catch and non-OK branches use.
                            if (task.isSuccessful()) {
                                String idToken = task.getResult().getToken();
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("id_token", idToken);
                                resultIntent.putExtra("platform", "email");
                                resultIntent.putExtra("channel_uid", channelUid);
                                setResult(Activity.RESULT_OK, resultIntent);
                                CrashlyticsUtils.shushuStepInfo("-100009");
                                finish();
                            } else {
                                Log.w(TAG, "Failed to get ID token", task.getException());
                                CrashlyticsUtils.recordException(task);
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra("error", getString(ResourceUtil.getStringId(LoginChooseActivity.this.context,"login_failed")));
                                setResult(Activity.RESULT_CANCELED, resultIntent);
                                CrashlyticsUtils.shushuStepInfo("-100005");
                                finish();
                            }
                        }
                    });

                } catch (Exception e) {
                    // Catches problems in reading the extra or starting the token request;
                    // failures inside the asynchronous callback are handled by its own else branch
                    // instead.
                    CrashlyticsUtils.recordException(e);
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("error", getString(ResourceUtil.getStringId(LoginChooseActivity.this.context,"login_failed")));
                    setResult(Activity.RESULT_CANCELED, resultIntent);
                    CrashlyticsUtils.shushuStepInfo("-100005");
                    finish();
                }
            }else {
                // Any result code other than RESULT_OK from EmailLoginActivity, for example the
                // user leaving that screen, is passed on as "login_failed" with step code -100005.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("error", getString(ResourceUtil.getStringId(LoginChooseActivity.this.context,"login_failed")));
                setResult(Activity.RESULT_CANCELED, resultIntent);
                CrashlyticsUtils.shushuStepInfo("-100005");
                finish();
            }
        }
    }

    private void openTermsOfService() {
        // Null when the caller gave no "service" extra; the tap is then ignored rather than
        // passing null to Uri.parse.
        if (service == null) return;
        // The link opens in whichever app handles ACTION_VIEW for that URI, and this activity
        // stays underneath it.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(service));
        startActivity(browserIntent);
    }

    private void openPrivacyPolicy() {
        // Same guard as for the terms link, applied to the "privacy" extra.
        if (privacy == null) return;
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(privacy));
        startActivity(browserIntent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed here because no sign-in path hides it before finish(). Setting
        // the field to null keeps a second onDestroy-time call from dismissing it again.
        if(loginDialog !=null) {
            loginDialog.dismiss();
            loginDialog =null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key-down, so the default back handling does not run
        // here and the screen closes only through the close button or a sign-in outcome.
        if(keyCode== KeyEvent.KEYCODE_BACK){
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }
    }
}
