/*
 * Runs one runtime-permission request as a small state machine driven by the activity's results.
 * request registers an adapter with FastMixSDK and then asks the system for whatever is not yet
 * granted; the system's answer, or the return from the settings page, arrives through that
 * adapter. onPermissionsResult sorts the permissions still denied into those that may be asked
 * again and those denied permanently, and passes them to the explain and forward callbacks in
 * turn. finish reports the final lists, and the finished flag makes later events do nothing.
 */
package com.fast.mixsdk.permission;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.fast.mixsdk.FastMixSDK;
import com.fast.mixsdk.adapter.FastActivityCallbackAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions on a plain Activity. The system's answers come back through
 * FastMixSDK's activity callbacks. Denied permissions that may still be asked go to the explain
 * callback, permanently denied ones to the forward callback, and the request callback gets the
 * outcome once.
 */
public class PermissionMediator {
    /**
     * These codes tell this mediator's prompt and settings page apart from other results passed
     * through FastMixSDK.
     */
    static final int REQUEST_CODE = 6126;
    static final int SETTINGS_REQUEST_CODE = 6127;

    private final Activity activity;
    private final List<String> permissions = new ArrayList<>();
    private ExplainReasonCallback explainReasonCallback;
    private ForwardToSettingsCallback forwardToSettingsCallback;
    private RequestCallback requestCallback;
    /**
     * Set by finish and checked by the adapter, so results that arrive after the outcome was
     * reported are ignored.
     */
    private boolean finished;

    public interface ExplainReasonCallback {
        void onExplainReason(ExplainScope scope, List<String> deniedList);
    }

    public interface ForwardToSettingsCallback {
        void onForwardToSettings(ForwardScope scope, List<String> deniedList);
    }

    public interface RequestCallback {
        void onResult(boolean allGranted, List<String> grantedList, List<String> deniedList);
    }

    PermissionMediator(Activity activity) {
        this.activity = activity;
    }

    public PermissionMediator permissions(List<String> permissions) {
        // Adds to the list rather than replacing it, so calling permissions twice asks for both
        // sets.
        this.permissions.addAll(permissions);
        return this;
    }

    public PermissionMediator onExplainRequestReason(ExplainReasonCallback callback) {
        explainReasonCallback = callback;
        return this;
    }

    public PermissionMediator onForwardToSettings(ForwardToSettingsCallback callback) {
        forwardToSettingsCallback = callback;
        return this;
    }

    public void request(RequestCallback callback) {
        requestCallback = callback;
        // Registered before the prompt is shown, so its answer reaches this mediator.
        FastMixSDK.getInstance().setActivityCallback(new FastActivityCallbackAdapter() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                // Asking again from the explain dialog reuses REQUEST_CODE, so each answer comes
                // back here and is sorted again.
                if (requestCode == REQUEST_CODE && !finished) {
                    onPermissionsResult();
                }
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Coming back from the settings page ends the request at once, and whatever is
                // granted by then is reported.
                if (requestCode == SETTINGS_REQUEST_CODE && !finished) {
                    finish();
                }
            }
        });
        // With everything already granted, or an empty list, finish reports allGranted true
        // without any prompt.
        List<String> notGranted = deniedOf(permissions);
        if (notGranted.isEmpty()) {
            finish();
        } else {
            activity.requestPermissions(notGranted.toArray(new String[0]), REQUEST_CODE);
        }
    }

    private void onPermissionsResult() {
        List<String> mayAskAgain = new ArrayList<>();
        List<String> permanentlyDenied = new ArrayList<>();
        // Works from the current grant state of every requested permission, not from the
        // grantResults array.
        for (String permission : deniedOf(permissions)) {
            // A rationale that may still be shown means the system will prompt again; false after
            // a denial usually means the user chose not to be asked again.
            if (activity.shouldShowRequestPermissionRationale(permission)) {
                mayAskAgain.add(permission);
            } else {
                permanentlyDenied.add(permission);
            }
        }
        // The explain step comes first: with CAMERA askable and LOCATION permanently denied, only
        // the explain callback runs now, and its scope carries LOCATION for later.
        if (!mayAskAgain.isEmpty() && explainReasonCallback != null) {
            explainReasonCallback.onExplainReason(new ExplainScope(permanentlyDenied), mayAskAgain);
        } else {
            // Without an explain callback, permissions that could be asked again are not re-asked,
            // and the request moves to the forward step.
            forwardOrFinish(permanentlyDenied);
        }
    }

    private void forwardOrFinish(List<String> permanentlyDenied) {
        // If nothing is permanently denied or there is no forward callback, the request ends here.
        if (!permanentlyDenied.isEmpty() && forwardToSettingsCallback != null) {
            forwardToSettingsCallback.onForwardToSettings(new ForwardScope(), permanentlyDenied);
        } else {
            finish();
        }
    }

    private void finish() {
        // Set before the callback runs, so any event the callback triggers is ignored.
        finished = true;
        List<String> denied = deniedOf(permissions);
        List<String> granted = new ArrayList<>(permissions);
        // Asking for [A, B] with B still denied reports granted [A], denied [B] and allGranted
        // false.
        granted.removeAll(denied);
        requestCallback.onResult(denied.isEmpty(), granted, denied);
    }

    private List<String> deniedOf(List<String> list) {
        List<String> denied = new ArrayList<>();
        for (String permission : list) {
            if (!PermissionX.isGranted(activity, permission)) {
                denied.add(permission);
            }
        }
        return denied;
    }

    private void showDialog(String message, String positiveText, String negativeText,
                            DialogInterface.OnClickListener onPositive) {
        // Cannot be cancelled, so a back press or an outside tap cannot leave the request open;
        // the user must pick a button.
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(positiveText, onPositive)
                .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // In either dialog, the negative button ends the request with the current
                        // grant state.
                        finish();
                    }
                })
                .show();
    }

    public class ExplainScope {
        /**
         * Kept so that permanent denials still reach the forward callback after the explain
         * dialog.
         */
        private final List<String> permanentlyDenied;

        ExplainScope(List<String> permanentlyDenied) {
            this.permanentlyDenied = permanentlyDenied;
        }

        /**
         * The positive button asks again for the listed permissions, the negative one ends the
         * request; an empty list goes straight on.
         */
        public void showRequestReasonDialog(final List<String> permissions, String message,
                                            String positiveText, String negativeText) {
            // An empty list skips the dialog and goes to the forward step with the stored
            // permanent denials.
            if (permissions.isEmpty()) {
                forwardOrFinish(permanentlyDenied);
                return;
            }
            showDialog(message, positiveText, negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The answer comes back through onPermissionsResult, which may call the
                    // explain callback once more.
                    activity.requestPermissions(permissions.toArray(new String[0]), REQUEST_CODE);
                }
            });
        }
    }

    public class ForwardScope {
        /**
         * The positive button opens this app's page in the system settings; the permissions are
         * checked again when the game comes back. An empty list goes straight on.
         */
        public void showForwardToSettingsDialog(List<String> permissions, String message,
                                                String positiveText, String negativeText) {
            // An empty list ends the request without a dialog.
            if (permissions.isEmpty()) {
                finish();
                return;
            }
            showDialog(message, positiveText, negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", activity.getPackageName(), null));
                    // Coming back from this page fires onActivityResult with
                    // SETTINGS_REQUEST_CODE, which finishes the request.
                    activity.startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                }
            });
        }
    }
}
