/*
 * Screen that signs a user in to Firebase Authentication with an email and password, then returns
 * the outcome to the activity that started it. The sign-in button starts the call. Its completion
 * listener sets RESULT_OK with the signed-in user, or RESULT_CANCELED on failure, and closes the
 * screen in both cases.
 */
package com.fast.mixsdk.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.fast.mixsdk.google.R;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;

import androidx.annotation.NonNull;

/**
 * Signs in with an email and password; returns RESULT_OK with the FirebaseUser as the "user"
 * extra, or RESULT_CANCELED when sign-in fails.
 */
public class EmailLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_email_login);
        final EditText etEmail = findViewById(R.id.etEmail);
        final EditText etPassword = findViewById(R.id.etPassword);
        findViewById(R.id.btnSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the email is trimmed; the password is sent exactly as typed, spaces
                // included.
                FirebaseAuth.getInstance()
                        .signInWithEmailAndPassword(etEmail.getText().toString().trim(), etPassword.getText().toString())
                        .addOnCompleteListener(EmailLoginActivity.this, new OnCompleteListener<AuthResult>() {
                            @Override
                            public void onComplete(@NonNull Task<AuthResult> task) {
                                if (task.isSuccessful()) {
                                    // FirebaseUser is Parcelable, which lets it travel as an
                                    // Intent extra.
                                    setResult(RESULT_OK, new Intent().putExtra("user", task.getResult().getUser()));
                                } else {
                                    setResult(RESULT_CANCELED);
                                }
                                finish();
                            }
                        });
            }
        });
    }
}
