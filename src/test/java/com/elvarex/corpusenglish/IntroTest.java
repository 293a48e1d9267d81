/*
 * Tests for the Intro screen: once all six permissions are granted it waits one second, starts
 * Main and finishes; if any permission is missing it requests them all with code 1, and a denial
 * shows an alert, finishes, and never starts Main.
 */
package com.elvarex.corpusenglish;

import static com.elvarex.corpusenglish.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {
	/**
	 * The order matters: the requested list is compared to this array exactly, and index 5 is the
	 * entry that gets denied.
	 */
	static final String[] PERMISSIONS = { Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE,
			Manifest.permission.SEND_SMS, Manifest.permission.READ_CONTACTS };

	@Test
	public void grantedPermissionsOpenMainAfterOneSecond() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
		Intro intro = open(Intro.class, intent(Intro.class));
		// After 900 ms nothing has started; the last 100 ms reach the one-second delay and Main
		// starts.
		ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
		assertNull(nextStarted(intro));
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(Main.class.getName(), className(nextStarted(intro)));
		assertTrue(intro.isFinishing());
	}

	@Test
	public void missingPermissionIsRequestedAndDenialClosesTheApp() {
		// Only INTERNET is granted, so the screen has to request the others.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		Intro intro = open(Intro.class, intent(Intro.class));
		PermissionsRequest request = shadowOf(intro).getLastRequestedPermission();
		assertEquals(1, request.requestCode);
		assertEquals(Arrays.asList(PERMISSIONS), Arrays.asList(request.requestedPermissions));
		// Takes the permission dialog's intent off the queue, so the last check sees only what
		// Intro itself starts.
		nextStarted(intro); // the system's permission dialog

		// A new int array is all zeros, which is PERMISSION_GRANTED, so only index 5 is denied.
		int[] results = new int[PERMISSIONS.length];
		results[5] = PackageManager.PERMISSION_DENIED;
		intro.onRequestPermissionsResult(1, PERMISSIONS, results);
		assertEquals("퍼미션 획득 실패 - 앱 종료", message(waitForAlert()));
		assertTrue(intro.isFinishing());
		// Idling well past the one-second delay shows that Main is not started after a denial.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertNull(nextStarted(intro));
	}
}
