/*
 * Lets the user pick mobile numbers from the device contacts and send them one typed message by
 * SMS. onCreate reads phone rows sorted by display name and hands the list to ContactAdapter,
 * whose checkboxes write each Contact's selected flag. After a confirmation dialog, sendSms checks
 * the selection and text, registers the broadcast receivers and calls sendNextSms, which sends to
 * one selected contact at a time. The sent receiver advances sendIndex on success and calls
 * sendNextSms again, chaining the sends until the list end shows a completion alert. The receivers
 * stay registered until onDestroy.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class ItemModify extends Activity {
	private LinearLayout layoutMain;
	
	private WebView webView;
	
	private ListView listView;
	private EditText messageInput;
	
	public final Activity activity = this;
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item_modify);
		AppUtil.keepScreenOn(activity);
		
		// Controls
		layoutMain = (LinearLayout)findViewById(R.id.layout1);
		
		webView = (WebView)findViewById(R.id.webItem);
		
		listView = (ListView)findViewById(R.id.listItem);

		messageInput = (EditText)findViewById(R.id.edtMsg);
		
		
		
		// init
		contacts = new ArrayList<Contact>();
		Cursor cursor = getContentResolver().query(
				Phone.CONTENT_URI, null, null, null, "display_name" + " COLLATE LOCALIZED ASC");
			
		String id, phone;
		// Only mobile-type rows are kept; rows with a null id or number are skipped, and
		// addedPhones drops a number already listed, so a number stored twice appears once.
		while (cursor.moveToNext()) {
			// 휴대전화 번호만
			if (cursor.getInt(cursor.getColumnIndex(Phone.TYPE)) != Phone.TYPE_MOBILE)
				continue;
			id = cursor.getString(cursor.getColumnIndex(Phone._ID));
			phone = cursor.getString(cursor.getColumnIndex(Phone.DATA));
			if ((id != null) && (phone != null) && !addedPhones.contains(phone)) {
				Contact c = new Contact();
				c.name = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
				c.phone = phone;
				c.contactId = id;
				c.photoId = cursor.getString(cursor.getColumnIndex(Phone.PHOTO_ID));
				c.photoUri = cursor.getString(cursor.getColumnIndex(Phone.PHOTO_THUMBNAIL_URI));
				c.selected = false;
				c.checkBox = null;
				
				contacts.add(c);
				addedPhones.add(phone);
			}
		}
		cursor.close();	
		
		ContactAdapter adapter = new ContactAdapter(this, contacts);
		listView.setAdapter(adapter);
	}

	
	/**
	 * Shared by the adapter and the send loop; list order, by display name, is the send order.
	 */
	private ArrayList<Contact> contacts;
	private Set<String> addedPhones = new HashSet<String>();
	/**
	 * sendIndex points at the contact whose message is in flight; sending makes the completion
	 * alert show once per run.
	 */
	private int sendIndex;
	private boolean sending = false;
	/**
	 * Captured when sending starts, so edits to the input during a run do not change later
	 * messages.
	 */
	private String messageText;
	
	/**
	 * Actions broadcast by each send's PendingIntents and matched by the receivers' filters.
	 */
	private String sentAction = "SMS_SENT";
	private String deliveredAction = "SMS_DELIVERED";
	
	/**
	 * selected holds the real state; checkBox is the checkbox of the row last bound to this
	 * contact, or null if the row was never shown.
	 */
	private class Contact {
		String name, phone;
		String contactId, photoId;
		String photoUri;
		
		boolean selected;
		CheckBox checkBox;
	}
	
	
	private class ContactAdapter extends BaseAdapter {
		ArrayList<Contact> contacts;
		Context context;
		LayoutInflater inflater;
		
		public ContactAdapter(Context context, ArrayList<Contact> contacts) {
			this.context = context;
			this.contacts = contacts;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public Object getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row and points contact.checkBox at its checkbox, so
			// setAllChecked can update rows on screen.
			convertView = inflater.inflate(R.layout.listview_contact, parent, false);

			final CheckBox chk = (CheckBox)convertView.findViewById(R.id.chk1);
			final TextView t1 = (TextView)convertView.findViewById(R.id.text01);
			final TextView t2 = (TextView)convertView.findViewById(R.id.text02);
			final ImageView img1 = (ImageView)convertView.findViewById(R.id.img01);
			
			final Contact contact = (Contact)getItem(position);
			contact.checkBox = chk;
			t1.setText(contact.name);
			t2.setText(contact.phone);
			// Restored before the listener is attached, so restoring the check does not fire it.
			if (contact.selected)
				chk.setChecked(true);
			
			// Contacts without a thumbnail URI get the bundled icon; any failure while loading or
			// cropping leaves the image view as inflated.
			try {
				// 이미지 표시
				Bitmap bitmap = null;
				if (contact.photoUri != null)
					bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(contact.photoUri));
				else
					bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact);
				img1.setImageBitmap(toCircle(bitmap));
				img1.invalidate();
			} catch (Exception e) {
			}
			chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					contact.selected = isChecked;  
				}
			});
			
			return convertView;
		}		
	}
	
	
	private void setAllChecked(boolean check) {
		AppUtil.logMessage("checkAllContacts");
		for (int i=0; i < contacts.size() ; i++) {
			Contact c = contacts.get(i);
			// Updates the model and any bound checkbox; setChecked fires that row's listener,
			// which writes the same value.
			if (c.selected != check) {
				// ListView 스크롤하면서 출력된 아이템의 체크박스 상태 반영
				if (c.checkBox != null)
					c.checkBox.setChecked(check);
				
				c.selected = check;
			}
		}
	}

	int[] tabIds = {R.id.tab1, R.id.tab2};
	int tabIndex = 0;

	private void sendSms() {
		// Counts selections first, so nothing is registered or sent when none are checked; a
		// message of only whitespace is refused as well.
		int selected = 0;
		for (int i=0; i < contacts.size() ; i++) {
			if (contacts.get(i).selected)
				selected++;
		}
		if (selected == 0) {
			AppUtil.showToastResource(activity, R.string.err_recomm_select);
			return;
		}
		
		messageText = messageInput.getText().toString();
		if (messageText.trim().equals("")) {
			AppUtil.showToastResource(activity, R.string.err_recomm_msg_empty);
			return;
		}
		// Registered before the first send so its sent broadcast is received.
		registerSmsReceivers();
		sendIndex = 0;
		sending = true;
		sendNextSms();		
	}
	
	private void sendNextSms() {
		SmsManager smsManager = SmsManager.getDefault();
		// The message is split into SMS-sized parts on each call; every contact gets the same
		// parts.
		ArrayList<String> messages = smsManager.divideMessage(messageText);
		int partCount = messages.size();
		
		String phone;
		// Skips unselected contacts, sends to the first selected one at or after sendIndex and
		// breaks to wait for its sent broadcast; sendIndex stays on that contact until the
		// receiver increments it.
		while (sendIndex < contacts.size()) {
			if (contacts.get(sendIndex).selected) {
				phone = contacts.get(sendIndex).phone;
				AppUtil.logMessage("SMS to ; " + phone);

				ArrayList<PendingIntent> sentPIs = new ArrayList<PendingIntent>();
				ArrayList<PendingIntent> deliveredPIs = new ArrayList<PendingIntent>();
				
				// With request code 0 and identical intents, every call yields the same
				// PendingIntent for each action.
				PendingIntent sentPI = PendingIntent.getBroadcast(this, 0, new Intent(sentAction), 0);
				PendingIntent deliveredPI = PendingIntent.getBroadcast(this, 0, new Intent(deliveredAction), 0);
				
				for (int i = 0 ; i < partCount ; i++) {
					// one sent broadcast a contact: the last part's moves on to the next contact
					sentPIs.add(i == partCount - 1 ? sentPI : null);
					deliveredPIs.add(deliveredPI);
				}
				smsManager.sendMultipartTextMessage(phone, null, messages, sentPIs, deliveredPIs);
				break;
			} else {
				sendIndex++;
			}
		}
		// E.g. with three contacts and only the first selected, the first call sends to index 0;
		// after its success sendIndex becomes 1, the loop skips 1 and 2, reaches 3, and the alert
		// shows.
		if ((sendIndex >= contacts.size()) && sending) {
			sending = false;
			AppUtil.logMessage("SMS COMPLETE");
			AppUtil.showAlertResource(activity, R.string.msg_recomm_sms_complete);			
		}
	}
	
	private BroadcastReceiver sentReceiver = null, deliveredReceiver = null;

	private void registerSmsReceivers() {
		if (sentReceiver != null) return; // registered by an earlier send
		registerReceiver(sentReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// An error result shows an alert without advancing sendIndex, so the run stops
				// there with sending still true.
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					AppUtil.logMessage(" - SMS sent OK");

					sendIndex++;
					sendNextSms();
					break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				case SmsManager.RESULT_ERROR_NO_SERVICE:
				case SmsManager.RESULT_ERROR_NULL_PDU:
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					AppUtil.showAlertResource(activity, R.string.err_recomm_sms);
					break;
				}
			}
        }, new IntentFilter(sentAction));
		// Delivery reports are received but change no state.
		registerReceiver(deliveredReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				switch (getResultCode()) {
				case Activity.RESULT_OK:
					break;
				case Activity.RESULT_CANCELED:
					break;
				}
			}
        }, new IntentFilter(deliveredAction));
	}

    /**
     * Crops to a circle: draws a filled circle centred on the bitmap with radius width/2, then
     * draws the bitmap with SRC_IN so only pixels inside it remain; e.g. a 96x96 bitmap keeps a
     * circle of radius 48, and for non-square bitmaps the radius follows the width.
     */
    public Bitmap toCircle(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(),bitmap.getHeight());

        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
                bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }	
    
    
	// for menu
	public void mOnClick(View v) {
		// Menu clicks handled by AppUtil end here; otherwise btnSend asks for confirmation before
		// sendSms, and chkAll applies its new state to every contact.
		if (AppUtil.handleMenuClick(activity, v))
			return;
		
		switch (v.getId()) {
			case R.id.btnSend:
				final AlertDialog confirmDlg = new AlertDialog.Builder(activity)
					.setTitle(R.string.app_name)
					.setMessage(R.string.q_recomm_sendsms)
					.setPositiveButton(activity.getString(R.string.confirm), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							sendSms();
						}})
					.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}})
					.show();
				break;
			case R.id.chkAll:
				CheckBox chkAll = (CheckBox)v;
				setAllChecked(chkAll.isChecked());
				break;
	    }		
	}	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both receivers are registered together, so one null check covers both.
		if (sentReceiver != null) {
			unregisterReceiver(sentReceiver);
			unregisterReceiver(deliveredReceiver);
		}
	}
}
