/*
 * Tests the screens that show study items one at a time in a web page fetched from the local
 * ContentServer, together with their prev and next buttons, back navigation and repeat modes. Each
 * test walks lists into a page and steps through items, including across unit and category
 * boundaries. Request bodies are checked through server.lastBody, and the end items must disable
 * the button that would go past them. The static helpers here are also used by StudyListsTest.
 */
package com.elvarex.corpusenglish;

import static com.elvarex.corpusenglish.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import contentserver.ContentServer;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class StudyScreensTest {
	ContentServer server;

	@Before
	public void start() throws Exception {
		server = startServer();
		installData();
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Every screen here, and in StudyListsTest, keeps its rows in listItem.
	 */
	static ListView list(Activity a) {
		return rows(a, R.id.listItem);
	}

	static void clickRow(Activity a, int position) {
		TestSupport.clickRow(list(a), position);
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static boolean enabled(Activity a, int id) {
		return a.findViewById(id).isEnabled();
	}

	static int visibility(Activity a, int id) {
		return a.findViewById(id).getVisibility();
	}

	/** Once the broadcasts have run, the video player's page turns to the embedded video of the code. */
	static void plays(Activity a, String code) {
		WebView web = a.findViewById(R.id.webItem);
		// The last loaded URL must equal the embed prefix followed by exactly this code.
		idleUntil(() -> ("http://www.youtube.com/embed/" + code).equals(shadowOf(web).getLastLoadedUrl()));
	}

	/** The web player ends its track with the given repeat mode (1: within the unit, 2: through all). */
	static void playToTheEnd(Activity a, int repeatMode) throws Exception {
		click(a, R.id.btnAutoNext);
		// The index chosen in the repeat dialog is the mode: 1 repeats within the list or unit, 2
		// runs through all.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(repeatMode);
		click(a, R.id.btnPlay);
		mediaPage(a, "OnComplete"); // the looped load ends and reloads once
		mediaPage(a, "OnComplete");
	}

	@Test
	public void survivalWalksUnitsAndCategoriesAndBackStepsOut() {
		ItemSurvival s = open(ItemSurvival.class, intent(ItemSurvival.class));
		assertEquals(6, list(s).getCount());
		// Passing row 1's view as the view to reuse checks that getView resets both text and
		// background for row 5 rather than keeping row 1's.
		View recycled = list(s).getAdapter().getView(5, list(s).getAdapter().getView(1, null, list(s)), list(s));
		assertEquals("응급 상황", ((TextView) recycled).getText().toString());
		assertEquals(Color.WHITE, ((ColorDrawable) recycled.getBackground()).getColor());
		// Category 0 shows its name in the title and two units; unit 1 is then requested with
		// param1 0/51.
		clickRow(s, 0);
		assertEquals("▶인사", ((TextView) s.findViewById(R.id.txtTitle)).getText().toString());
		assertEquals(2, list(s).getCount());
		clickRow(s, 1);
		waitForPage(s, "안부 묻기 1");
		assertEquals("key=survival2&param1=0/51", server.lastBody.get("/mobile/corpusj/get.php"));
		assertEquals(View.VISIBLE, visibility(s, R.id.layoutMedia));
		// Next from a unit's last item goes on to the next unit's first, and prev comes back to
		// the last item.
		turn(s, R.id.btnNext, "안부 묻기 2");
		turn(s, R.id.btnNext, "탑승 수속 1");
		turn(s, R.id.btnPrev, "안부 묻기 2");

		// Each back press steps out one level: from the page to the units, then to the categories,
		// then finishing.
		s.onBackPressed();
		assertEquals(View.VISIBLE, visibility(s, R.id.list_frame));
		assertEquals(2, list(s).getCount());
		s.onBackPressed();
		assertEquals(6, list(s).getCount());
		s.onBackPressed();
		assertTrue(s.isFinishing());
	}

	@Test
	public void survivalPlayerOnlyWhereThereIsSoundAndEndsAreDisabled() {
		ItemSurvival s = open(ItemSurvival.class, intent(ItemSurvival.class));
		clickRow(s, 2);
		clickRow(s, 0);
		waitForPage(s, "체크인 1");
		// The layout is made invisible, not gone, where the unit has no sound.
		assertEquals(View.INVISIBLE, visibility(s, R.id.layoutMedia));
		s.onBackPressed();
		s.onBackPressed();
		clickRow(s, 0);
		clickRow(s, 0);
		waitForPage(s, "처음 만났을 때 1");
		// The very first item disables prev. The last category's last unit disables next but keeps
		// prev.
		assertFalse(enabled(s, R.id.btnPrev));
		s.onBackPressed();
		s.onBackPressed();
		clickRow(s, 5);
		clickRow(s, 1);
		waitForPage(s, "경찰서에서 1");
		assertEquals("key=survival2&param1=5/502", server.lastBody.get("/mobile/corpusj/get.php"));
		assertFalse(enabled(s, R.id.btnNext));
		assertTrue(enabled(s, R.id.btnPrev));
	}

	@Test
	public void toeicJuniorListItemsAndAutoNext() throws Exception {
		ItemToeicJr t = open(ItemToeicJr.class, intent(ItemToeicJr.class));
		assertEquals(3, list(t).getCount());
		clickRow(t, 0);
		waitForPage(t, "Part 1. Pictures");
		assertFalse(enabled(t, R.id.btnPrev));
		turn(t, R.id.btnNext, "Part 2. Questions");
		turn(t, R.id.btnNext, "Part 3. Short talks");
		assertFalse(enabled(t, R.id.btnNext));

		// Mode 2 at the last item loads nothing more, so the page is unchanged after a second;
		// mode 1 wraps around to the first item.
		playToTheEnd(t, 2); // through all: nothing past the last item
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(page(t).contains("Part 3. Short talks"));
		playToTheEnd(t, 1); // within the list: back to the first item
		waitForPage(t, "Part 1. Pictures");

		// From the page, back returns to the list, and a second back finishes.
		t.onBackPressed();
		assertEquals(View.VISIBLE, visibility(t, R.id.list_frame));
		t.onBackPressed();
		assertTrue(t.isFinishing());
	}

	@Test
	public void gatewayCategoriesUnitsAndItemsAcrossBoundaries() {
		ItemGateway g = open(ItemGateway.class, intent(ItemGateway.class));
		assertEquals("Gateway English", ((TextView) g.findViewById(R.id.toptitle)).getText().toString());
		assertEquals(5, list(g).getCount());
		// The categories list holds plain strings, so getItemAtPosition returns the title text
		// itself.
		assertEquals("시험 영어", list(g).getItemAtPosition(4));
		clickRow(g, 0);
		assertEquals(2, list(g).getCount());
		clickRow(g, 1);
		waitForPage(g, "헤어질 때 1");
		// The request names the category and unit in param1 and the item number in param2.
		assertEquals("key=109&param1=1_2&param2=1", server.lastBody.get("/mobile/items/get.php"));
		turn(g, R.id.btnNext, "헤어질 때 2");
		turn(g, R.id.btnNext, "집에서 1");
		turn(g, R.id.btnPrev, "헤어질 때 2");
		turn(g, R.id.btnPrev, "헤어질 때 1");
		turn(g, R.id.btnPrev, "만났을 때 2");
		turn(g, R.id.btnPrev, "만났을 때 1");
		assertFalse(enabled(g, R.id.btnPrev));

		g.onBackPressed();
		assertEquals(2, list(g).getCount());
		g.onBackPressed();
		assertEquals(5, list(g).getCount());
		g.onBackPressed();
		assertTrue(g.isFinishing());
	}

	@Test
	public void momsEnglishOpensItsUnitsAtOnce() {
		// The cate 6 extra opens straight into its unit list under another title. Prev stays
		// enabled on unit 2's first item because it can cross back into unit 1.
		ItemGateway g = open(ItemGateway.class, intent(ItemGateway.class).putExtra("cate", 6));
		assertEquals("Mom's English", ((TextView) g.findViewById(R.id.toptitle)).getText().toString());
		assertEquals("Unit 01. 100", list(g).getItemAtPosition(0));
		clickRow(g, 1);
		waitForPage(g, "잠자리 1");
		assertTrue(enabled(g, R.id.btnPrev));
		turn(g, R.id.btnNext, "잠자리 2");
		turn(g, R.id.btnNext, "잠자리 3");
		assertFalse(enabled(g, R.id.btnNext));
		g.onBackPressed();
		g.onBackPressed();
		assertTrue(g.isFinishing());
	}

	@Test
	public void study109SpinnersItemsAndTheCategoryExtra() throws Exception {
		// Started by class name without extras, the screen opens straight at the first item, with
		// no list.
		Intent byName = new Intent().setClassName("com.elvarex.corpusenglish", "com.elvarex.corpusenglish.Item109");
		Item109 s = open(Item109.class, byName);
		waitForPage(s, "만났을 때 1");
		assertFalse(enabled(s, R.id.btnPrev));
		turn(s, R.id.btnNext, "만났을 때 2");
		turn(s, R.id.btnNext, "헤어질 때 1");
		// Crossing into the next unit also moves the unit spinner, to index 1 here.
		assertEquals(1, ((Spinner) s.findViewById(R.id.spinUnit)).getSelectedItemPosition());
		turn(s, R.id.btnPrev, "만났을 때 2");
		turn(s, R.id.btnNext, "헤어질 때 1");
		turn(s, R.id.btnNext, "헤어질 때 2");
		turn(s, R.id.btnNext, "집에서 1");
		turn(s, R.id.btnPrev, "헤어질 때 2"); // back across the category: its last unit's last item

		Item109 moms = open(Item109.class, new Intent(byName).putExtra("cate", 6));
		waitForPage(moms, "아침 준비 1");
		// With cate 6, the category spinner is gone, and stepping stays within that category.
		assertEquals(View.GONE, visibility(moms, R.id.spinCate));
		turn(moms, R.id.btnNext, "아침 준비 2");
		turn(moms, R.id.btnNext, "잠자리 1");
		turn(moms, R.id.btnNext, "잠자리 2");
		turn(moms, R.id.btnNext, "잠자리 3");
		playToTheEnd(moms, 2); // through all: back to the first item of this category
		waitForPage(moms, "아침 준비 1");
	}

	@Test
	public void videosListStepsAndThePlayerCrossesStepsBothWays() {
		ItemVideo v = open(ItemVideo.class, intent(ItemVideo.class));
		assertEquals(2, list(v).getCount());
		((Spinner) v.findViewById(R.id.spinCate)).setSelection(1);
		idleUntil(() -> list(v).getCount() == 3);
		assertEquals("At the cafe", ((TextView) list(v).getChildAt(0)).getText().toString());
		assertEquals(" - Ordering coffee", ((TextView) list(v).getChildAt(1)).getText().toString());
		clickRow(v, 0);
		assertNull(nextStarted(v));
		clickRow(v, 2);
		Intent play = nextStarted(v);
		assertEquals(ItemYoutube.class.getName(), className(play));
		assertEquals(2, play.getIntExtra("cate", 0));
		assertEquals(1, play.getIntExtra("step", 0));

		ItemYoutube y = open(ItemYoutube.class, play);
		plays(y, "pAyB1llv213");
		click(y, R.id.btnNext); // past the list's end: the next step
		plays(y, "sMa11Tlkv21");
		// Stepping past the end in the player also moves the step spinner of the list screen that
		// started it.
		assertEquals(1, ((Spinner) v.findViewById(R.id.spinStep)).getSelectedItemPosition());
		click(y, R.id.btnPrev); // back into step 1 at its last item
		plays(y, "pAyB1llv213");
		click(y, R.id.btnPrev);
		plays(y, "0rderCofv12");
		click(y, R.id.btnPrev); // the header row is skipped: category 1's last step
		plays(y, "fAm1lyv1222");

		click(y, R.id.btnText);
		idleUntil(() -> ((TextView) y.findViewById(R.id.txt01)).getText().toString().startsWith("Family: lesson text"));
		// The text request names category 1 step 2 in param1 and the item position in param2.
		assertEquals("key=videolessons&param1=1_2&param2=2", server.lastBody.get("/mobile/app/get.php"));
		assertEquals(View.VISIBLE, visibility(y, R.id.scroll1));
		click(y, R.id.btnNext); // forward into category 2, past its header row
		plays(y, "0rderCofv12");
		click(y, R.id.btnText); // the same position as the loaded text, in another step
		idleUntil(() -> ((TextView) y.findViewById(R.id.txt01)).getText().toString().startsWith("Ordering coffee"));
		// The list button finishes the player only after its page reports a finished load of
		// about:blank and 50 ms have passed.
		click(y, R.id.btnList);
		WebView web = y.findViewById(R.id.webItem);
		shadowOf(web).getWebViewClient().onPageFinished(web, "about:blank");
		ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
		assertTrue(y.isFinishing());

		// A second player is built and then destroyed to check that it stops listening once
		// closed.
		ActivityController<ItemYoutube> again = Robolectric.buildActivity(ItemYoutube.class, play).setup();
		again.pause().stop().destroy();
		WebView closed = again.get().findViewById(R.id.webItem);
		// about:closed is loaded as a marker, so any load that the ringing call triggered would
		// replace it.
		closed.loadUrl("about:closed");
		shadowOf(again.get().getSystemService(TelephonyManager.class)).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals("about:closed", shadowOf(closed).getLastLoadedUrl()); // a closed player no longer hears calls
	}
}
