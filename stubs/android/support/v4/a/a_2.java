package android.support.v4.a;

import android.content.Context;
import android.support.v4.content.ContextCompat;

/**
 * Stand-in for the support library's shrunk permission check that Intro calls by this name.
 * It hands on to the real ContextCompat.checkSelfPermission.
 */
public final class a_2 {
	public static int a(Context context, String permission) {
		return ContextCompat.checkSelfPermission(context, permission);
	}
}
