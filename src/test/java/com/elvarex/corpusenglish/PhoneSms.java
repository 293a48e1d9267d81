package com.elvarex.corpusenglish;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * Plays the phone's SMS service, which the host lacks: it splits a message into parts of 70
 * characters. Set for every test in robolectric.properties, as SmsManager.getDefault() is shared.
 */
@Implements(SmsManager.class)
public class PhoneSms extends ShadowSmsManager {
	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		ArrayList<String> parts = new ArrayList<String>();
		for (int i = 0; i < text.length(); i += 70)
			parts.add(text.substring(i, Math.min(text.length(), i + 70)));
		return parts;
	}
}
