/*
 * Drives the login chooser activity under Robolectric, launched the way the game activity starts
 * it, with terms and privacy URLs as extras. Email sign-in passes through a second activity, and
 * the test hands that activity's result back to the chooser itself. Google sign-in is completed by
 * dispatching a result straight into the chooser's activity result registry. Apple sign-in
 * finishes once the looper idles. Each path ends with the chooser finishing, and the test then
 * reads its result code and result intent.
 */
package com.fast.mixsdk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import com.fast.mixsdk.google.R;
import com.fastsdk.bridge.FastUnityContext;
import com.google.android.gms.auth.api.identity.SignInClient;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class LoginChooseActivityTest {
    private LoginChooseActivity login;

    @Before
    public void setUp() {
        // A real game activity starts the chooser, so the intent carries the same extras that a
        // caller would set.
        FastUnityContext game = Robolectric.buildActivity(FastUnityContext.class).setup().get();
        game.startActivityForResult(new Intent(game, LoginChooseActivity.class)
                .putExtra("service", "https://example.com/terms").putExtra("privacy", "https://example.com/privacy"), 1);
        // The started intent is captured from the shadow and used to build the chooser separately,
        // because recording a start does not create the activity.
        Intent intent = shadowOf(game).getNextStartedActivityForResult().intent;
        login = Robolectric.buildActivity(LoginChooseActivity.class, intent).setup().get();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so posted callbacks and result deliveries
        // happen before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the whole email flow: open the email screen, fill both fields, submit, forward the
     * screen's result to the chooser, and return the chooser's own result intent. Both screens
     * must end up finishing, so the helper suits only inputs after which the email screen closes.
     */
    private Intent emailSignIn(String email, String password) {
        login.findViewById(R.id.btnEmailLogin).performClick();
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        EmailLoginActivity emailScreen = Robolectric.buildActivity(EmailLoginActivity.class, started.intent).setup().get();
        ((EditText) emailScreen.findViewById(R.id.etEmail)).setText(email);
        ((EditText) emailScreen.findViewById(R.id.etPassword)).setText(password);
        emailScreen.findViewById(R.id.btnSignIn).performClick();
        idle();
        assertTrue(emailScreen.isFinishing());
        // The email screen's result reaches the chooser only through this receiveResult call,
        // which matches it by the intent the screen was started with.
        shadowOf(login).receiveResult(started.intent, shadowOf(emailScreen).getResultCode(), shadowOf(emailScreen).getResultIntent());
        idle();
        assertTrue(login.isFinishing());
        return shadowOf(login).getResultIntent();
    }

    @Test
    public void emailSignInGivesTokenOrFails() {
        Intent result = emailSignIn("a@b.c", "secret");
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("email", result.getStringExtra("platform"));
        assertNotNull(result.getStringExtra("id_token"));
        // The token is only checked to begin with the channel_uid extra.
        assertTrue(result.getStringExtra("id_token").startsWith(result.getStringExtra("channel_uid")));
    }

    @Test
    public void emailSignInWithEmptyPasswordFails() {
        // An empty password still closes both screens, but the chooser reports RESULT_CANCELED
        // with the login_failed string as its error extra.
        Intent result = emailSignIn("a@b.c", "");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertEquals(login.getString(R.string.login_failed), result.getStringExtra("error"));
    }

    /**
     * Clicks the Google button, reads the request code of the intent-sender launch this made, and
     * dispatches RESULT_OK with the given data under that code, skipping the real sign-in screen.
     */
    private void googleResult(Intent data) {
        login.findViewById(R.id.btnGoogleLogin).performClick();
        idle();
        int requestCode = shadowOf(login).getLastIntentSenderRequest().requestCode;
        login.getActivityResultRegistry().dispatchResult(requestCode, Activity.RESULT_OK, data);
        idle();
        assertTrue(login.isFinishing());
    }

    @Test
    public void googleSignInWithCredentialGivesToken() {
        googleResult(new Intent().putExtra(SignInClient.EXTRA_ID, "g@example.com").putExtra(SignInClient.EXTRA_ID_TOKEN, "g-token"));
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("google", shadowOf(login).getResultIntent().getStringExtra("platform"));
    }

    @Test
    public void googleSignInWithoutCredentialIsCancelled() {
        // An empty intent carries no credential, and the chooser treats that as a cancel even
        // though the result code was OK.
        googleResult(new Intent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertEquals(login.getString(R.string.login_cancel), shadowOf(login).getResultIntent().getStringExtra("error"));
    }

    @Test
    public void appleSignInGivesToken() {
        login.findViewById(R.id.btnAppleLogin).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("apple", shadowOf(login).getResultIntent().getStringExtra("platform"));
    }

    @Test
    public void closeBackAndLinks() {
        // Back is consumed, since onKeyDown returns true, but it does not close the chooser. Only
        // the close button does, and it finishes with RESULT_CANCELED and no result intent.
        assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(login.isFinishing());
        login.findViewById(R.id.tvTerms).performClick();
        assertEquals(Uri.parse("https://example.com/terms"), shadowOf(login).getNextStartedActivity().getData());
        login.findViewById(R.id.tvPrivacy).performClick();
        assertEquals(Uri.parse("https://example.com/privacy"), shadowOf(login).getNextStartedActivity().getData());
        login.findViewById(R.id.btnClose).performClick();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        assertNull(shadowOf(login).getResultIntent());
    }

    @Test
    public void linksWithoutUrlsDoNothing() {
        // Built without extras, so the links have no URL. Clearing first drops anything started
        // during setup, so the null check sees only what the clicks start.
        LoginChooseActivity bare = Robolectric.buildActivity(LoginChooseActivity.class).setup().get();
        shadowOf(bare).clearNextStartedActivities();
        bare.findViewById(R.id.tvTerms).performClick();
        bare.findViewById(R.id.tvPrivacy).performClick();
        assertNull(shadowOf(bare).getNextStartedActivity());
    }

    @Test
    public void stepsAreTracked() throws Exception {
        emailSignIn("a@b.c", "secret");
        // Tracking calls are read back from log output under the ThinkingAnalytics tag, and one
        // email sign-in must produce exactly two of them.
        List<String> events = ShadowLog.getLogsForTag("ThinkingAnalytics").stream().map(l -> l.msg).collect(Collectors.toList());
        assertEquals(2, events.size());
        // Each log line has a text prefix before its JSON object, so parsing starts at the first
        // brace.
        JSONObject start = new JSONObject(events.get(0).substring(events.get(0).indexOf('{')));
        assertEquals("-100001", start.getString("step"));
        assertEquals("email登录", start.getJSONObject("extend_data").getString("des"));
        assertEquals("10001", start.getString("channel_id"));
        assertEquals("sjzg", start.getString("game_name"));
        assertTrue(events.get(0).startsWith("track fast_sdk_app app_step"));
        assertTrue(events.get(1).contains("\"step\":\"-100009\""));
    }
}
