package android.support.v4.app;

import android.app.Activity;

/**
 * Stand-in for the support library's shrunk permission request that Intro calls by this name.
 * It hands on to the real ActivityCompat.requestPermissions.
 */
public final class a {
	public static void a(Activity activity, String[] permissions, int requestCode) {
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}
}
