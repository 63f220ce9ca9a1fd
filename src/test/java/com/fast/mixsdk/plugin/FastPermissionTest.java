/*
 * Robolectric tests of FastPermission's Unity-facing request flow, with CAMERA as a must
 * permission and RECORD_AUDIO as an other permission. setUp sends the request, and answer() feeds
 * grants back through the activity's onRequestPermissionsResult. result() then checks the single
 * JSON callback. Reason and settings dialogs are driven by clicking their buttons.
 */
package com.fast.mixsdk.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.fastsdk.bridge.FastUnityContext;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FastPermissionTest {
    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String AUDIO = Manifest.permission.RECORD_AUDIO;
    /**
     * Permissions are named without the android.permission prefix; the tests expect them to be
     * requested under their full Manifest names.
     */
    private static final String REQUEST = "{\"mustPermissions\":[\"CAMERA\"],\"otherPermissions\":[\"RECORD_AUDIO\"],"
            + "\"reasonMsg\":\"why\",\"positiveMsg\":\"OK\",\"negativeMsg\":\"No\",\"settingsMsg\":\"settings\"}";
    private FastUnityContext activity;
    /**
     * Collects every callback string, so a test can assert that none has arrived yet.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(FastUnityContext.class).setup().get();
        // Every test begins with this request already sent and waiting for an answer.
        FastPermission.Companion.getInstance().requestPermissionsFromUnity(activity, REQUEST, results::add);
    }

    /** The system's answer: grants the given permissions, the others stay denied. */
    private String[] answer(String... granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(granted);
        int[] grants = new int[request.requestedPermissions.length];
        // Each grant is read back from checkSelfPermission, so the array keeps the order of
        // requestedPermissions.
        for (int i = 0; i < grants.length; i++) {
            grants[i] = activity.checkSelfPermission(request.requestedPermissions[i]);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, grants);
        // Runs work that the result handling posted to the main looper before the test inspects
        // dialogs or callbacks.
        shadowOf(Looper.getMainLooper()).idle();
        return request.requestedPermissions;
    }

    private JSONObject result() throws Exception {
        // Exactly one callback is expected; its msg field holds the result JSON as a string.
        assertEquals(1, results.size());
        JSONObject json = new JSONObject(results.get(0));
        assertEquals(FastPermission.REQUEST_PERMISSION_RESULT_SUC, json.getInt("code"));
        return new JSONObject(json.getString("msg"));
    }

    @Test
    public void grantedAndDeniedListsReachCallback() throws Exception {
        // The rationale flag is set for the other permission only. Since it is not a must
        // permission, no dialog is expected when it is denied.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(AUDIO, true);
        assertArrayEquals(new String[]{CAMERA, AUDIO}, answer(CAMERA));
        JSONObject msg = result();
        assertFalse(msg.getBoolean("allGranted"));
        assertEquals("[CAMERA]", msg.getString("grantedList"));
        assertEquals("[RECORD_AUDIO]", msg.getString("deniedList"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(FastPermission.Companion.getInstance().checkPermission(activity, "CAMERA"));
        assertFalse(FastPermission.Companion.getInstance().checkPermission(activity, "RECORD_AUDIO"));
        // A name the code does not know is expected to count as granted.
        assertTrue(FastPermission.Companion.getInstance().checkPermission(activity, "UNKNOWN"));
    }

    @Test
    public void deniedMustPermissionShowsReasonAndAsksAgain() throws Exception {
        // With the rationale flag on for the denied must permission, the reason dialog with
        // reasonMsg appears and no result is sent yet.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, true);
        answer(AUDIO);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("why", shadowOf(dialog).getMessage().toString());
        assertTrue(results.isEmpty());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second request holds only CAMERA, since RECORD_AUDIO was already granted.
        assertArrayEquals(new String[]{CAMERA}, answer(CAMERA));
        assertTrue(result().getBoolean("allGranted"));
    }

    @Test
    public void permanentlyDeniedMustPermissionForwardsToSettings() throws Exception {
        // No rationale flag is set, so the denied must permission counts as permanently denied and
        // settingsMsg is shown instead.
        answer(AUDIO);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("settings", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings;
        // Other activities may have been started for result; this skips them until the app details
        // settings screen.
        do {
            settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction()));
        assertTrue(results.isEmpty());
        shadowOf(activity.getApplication()).grantPermissions(CAMERA);
        // Returning from settings with CAMERA now granted is expected to end the flow with
        // allGranted true.
        shadowOf(activity).receiveResult(settings, 0, null);
        assertTrue(result().getBoolean("allGranted"));
        assertEquals(PackageManager.PERMISSION_GRANTED, activity.checkSelfPermission(CAMERA));
    }

    @Test
    public void malformedJsonGives802() throws Exception {
        // Cleared so index 0 can only be this call's answer.
        results.clear();
        FastPermission.Companion.getInstance().requestPermissionsFromUnity(activity, "{not json", results::add);
        assertEquals(FastPermission.REQUEST_PERMISSION_RESULT_FAIL, new JSONObject(results.get(0)).getInt("code"));
    }
}
