/*
 * Robolectric tests for the Main screen after start-up. Before each test the content server
 * starts, Main opens, and its licence refusal is dismissed without pressing its button; the
 * pressed button is what blocks the app in MainStartTest, so here the menus still open their
 * screens. The tests cover the three search pages and their swipes, language labels, voice input,
 * tabs, menu and OCW buttons, the popup submenu from several screens, and the blocked state.
 * Started screens are read with nextStarted, one intent per call.
 */
package com.elvarex.corpusenglish;

import static com.elvarex.corpusenglish.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import contentserver.ContentServer;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	ContentServer server;
	Main main;

	@Before
	public void start() throws Exception {
		server = startServer();
		main = open(Main.class, intent(Main.class));
		waitForAlert().dismiss(); // the licence refusal
	}

	@After
	public void stop() {
		server.stop();
	}

	View view(int id) {
		return main.findViewById(id);
	}

	void click(int id) {
		// performClick returns true only when a click listener ran, so this also checks that the
		// view has one.
		assertTrue(view(id).performClick());
	}

	String text(int id) {
		// The cast covers buttons and edit texts alike, since both are TextViews.
		return ((android.widget.TextView) view(id)).getText().toString();
	}

	@Test
	public void swipeAndPageButtonsMoveBetweenPagesKeepingTheText() {
		// the swipes start below the page's fields, on the frame itself
		((EditText) view(R.id.edtExp)).setText("apple");
		// A leftward swipe turns from the expression page to the word page, and the typed text
		// comes along.
		swipe(view(R.id.loSearch), 300, 100, 2000, 2010);
		assertEquals(View.VISIBLE, view(R.id.search_word).getVisibility());
		assertEquals(View.GONE, view(R.id.search_exp).getVisibility());
		assertEquals("apple", text(R.id.edtWord));
		// Rightward swipes go back a page and wrap around: from word to expression, then to
		// situation.
		swipe(view(R.id.loSearch), 100, 300, 2000, 2010);
		swipe(view(R.id.loSearch), 100, 300, 2000, 2010);
		assertEquals(View.VISIBLE, view(R.id.search_sit).getVisibility());
		// A 250 px vertical move is too much for a page swipe, so the page stays.
		swipe(view(R.id.loSearch), 100, 300, 2000, 2250); // too far down: no page change
		assertEquals(View.VISIBLE, view(R.id.search_sit).getVisibility());
		click(R.id.btn_search_page31);
		assertEquals(View.VISIBLE, view(R.id.search_exp).getVisibility());
		assertEquals(View.GONE, view(R.id.search_sit).getVisibility());
	}

	@Test
	public void languageFollowsTheTypedTextAndItsButton() {
		// English-only text gives the English label; any Hangul, or text with no letters such as
		// digits, gives the Korean label, and a click on the button switches it.
		assertEquals("한", text(R.id.btnLang1));
		((EditText) view(R.id.edtExp)).setText("hello");
		assertEquals("영", text(R.id.btnLang3));
		((EditText) view(R.id.edtExp)).setText("hello 안녕");
		assertEquals("한", text(R.id.btnLang2));
		((EditText) view(R.id.edtExp)).setText("123");
		assertEquals("한", text(R.id.btnLang1));
		click(R.id.btnLang1);
		assertEquals("영", text(R.id.btnLang1));
	}

	@Test
	public void unfocusedSearchAsksForVoiceAndItsResultFillsTheText() {
		// The field has no focus, so search asks for voice input instead of searching.
		click(R.id.btnSearchExp);
		Intent voice = nextStarted(main);
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
		Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("good morning", "good mourning")));
		shadowOf(main).receiveResult(voice, Activity.RESULT_OK, result);
		// The voice results are offered in a list dialog; item 1 picks the second result, which
		// fills both the expression and the situation fields.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("good mourning", text(R.id.edtExp));
		assertEquals("good mourning", text(R.id.edtSit));
	}

	@Test
	public void searchOpensTheScreenOfItsPage() {
		EditText exp = (EditText) view(R.id.edtExp);
		exp.requestFocus();
		exp.setText("apple");
		// A focused field with text starts SearchWord with kwd, lang false and no mode, and then
		// clears the field.
		click(R.id.btnSearchExp);
		Intent search = nextStarted(main);
		assertEquals(SearchWord.class.getName(), className(search));
		assertEquals("apple", search.getStringExtra("kwd"));
		assertFalse(search.getBooleanExtra("lang", true));
		assertFalse(search.hasExtra("mode"));
		assertEquals("", exp.getText().toString());

		click(R.id.btn_search_page12);
		EditText word = (EditText) view(R.id.edtWord);
		word.requestFocus();
		word.setText("사과");
		click(R.id.btnSearchWord);
		search = nextStarted(main);
		// From the word page the search passes mode 1 as a short and lang true.
		assertEquals(1, search.getShortExtra("mode", (short) 0));
		assertTrue(search.getBooleanExtra("lang", false));

		click(R.id.btn_search_page23);
		view(R.id.edtSit).requestFocus();
		// The situation page starts SearchSit even when its field is empty.
		click(R.id.btnSearchSit);
		assertEquals(SearchSit.class.getName(), className(nextStarted(main)));
	}

	@Test
	public void tabsSwitchBetweenSearchWithMenuAndOcw() {
		// tab2 shows the OCW layout and hides both the menu and the search frame; tab1 restores
		// the menu.
		click(R.id.tab2);
		assertEquals(View.VISIBLE, view(R.id.loOcw).getVisibility());
		assertEquals(View.GONE, view(R.id.menu_frame).getVisibility());
		assertEquals(View.GONE, view(R.id.loSearch).getVisibility());
		click(R.id.tab1);
		assertEquals(View.GONE, view(R.id.loOcw).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.menu_frame).getVisibility());
	}

	/** Scrolled to, the view is drawn whole: no parent clips it. */
	void assertReachable(int id) {
		ShadowLooper.idleMainLooper();
		View v = view(id);
		// With immediate set to true, every scrolling parent scrolls at once to bring the
		// rectangle into view.
		v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
		ShadowLooper.idleMainLooper();
		Rect shown = new Rect();
		assertTrue(v.getGlobalVisibleRect(shown));
		// The visible height matches the full height only if no parent clips the view.
		assertEquals(v.getHeight(), shown.height());
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp-xhdpi")
	public void lastMenuAndOcwButtonsScrollIntoViewOnASmallScreen() {
		assertReachable(R.id.btnMenuMain08);
		assertReachable(R.id.hidden3);
		click(R.id.tab2);
		assertReachable(R.id.ocw16);
	}

	@Test
	public void menuButtonsOpenTheirScreens() {
		int[] ids = { R.id.btnMenuMain01, R.id.btnMenuMain02, R.id.btnMenuMain03, R.id.btnMenuMain04,
				R.id.btnMenuMain05, R.id.btnMenuMain06, R.id.btnMenuMain07, R.id.btnMenuMain08, R.id.btnRecomm };
		Class<?>[] screens = { EngPattern.class, ItemSurvival.class, EngLnR.class, ItemToeicJr.class,
				ItemGateway.class, EngTravel.class, ItemGateway.class, ItemGlosee.class, ItemModify.class };
		// ids and screens are paired by index; only btnMenuMain07 passes cate 6, and the others
		// read as 0 because they pass no cate.
		for (int i = 0; i < ids.length; i++) {
			click(ids[i]);
			Intent started = nextStarted(main);
			assertEquals(screens[i].getName(), className(started));
			assertEquals(ids[i] == R.id.btnMenuMain07 ? 6 : 0, started.getIntExtra("cate", 0));
		}
	}

	@Test
	public void ocwBannerAndBibleMenuOpenTheirTargets() {
		click(R.id.ocw01);
		// OCW and banner buttons start view intents whose data is the target URL.
		assertEquals("https://www.youtube.com/user/MIT", nextStarted(main).getDataString());
		click(R.id.ocw15);
		assertEquals("https://www.youtube.com/user/khanacademy", nextStarted(main).getDataString());
		click(R.id.banner1);
		assertEquals("http://banner-sponsor.example", nextStarted(main).getDataString());

		click(R.id.ocw16);
		AlertDialog bible = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, bible.getListView().getCount());
		shadowOf(bible).clickOnItem(1);
		assertEquals(ItemPraise.class.getName(), className(nextStarted(main)));

		// With isLoaded set, the bible list gains one entry (3 to 4), and item 1 opens ItemNiv
		// instead of ItemPraise.
		AppUtil.isLoaded = true;
		click(R.id.ocw16);
		bible = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(4, bible.getListView().getCount());
		shadowOf(bible).clickOnItem(1);
		assertEquals(ItemNiv.class.getName(), className(nextStarted(main)));
	}

	@Test
	public void hiddenTapsOpenVideosOrLoadTheExtras() {
		// hidden1, hidden3, hidden2 in that order opens ItemVideo; a lone hidden2 starts nothing;
		// hidden1, hidden3, hidden3 sets isLoaded.
		click(R.id.hidden1);
		click(R.id.hidden3);
		click(R.id.hidden2);
		assertEquals(ItemVideo.class.getName(), className(nextStarted(main)));
		click(R.id.hidden2);
		assertNull(nextStarted(main));
		click(R.id.hidden1);
		click(R.id.hidden3);
		click(R.id.hidden3);
		assertTrue(AppUtil.isLoaded);
	}

	PopupWindow popup(Activity a) {
		assertTrue(a.findViewById(R.id.btnSubMenu).performClick());
		// The application shadow records the latest popup window shown by any activity.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		return popup;
	}

	@Test
	public void subMenuPopupSearchAndCloseWorkFromEveryScreen() {
		// From Main, popup02 opens EngPattern and leaves Main open; from EngPattern, popup08 opens
		// ItemGateway with cate 6 and finishes the screen.
		popup(main).getContentView().findViewById(R.id.popup02).performClick();
		assertEquals(EngPattern.class.getName(), className(nextStarted(main)));
		assertFalse(main.isFinishing());

		EngPattern pattern = open(EngPattern.class, intent(EngPattern.class));
		popup(pattern).getContentView().findViewById(R.id.popup08).performClick();
		Intent moms = nextStarted(pattern);
		assertEquals(ItemGateway.class.getName(), className(moms));
		assertEquals(6, moms.getIntExtra("cate", 0));
		assertTrue(pattern.isFinishing());

		EngLnR lnr = open(EngLnR.class, intent(EngLnR.class));
		popup(lnr).getContentView().findViewById(R.id.popup01).performClick();
		Intent home = nextStarted(lnr);
		assertEquals(Main.class.getName(), className(home));
		// popup01 goes home to Main with FLAG_ACTIVITY_CLEAR_TOP.
		assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

		// btnGoSearch opens SearchWord with an empty kwd and stores the calling screen in
		// AppUtil.searchActivity.
		lnr.findViewById(R.id.btnGoSearch).performClick();
		Intent search = nextStarted(lnr);
		assertEquals(SearchWord.class.getName(), className(search));
		assertEquals("", search.getStringExtra("kwd"));
		assertSame(lnr, AppUtil.searchActivity);
		lnr.findViewById(R.id.btnX).performClick();
		assertTrue(lnr.isFinishing());
	}

	@Test
	public void blockedAppIgnoresEveryMenu() {
		// The buttons still have listeners, so click() passes, but while blocked no screen starts,
		// no popup shows and tab2 leaves OCW hidden.
		AppUtil.isBlocked = true;
		click(R.id.btnMenuMain01);
		click(R.id.btnSubMenu);
		click(R.id.tab2);
		assertNull(nextStarted(main));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		assertEquals(View.GONE, view(R.id.loOcw).getVisibility());
	}
}
