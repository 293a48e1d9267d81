/*
 * Static helpers shared by the app's activities: keyboard, toast and dialog display, intents for
 * URLs, calls and speech input, an HTTP form post, WebView setup, device and version lookups,
 * string checks and escaping, and creation of the local SQLite tables. Menu navigation is the one
 * stateful part: handleMenuClick starts the chosen screen and then calls finishOrReturnToMain,
 * which closes the current activity (and, for search or item views, their parent screens) or only
 * dismisses the sub-menu popup when on the main screen. That flow relies on the static
 * mainActivity, searchActivity and popupWindow fields, which activities must set or which
 * showSubMenuPopup records before the menu is used.
 */
package com.elvarex.corpusenglish;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.apache.http.conn.ConnectTimeoutException;

public class AppUtil {

	/**
	 * Absolute path of the device data directory, read once when the class loads.
	 */
	public static final String dataDirectory = Environment.getDataDirectory().getAbsolutePath();

	/**
	 * While true, handleMenuClick reports every click as handled but does nothing.
	 */
	public static boolean isBlocked = false;
	/**
	 * Set to the activity that opens the search screen from the menu.
	 */
	public static Activity searchActivity = null;
	/**
	 * Compared in finishOrReturnToMain: when null or equal to the current activity, no activity is
	 * finished and only the popup is dismissed.
	 */
	public static Activity mainActivity = null;
	public static boolean isLoaded = false;
	/**
	 * Last popup shown by showSubMenuPopup, kept so finishOrReturnToMain can dismiss it on the
	 * main screen.
	 */
	private static PopupWindow popupWindow = null;

	static boolean isNougatOrNewer() {
		// API level 24 is Android 7.0 (Nougat).
		return (Build.VERSION.SDK_INT >= 24);
	}

	public static void keepScreenOn(Activity actObj) {
		actObj.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * The view only supplies the window token, so any view in the activity's window will do.
	 */
	public static void hideKeyboard(Activity actObj, View edtWord) {
		InputMethodManager immHide = (InputMethodManager)actObj.getSystemService(Activity.INPUT_METHOD_SERVICE);
		immHide.hideSoftInputFromWindow(edtWord.getWindowToken(), 0);
	}

	public static void showKeyboard(Activity actObj, EditText edtWord) {
		InputMethodManager immShow = (InputMethodManager)actObj.getSystemService(Activity.INPUT_METHOD_SERVICE);
		// Focus is requested first so the soft keyboard has a target to attach to.
		edtWord.requestFocus();
		immShow.showSoftInput(edtWord, 0);
	}

	public static void openUrl(Activity actObj, String strUrl) {
		actObj.startActivity(new Intent(Intent.ACTION_VIEW,
			Uri.parse(strUrl)));
	}

	/**
	 * ACTION_CALL dials at once and needs the call permission; ACTION_DIAL only opens the dialer
	 * with the number filled in.
	 */
	public static void placeCall(Activity actObj, String strPhoneNum, boolean callDirectly) {
		Intent intent;
		if (callDirectly) {
			intent = new Intent(Intent.ACTION_CALL);
		}
		else {
			intent = new Intent(Intent.ACTION_DIAL);
		}
		intent.setData(Uri.parse("tel:"+strPhoneNum));
		actObj.startActivity(intent);
	}

	public static void startVoiceInput(Activity actObj, Locale localeObj) {
		// The same locale string is given as language, preference and the only supported language,
		// so the recognizer is pinned to it.
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
			RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, localeObj.toString());
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, localeObj.toString());
		intent.putExtra(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, localeObj.toString());
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
			actObj.getString(R.string.msg_speech_input));
		// The recognized text comes back to the caller's onActivityResult under request code 52.
		actObj.startActivityForResult(intent, 52);
	}

	/**
	 * The resource toast is shown briefly, while showToastText uses the long duration.
	 */
	public static void showToastResource(Context context, int resourceId) {
		Toast.makeText(context, context.getString(resourceId),
			Toast.LENGTH_SHORT).show();
	}

	public static void showToastText(Context context, String strMsg) {
		Toast.makeText(context, strMsg,
			Toast.LENGTH_LONG).show();
	}

	public static void showAlertResource(Context context, int resourceId) {
		showAlertMessage(context, context.getString(resourceId));
	}

	/**
	 * Titled with the app name; the single OK button only dismisses the dialog.
	 */
	public static void showAlertMessage(Context context, String strMsg) {
		new AlertDialog.Builder(context)
			.setTitle(R.string.app_name)
			.setMessage(strMsg)
			.setPositiveButton(context.getString(R.string.ok),
								new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			    	dialog.dismiss();
			    }
			})
			.show();
	}

	/**
	 * Creates or overwrites <base>.txt at the root of external storage; on any failure the error
	 * is logged and the writer is closed.
	 */
	public static void writeTextFile(String strBaseName, String strText) {
			FileWriter fwrite = null;
			try {
				String strFileName = Environment.getExternalStorageDirectory().getAbsolutePath()+
										"/"+strBaseName+".txt";
				File fileLog = new File(strFileName);
				fwrite = new FileWriter(fileLog);
				fwrite.write(strText);
				fwrite.close();
				logMessage("logfile success ; "+strBaseName);
			}
			catch (Exception e) {
				logMessage("logfile error ; "+e.getMessage());
				closeQuietly(fwrite);
			}
	}

	/**
	 * Sends strPostData as the UTF-8 body of a POST and returns the response body with lines
	 * joined by separator, with no separator at the end.
	 */
	public static String postForm(String strURL, String strPostData, String separator) throws Exception {
		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(strURL);
			urlConnection = (HttpURLConnection)url.openConnection();

			urlConnection.setDoInput(true);
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			// Both the connect and the read wait are capped at five seconds.
			urlConnection.setConnectTimeout(5000);
			urlConnection.setReadTimeout(5000);

			OutputStream os = urlConnection.getOutputStream();
			os.write(strPostData.getBytes("UTF-8"));
			os.flush();
			os.close();

			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			StringBuffer buffer = new StringBuffer();

			// The separator is prefixed to each line after the first, so lines "a" and "b" with
			// "\n" give "a\nb"; an empty body gives "".
			String line = reader.readLine();
			if (line != null) {
				while(true) {
					buffer.append(line);
					line = reader.readLine();
					if (line == null) break;
					line = separator+line;
				}
			}

			reader.close();
			urlConnection.disconnect();

			return buffer.toString();
		}
		catch (SocketTimeoutException se) {
			throw new Exception("SocketTimeoutException", se);
		}
		catch (ConnectTimeoutException cte) {
			throw new Exception("ConnectTimeoutException", cte);
		}
		catch (Exception ee) {
			throw new Exception("", ee);
		}
		finally {
			// Releases the connection and its streams on the failure paths too.
			if (urlConnection != null) urlConnection.disconnect();
		}
	}

	public static void configureWebView(WebView wvContents) {
		WebSettings settings = wvContents.getSettings();

		settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		settings.setJavaScriptEnabled(true);
		settings.setAppCacheEnabled(false);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		// Returning true consumes long presses, so the WebView's own long-press handling does not
		// run.
		wvContents.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				return true;
			}
		});
	}

	/**
	 * Returns true when the id is a known menu button (or when blocked) and false otherwise, so
	 * the caller can fall back to its own handling.
	 */
	public static boolean handleMenuClick(Activity actObj, View btnView) {
		if (isBlocked)
			return true;
		switch (btnView.getId()) {
		case R.id.btnSubMenu:
			showSubMenuPopup(actObj);
			return true;
		case R.id.btnRecomm:
			actObj.startActivity(new Intent(actObj, ItemModify.class));
			finishOrReturnToMain(actObj);
			return true;
		case R.id.btnX:
			actObj.finish();
			return true;
		case R.id.btnGoSearch:
			// The empty "kwd" extra opens search with no keyword, and the launching activity is
			// recorded in searchActivity first.
			Intent intent = new Intent(actObj, SearchWord.class);
			intent.putExtra("kwd", "");
			AppUtil.searchActivity = actObj;
			actObj.startActivity(intent);
			return true;
		case R.id.popup01:
			// Only navigates when not already on the main screen, so tapping it on the main screen
			// does nothing.
			if (actObj != AppUtil.mainActivity)
				goToMain(actObj);
			return true;
		case R.id.popup02:
			actObj.startActivity(new Intent(actObj, EngPattern.class));
			finishOrReturnToMain(actObj);
			return true;
		case R.id.popup03:
			actObj.startActivity(new Intent(actObj, ItemSurvival.class));
			finishOrReturnToMain(actObj);
			return true;
		case R.id.popup04:
			actObj.startActivity(new Intent(actObj, EngLnR.class));
			finishOrReturnToMain(actObj);
			return true;
		case R.id.popup05:
			actObj.startActivity(new Intent(actObj, ItemToeicJr.class));
			finishOrReturnToMain(actObj);
			return true;
		case R.id.popup06:
			actObj.startActivity(new Intent(actObj, ItemGateway.class));
			finishOrReturnToMain(actObj);
			return true;
		case R.id.popup07:
			actObj.startActivity(new Intent(actObj, EngTravel.class));
			finishOrReturnToMain(actObj);
			return true;
		case R.id.popup08:
			// Opens the same screen as popup06 but with the "cate" extra set to 6.
			Intent intent6 = new Intent(actObj, ItemGateway.class);
			intent6.putExtra("cate", 6);
			actObj.startActivity(intent6);
			finishOrReturnToMain(actObj);
			return true;
		case R.id.popup09:
			actObj.startActivity(new Intent(actObj, ItemGlosee.class));
			finishOrReturnToMain(actObj);
			return true;
		case R.id.popup10:
			actObj.startActivity(new Intent(actObj, ItemIntroduce.class));
			finishOrReturnToMain(actObj);
			return true;
		case R.id.popup11:
			actObj.startActivity(new Intent(actObj, ItemModify.class));
			finishOrReturnToMain(actObj);
			return true;
		case R.id.popup12:
			actObj.startActivity(new Intent(actObj, ItemAbout.class));
			finishOrReturnToMain(actObj);
			return true;
		default:
			return false;
		}
	}

	public static void goToMain(Activity actObj) {
		// CLEAR_TOP finishes the activities above an existing Main in the task instead of stacking
		// a new one on top.
		Intent intent = new Intent(actObj.getApplicationContext(), Main.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		actObj.startActivity(intent);
	}

	/**
	 * Matches by class-name suffix; for an EngItemView it finishes the activity held in its
	 * currentActivity field and then the view itself, returning true, otherwise false.
	 */
	private static boolean finishEngItemView(Activity actObj) {
		String strClName = actObj.getClass().getName();
		if (strClName.endsWith(".EngItemView")) {
			logMessage("onlyMain::EngItemView");
			((EngItemView)actObj).currentActivity.finish();
			actObj.finish();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Called after a new screen has been started, so the current screen is closed behind it.
	 */
	public static void finishOrReturnToMain(Activity actObj) {
		if (actObj != AppUtil.mainActivity && AppUtil.mainActivity != null) {
			String strClName = actObj.getClass().getName();
			// A search screen also closes the screen that opened it; if that parent is an
			// EngItemView, finishEngItemView closes it together with its currentActivity,
			// otherwise the parent is finished directly.
			if (strClName.endsWith(".SearchWord")) {
				logMessage("onlyMain::SearchWord");
				SearchWord actSW = (SearchWord)actObj;
				if (actSW.parentActivity != null && finishEngItemView(actSW.parentActivity) == false)
					actSW.parentActivity.finish();
			} else {
				// An EngItemView has already finished itself inside finishEngItemView, so the
				// return skips the second finish below.
				if (finishEngItemView(actObj))
					return;
			}
			actObj.finish();
		} else {
			// On the main screen nothing is finished; only an open sub-menu popup is closed.
			if (popupWindow != null)
				popupWindow.dismiss();
		}
	}

	public static void showSubMenuPopup(Activity actObj) {
		PopupWindow popup = new PopupWindow(actObj);
		LayoutInflater inflater = (LayoutInflater)actObj.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View popupView = inflater.inflate(R.layout.popup, null);

		DisplayMetrics dm = new DisplayMetrics();
		actObj.getWindowManager().getDefaultDisplay().getMetrics(dm);

		popup.setFocusable(true);
		// Half the screen width, height fitting the menu items.
		popup.setWidth(dm.widthPixels / 2);
		popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		popup.setContentView(popupView);

		// The current layout must contain btnSubMenu, which serves as the anchor.
		ImageButton btnSubMenu = (ImageButton)actObj.findViewById(R.id.btnSubMenu);

		popupWindow = popup;
		// The negative x offset cancels the button's left position, so the popup lines up with the
		// left edge of the button's parent; it is stored first so finishOrReturnToMain can dismiss
		// it.
		popupWindow.showAsDropDown(btnSubMenu, -btnSubMenu.getLeft(), 0);
	}

	/**
	 * Only ASCII 0 to 9 count; an empty string gives true because no character fails.
	 */
	public static boolean isAllDigits(String strIn) {
		char one;
		for (int i=0; i<strIn.length(); i++) {
			one = strIn.charAt(i);
			if (one < '0')
				return false;
			else if ('9' < one)
				return false;
		}
		return true;
	}

	public static String getParentDirPath(Activity actObj) {
		// The directory from getDir is cut at its last slash, so a path /a/b/c gives /a/b; a path
		// with no slash gives "".
		String path = actObj.getDir("", Activity.MODE_PRIVATE).getPath();
		final int last = path.lastIndexOf("/");
		if (path.equalsIgnoreCase("") == false && last > -1) {
			path = path.substring(0, last);
		}
		else {
			path = "";
		}
		return path;
	}

	public static String getPhoneNumber(Context context) {
		try {
			// A null number or one shorter than three characters makes substring throw, and the
			// catch below turns that into "".
			TelephonyManager tpManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String phoneNum = tpManager.getLine1Number();
			// convert the +82 country prefix to the local form with a leading 0
			if (phoneNum.substring(0, 3).equals("+82")) {
				return "0"+phoneNum.substring(3);
			}
			else {
				return phoneNum;
			}
		}
		catch (SecurityException se) {
			logMessage("getPhoneNum SecurityException : "+se.getMessage());
			return "";
		}
		catch (Exception e) {
			logMessage("getPhoneNum exception : "+e.getMessage());
			return "";
		}
	}

	public static String getOsVersion(Context context) {
		return Build.VERSION.RELEASE;
	}

	/**
	 * Builds tab-separated key and value lines with no newline after the last; a null value
	 * appears as "null", and any exception, including a missing permission, gives "".
	 */
	public static String getDeviceInfo(Context context) {
		try {
			TelephonyManager telephonyInfo = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			String imsi = telephonyInfo.getSubscriberId();
			String imei = telephonyInfo.getDeviceId();
			String phoneNum = telephonyInfo.getLine1Number();
			String phoneOper = telephonyInfo.getNetworkOperator();
			String phoneCountry = telephonyInfo.getNetworkCountryIso();
			String[] version = getAppVersionInfo(context);
			String strResult = "MODEL\t"+Build.MODEL+"\n";
			strResult += "VERSION\t"+Build.VERSION.RELEASE+"\n";
			strResult += "SUBID\t"+imsi+"\n";
			strResult += "PHONEID\t"+imei+"\n";
			strResult += "PHONENUM\t"+phoneNum+"\n";
			strResult += "PHONEOPR\t"+phoneOper+"\n";
			strResult += "COUNTRY\t"+phoneCountry+"\n";
			strResult += "APPVERCODE\t"+version[0]+"\n";
			strResult += "APPVERNAME\t"+version[1];
			return strResult;
		}
		catch (SecurityException se) {
			logMessage("getPhoneInfo SE : "+se.getMessage());
			return "";
		}
		catch (Exception e) {
			logMessage("getPhoneInfo : "+e.getMessage());
			return "";
		}
	}

	public static String[] getAppVersionInfo(Context context) {
		// Stays {"", ""} when the package lookup fails; index 0 is the version code as text and
		// index 1 the version name.
		String[] values = {"", ""};
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			values[0] = String.valueOf(pi.versionCode);
			values[1] = pi.versionName;
		}
		catch (Exception e) {
			logMessage("getVersion Exception : "+e.getMessage());
		}
		return values;
	}

	/**
	 * Uses the major number before the first dot, or the whole release when it has no dot: "4.4.2"
	 * and "10" give true and "2.3.6" gives false. A part that is not an integer gives false.
	 */
	public static boolean isOsMajorAboveTwo(Context context) {
		String strVersionFull = getOsVersion(context);
		int dot = strVersionFull.indexOf('.');
		// A release with no dot is parsed whole.
		if (dot == -1) dot = strVersionFull.length();
		boolean ret = false;
		// An empty release or one starting with a dot leaves dot at 0, so parsing is skipped and
		// the result stays false.
		if (dot > 0) {
			String version = strVersionFull.substring(0, dot);
			try {
				if (Integer.valueOf(version) > 2) {
					ret = true;
				}
			}
			catch (Exception e) {
				logMessage("Version Parsing ERROR : "+e.getMessage());
				return ret;
			}
		}
		logMessage("Version Setting : "+(ret ? "4.x" : "2.x"));
		return ret;
	}

	public static boolean containsHangul(String strIn) {
		char one;
		for (int i=0; i<strIn.length(); i++) {
			one = strIn.charAt(i);
			// U+AC00 to U+D7A3 is the Unicode block of precomposed Hangul syllables, so lone jamo
			// letters do not count.
			if (one >= 0xAC00 && one <= 0xD7A3) {
				return true;
			}
		}
		return false;
	}

	public static boolean containsLatinLetter(String strIn) {
		char one;
		for (int i=0; i<strIn.length(); i++) {
			one = strIn.charAt(i);
			// Only ASCII letters count; accented Latin letters do not.
			if ((one >= 'a' && one <= 'z') || (one >= 'A' && one <= 'Z')) {
				return true;
			}
		}
		return false;
	}

	public static void logMessage(String strLog) {
	}

	public static void logError(String strLog, Throwable e) {
	}

	/**
	 * Closes each stream that was opened, for failure paths: a null is passed over and a failed
	 * close is ignored, so the others are still closed.
	 */
	public static void closeQuietly(Closeable... streams) {
		for (Closeable one : streams) {
			try {
				if (one != null) one.close();
			}
			catch (Exception e) {
			}
		}
	}

	/**
	 * Same post as postForm with response lines joined by newlines.
	 */
	public static String postFormLines(String strURL, String strPostData) throws Exception {
		return postForm(strURL, strPostData, "\n");
	}

	public static String escapeSqlQuote(String strValue) {
		// Doubles each single quote for use inside a single-quoted SQL literal: O'Neil becomes
		// O''Neil.
		return strValue.replace("'", "''");
	}

	/**
	 * Prepares text for a single-quoted JavaScript literal by escaping backslashes and quotes and
	 * turning CR/LF into \r and \n escapes.
	 */
	public static String escapeJsString(String strValue) {
		// Backslashes are escaped first, so the backslashes added by the later replacements are
		// not doubled again.
		String strResult = strValue.replace("\\", "\\\\");
		strResult = strResult.replace("'", "\\'");
		strResult = strResult.replace("\n", "\\n");
		strResult = strResult.replace("\r", "\\r");
		return strResult;
	}

	/**
	 * Splits on a literal divider, not a regex, and keeps empty pieces: "a,,b" on "," gives ["a",
	 * "", "b"], and text without the divider gives a one-element array.
	 */
	public static String[] splitString(String strIn, String strDiv) {
		String[] strResult;
		int start = 0, current;
		ArrayList<String> strList = new ArrayList<String>();
		int divLength = strDiv.length();

		while (true) {
			current = strIn.indexOf(strDiv, start);
			if (current == -1) {
				break;
			}
			else {
				strList.add(strIn.substring(start, current));
				start = current+divLength;
			}
		}
		// The text after the last divider is always added, so a trailing divider yields a final
		// empty string.
		strList.add(strIn.substring(start));
		strResult = new String[strList.size()];
		for (int pp=0; pp<strList.size(); pp++) {
			strResult[pp] = strList.get(pp);
		}
		return strResult;
	}

	public static Bitmap loadAssetBitmap(Activity actObj, String strFileName) {
		try {
			// Returns null when the asset cannot be opened or read.
			InputStream is = actObj.getAssets().open(strFileName);
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			return bitmap;
		}
		catch (Exception e) {
			return null;
		}
	}

    public static void createTables(SQLiteDatabase dbHandle) {
    	try {
    		// IF NOT EXISTS lets this run on every start without touching existing tables or rows.
    		String strSql = "CREATE TABLE IF NOT EXISTS config";
        	strSql += "(name VARCHAR(20) NOT NULL,";
        	strSql += "value VARCHAR(255) NOT NULL,";
        	strSql += "PRIMARY KEY(name));";
        	dbHandle.execSQL(strSql);

        	// 단어 검색 히스토리
        	strSql = "CREATE TABLE IF NOT EXISTS [corpus_search] ( ";
        	strSql += "[idx] integer NOT NULL DEFAULT (0) PRIMARY KEY AUTOINCREMENT , ";
        	strSql += "[part] integer NOT NULL DEFAULT (0),";
        	strSql += "[text1] text DEFAULT (''), ";
        	strSql += "[text2] text DEFAULT (''), ";
        	strSql += "[checked] boolean NOT NULL DEFAULT (0), ";
        	strSql += "[count] integer NOT NULL DEFAULT (0), ";
        	strSql += "[lastdate] date, ";
        	strSql += "[opt] text DEFAULT ('') );";
        	dbHandle.execSQL(strSql);

        	// Indexes corpus_search by part for lookups on that column.
        	strSql = "CREATE INDEX IF NOT EXISTS [corpus_search_pk] ON [corpus_search] ([part]);";
        	dbHandle.execSQL(strSql);

    	} catch (SQLiteException se) {
    		logMessage("DB::createTables ; "+se.getMessage());
    	}


    }

}
