/*
 * Runtime permission helpers for the camera screens: request the camera, storage and audio set or
 * any given permissions, check whether all of them are granted, and check whether Android advises
 * showing a rationale. Every method that takes a Context casts it to Activity where an Activity is
 * needed. The nested dialog sends the user to the app's system settings while the camera set is
 * still missing; the back key closes the hosting activity.
 */
package com.ixlevia.cameraplus.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import com.ixlevia.gv.R;

@TargetApi(11)
public class PermissionUtils {

	public static final String[] CAMERA_PERMISSIONS = new String[]{
			Manifest.permission.CAMERA,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.RECORD_AUDIO
	};

	public static void requestDefaultPermissions(Context context) {
		// Uses request code 1, so the result arrives in the activity's onRequestPermissionsResult
		// with that code; the context must be an Activity or the cast throws.
		ActivityCompat.requestPermissions((Activity) context, CAMERA_PERMISSIONS, 1);
	}

	public static void requestPermissions(Context context, int requestCode, String... permissions) {
		ActivityCompat.requestPermissions((Activity) context, permissions, requestCode);
	}

	/**
	 * Stops at the first permission not granted; an empty list returns true.
	 */
	public static boolean hasPermissions(Context context, String... permissions) {
		for (String permission : permissions) {
			if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True as soon as any one permission should get a rationale; an empty list returns false.
	 */
	public static boolean shouldShowRationale(Context context, String[] permissions) {
		for (String permission : permissions) {
			if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
				return true;
			}
		}

		return false;
	}
	
	public static class PermissionRationaleDialog extends DialogFragment {

		public static PermissionRationaleDialog newInstance() {
			return new PermissionRationaleDialog();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Activity activity = getActivity();
			return new AlertDialog.Builder(activity)
					.setMessage(R.string.text_need_set_app_permissions)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Checks again when OK is clicked, so permissions granted while the
							// dialog was open just dismiss it instead of opening the settings
							// screen.
							if (!hasPermissions(getActivity(), CAMERA_PERMISSIONS)) {
								Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								intent.setData(Uri.parse("package:" + activity.getPackageName()));
								getActivity().startActivityForResult(intent, 1);
							} else {
								dismiss();
							}
						}
					})
					.setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Returning true consumes the back key, so the dialog is never simply
							// cancelled; the user either goes to settings or leaves the activity.
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								activity.finish();
								return true;
							}
							return false;
						}
					})
					.create();
		}

		// commits with state loss allowed so showing after onSaveInstanceState does not throw
		@Override
		public void show(FragmentManager manager, String tag) {
			try {
				FragmentTransaction ft = manager.beginTransaction();
				ft.add(this, tag);
				ft.commitAllowingStateLoss();
			} catch (IllegalStateException ignored) {}
		}
	}
}
