package com.elvarex.corpusenglish;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: runs the app as its host does, under Robolectric. It starts the stand-in content
 * server behind the proxy setting, grants the permissions the manifest requests, launches the
 * manifest's MAIN/LAUNCHER activity, follows the activities it opens, and prints the texts of
 * the screen in front and of any dialog. Not part of the test run (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
	@Test
	public void start() throws Exception {
		ContentServer server = new ContentServer(0).useAsProxy();
		Application app = RuntimeEnvironment.getApplication();
		String[] requested = app.getPackageManager()
				.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(requested);

		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0).get(0);
		Intent next = new Intent().setClassName(app, launcher.activityInfo.name);
		Activity front = null;
		while (next != null) {
			front = launch(next);
			ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
			next = shadowOf(front).getNextStartedActivity();
		}
		for (int i = 0; i < 50 && ShadowDialog.getLatestDialog() == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
		System.out.println("== " + front.getClass().getSimpleName());
		print(front.getWindow().getDecorView());
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog instanceof AlertDialog && dialog.isShowing())
			System.out.println("== dialog: " + shadowOf((AlertDialog) dialog).getMessage());
		server.stop();
	}

	@SuppressWarnings("unchecked")
	private static Activity launch(Intent intent) throws Exception {
		Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i));
	}
}
