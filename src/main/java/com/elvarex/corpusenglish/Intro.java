/*
 * Splash screen that checks a fixed set of six permissions and, if all are granted, opens Main
 * after a one-second delay with a fade. If any permission is missing, it requests the whole set
 * with request code 1. The result callback then either schedules the same delayed launch or shows
 * a message and finishes. Pressing back removes the pending launch, so Main does not open after
 * the user leaves.
 */
package com.elvarex.corpusenglish;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class Intro extends Activity {
	
	final Activity activity = this;
	
	Handler handler;
	/**
	 * Starts Main, then closes the splash so back does not return to it, and fades between the two
	 * screens.
	 */
	Runnable launchMain = new Runnable(){
		@Override
		public void run() {
			Intent intent = new Intent(Intro.this, Main.class);
			startActivity( intent);
			finish();
			overridePendingTransition( android.R.anim.fade_in, android.R.anim.fade_out);
		}
	};

	/**
	 * A new Handler posts launchMain 1000 ms later; the handler is kept in a field so back can
	 * cancel the launch.
	 */
	private void scheduleLaunch() {
		handler = new Handler();
		handler.postDelayed( launchMain, 1000);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		handler.removeCallbacks( launchMain);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro);

		String[] permissions = {
			Manifest.permission.INTERNET,
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.SEND_SMS,
			Manifest.permission.READ_CONTACTS
		};

		// A single missing permission is enough to request the whole set.
		boolean enabled = true;
		for ( int i=0; i<permissions.length; i++) {
			if ( ContextCompat.checkSelfPermission(activity,  permissions[i]) != PackageManager.PERMISSION_GRANTED) {
				enabled = false;
				break;
			}
		}

		if ( ! enabled)
			ActivityCompat.requestPermissions( this, permissions, 1);
		else
			scheduleLaunch();
	}

	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults) {
		if ( requestCode == 1) {
			boolean success = false;
			
			// An empty result counts as a failure
			if ( grantResults.length > 0) {
				success = true;
				// Every entry must be granted; one denial fails the whole request.
				for ( int i=0; i<grantResults.length; i++) {
					if ( grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						success = false;
						break;
					}
				}
			}
			
			// Without every permission, a fixed message is logged and shown, and this screen
			// finishes instead of launching Main.
			if ( ! success) {
				AppUtil.logMessage( "\ud37c\ubbf8\uc158 \ud68d\ub4dd \uc2e4\ud328");
				AppUtil.showAlertMessage( activity, "\ud37c\ubbf8\uc158 \ud68d\ub4dd \uc2e4\ud328 - \uc571 \uc885\ub8cc");
				finish();
			} else
				scheduleLaunch();
		}
		super.onRequestPermissionsResult( requestCode, permissions, grantResults);
	}

}
