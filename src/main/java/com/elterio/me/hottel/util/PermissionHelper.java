/*
 * Runtime-permission helpers. requestPermission either shows an explanatory dialog or asks the
 * system directly. isPermissionGranted reads the arrays handed back in onRequestPermissionsResult.
 * The dialog keeps its request code and finish flag in fragment arguments. When it is dismissed
 * without tapping OK and finish was requested, it shows a toast and closes the activity.
 */
package com.elterio.me.hottel.util;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.elterio.me.hottel.R;

public abstract class PermissionHelper {

    /**
     * Returns the result for the first matching name, or false when the name is absent or the
     * arrays are empty. Example: {A, B} with {GRANTED, DENIED} gives false for B. grantResults
     * must be at least as long as grantPermissions.
     */
    public static boolean isPermissionGranted(String[] grantPermissions,
                                              int[] grantResults,
                                              String permission) {
        boolean isGranted = false;
        int size = grantPermissions.length;
        for (int i = 0; i < size; i++) {
            if (permission.equals(grantPermissions[i])) {
                isGranted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
                break;
            }
        }
        return isGranted;
    }

    public static void requestPermission(AppCompatActivity activity,
                                         int requestCode,
                                         String permission,
                                         boolean finishActivity) {
        // The rationale path applies when the system reports that an explanation should be shown;
        // otherwise the request goes straight to the system dialog.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
            PermissionRationaleDialog.newInstance(requestCode, finishActivity)
                    .show(activity.getSupportFragmentManager(), "dialog");
        } else {
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    public static class PermissionRationaleDialog extends DialogFragment {

        private boolean mFinishActivity = false;

        /**
         * Values go into arguments rather than fields so they survive the fragment being
         * recreated.
         */
        public static PermissionRationaleDialog newInstance(int requestCode, boolean finishActivity) {

            Bundle arguments = new Bundle();
            arguments.putInt("requestCode", requestCode);
            arguments.putBoolean("finish", finishActivity);

            PermissionRationaleDialog dialog = new PermissionRationaleDialog();
            dialog.setArguments(arguments);

            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle arguments = getArguments();
            final int requestCode = arguments.getInt("requestCode");
            // The finish flag is reloaded here because the field itself is not restored after
            // recreation.
            mFinishActivity = arguments.getBoolean("finish");

            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.permission_rationale_location)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The OK button always requests fine-location permission,
                                    // using the caller's request code.
                                    ActivityCompat.requestPermissions(getActivity(),
                                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                            requestCode);
                                    // Cleared so the dismissal that follows OK does not finish the
                                    // activity.
                                    mFinishActivity = false;
                                }
                            })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
            // Cancel, back, or an outside tap leaves the flag set, so those paths close the
            // activity.
            if (mFinishActivity) {
                Toast.makeText(getActivity(), R.string.permission_required_toast, Toast.LENGTH_SHORT)
                        .show();
                getActivity().finish();
            }
        }
    }
}
