/*
 * Tests ItemModify's recommend-by-text screen against contacts served by PhoneContacts and the
 * shadow SmsManager. Messages go out one at a time: the next checked contact gets its message only
 * after an SMS_SENT broadcast reports success for the previous one, which sent() imitates.
 */
package com.elvarex.corpusenglish;

import static com.elvarex.corpusenglish.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecommendTest {
	ItemModify modify;

	ListView contacts() {
		return rows(modify, R.id.listItem);
	}

	/**
	 * Presses send, expects the confirmation dialog with this exact message, and confirms it. The
	 * validation toasts come after that confirmation.
	 */
	void send() {
		modify.findViewById(R.id.btnSend).performClick();
		AlertDialog ask = waitForAlert();
		assertEquals("선택한 분들께 추천 문자를 보내시겠습니까?", message(ask));
		press(ask, AlertDialog.BUTTON_POSITIVE);
	}

	/**
	 * getDefault returns a shared instance, so its shadow keeps the last sent message across calls
	 * within a test.
	 */
	ShadowSmsManager sms() {
		return shadowOf(SmsManager.getDefault());
	}

	/** The radio reports the message sent. */
	void sent() {
		// The ordered broadcast starts with RESULT_OK as its result code, so the receiver reads a
		// success; idling delivers it.
		modify.sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null, Activity.RESULT_OK, null, null);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void mobileContactsAreListedOnceAndTheMessageGoesToEachCheckedOne() {
		PhoneContacts.install(new Object[] { "김민수", "010-1111-2222", Phone.TYPE_MOBILE },
				new Object[] { "김민수 집", "02-333-4444", Phone.TYPE_HOME },
				new Object[] { "이지은", "010-5555-6666", Phone.TYPE_MOBILE },
				new Object[] { "이지은 회사폰", "010-5555-6666", Phone.TYPE_MOBILE },
				new Object[] { "박서준", "010-7777-8888", Phone.TYPE_MOBILE });
		modify = open(ItemModify.class, intent(ItemModify.class));
		// Five rows become three: the home-type row is dropped, and the second row with an already
		// listed number is left out, so the earlier name stays at position 1.
		assertEquals(3, contacts().getCount());
		assertEquals("이지은", ((TextView) contacts().getChildAt(1).findViewById(R.id.text01)).getText());

		// With nothing checked, the send is refused with a toast; after checking all but leaving
		// the text empty, it is refused again.
		send();
		assertEquals("문자를 보낼 분을 선택해 주세요.", ShadowToast.getTextOfLatestToast());
		modify.findViewById(R.id.chkAll).performClick(); // checks every contact
		send();
		assertEquals("보낼 내용을 입력해 주세요.", ShadowToast.getTextOfLatestToast());
		((CheckBox) contacts().getChildAt(1).findViewById(R.id.chk1)).setChecked(false);

		((EditText) modify.findViewById(R.id.edtMsg)).setText("코퍼스 영어를 추천합니다!");
		// Row 1 is now unchecked, so messages go to the first and third contacts, in list order
		// and one per sent report.
		send();
		assertEquals("010-1111-2222", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
		assertEquals("코퍼스 영어를 추천합니다!", sms().getLastSentMultipartTextMessageParams().getParts().get(0));
		sent();
		assertEquals("010-7777-8888", sms().getLastSentMultipartTextMessageParams().getDestinationAddress());
		sent();
		// The final alert appears only after the last contact's sent report.
		assertEquals("추천 문자를 모두 보냈습니다.", message(waitForAlert()));
	}
}
