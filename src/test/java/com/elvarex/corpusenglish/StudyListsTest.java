/*
 * Tests the pattern, listening-and-reading and travel list screens on data set up by installData.
 * Tapping a row must start EngItemView with a ukey, the row's key, its position and the serialized
 * list of the current tab's rows. assertItemView checks that the list entry at that position has
 * the same key. Tabs are switched by clicking their views, and each switch replaces the rows of
 * the shared listItem list.
 */
package com.elvarex.corpusenglish;

import static com.elvarex.corpusenglish.StudyScreensTest.list;
import static com.elvarex.corpusenglish.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StudyListsTest {
	@Before
	public void data() throws Exception {
		installData();
	}

	/**
	 * Returns the intent the row click started, or null when the click only changed the screen.
	 */
	static Intent openRow(Activity a, int position) {
		clickRow(list(a), position);
		return nextStarted(a);
	}

	@SuppressWarnings("unchecked")
	static void assertItemView(Intent i, String ukey, String key, int pos, int listSize) {
		assertEquals(EngItemView.class.getName(), className(i));
		assertEquals(ukey, i.getStringExtra("ukey"));
		assertEquals(key, i.getStringExtra("key"));
		assertEquals(pos, i.getIntExtra("pos", -1));
		List<HashMap<String, String>> list = (List<HashMap<String, String>>) i.getSerializableExtra("list");
		assertEquals(listSize, list.size());
		assertEquals(key, list.get(pos).get("key"));
	}

	@Test
	public void patternTabsListTheirPartAndOpenTheItemView() {
		EngPattern pattern = open(EngPattern.class, intent(EngPattern.class));
		// The first tab lists three rows; row 2 opens p103 with mediaHide false.
		assertEquals(3, list(pattern).getCount());
		Intent item = openRow(pattern, 2);
		assertItemView(item, "pattern", "p103", 2, 3);
		assertFalse(item.getBooleanExtra("mediaHide", false));

		// On tab 4, the row with no English hides text02, and opening it sets mediaHide to true.
		pattern.findViewById(R.id.tab4).performClick();
		assertEquals(2, list(pattern).getCount());
		View noEnglish = list(pattern).getChildAt(1);
		assertEquals(View.GONE, noEnglish.findViewById(R.id.text02).getVisibility());
		item = openRow(pattern, 1);
		assertItemView(item, "pattern", "p402", 1, 2);
		assertTrue(item.getBooleanExtra("mediaHide", false));
	}

	@Test
	public void listeningAndReadingTabsOpenTheItemView() {
		EngLnR lnr = open(EngLnR.class, intent(EngLnR.class));
		assertEquals(3, list(lnr).getCount());
		lnr.findViewById(R.id.tab2).performClick();
		assertEquals(2, list(lnr).getCount());
		Intent item = openRow(lnr, 1);
		assertItemView(item, "lr", "r202", 1, 2);
		// This screen never adds mediaHide, so hasExtra is checked instead of its value.
		assertFalse(item.hasExtra("mediaHide"));
	}

	@Test
	public void travelCategoriesPhrasesSituationsAndLinks() {
		EngTravel travel = open(EngTravel.class, intent(EngTravel.class));
		ListView list = list(travel);
		assertEquals(3, list.getCount());
		assertNotNull(((ImageView) list.getChildAt(0).findViewById(R.id.img01)).getDrawable());

		// Tapping a category starts nothing and shows the title bar with its name. Tapping a
		// phrase then opens it, and back restores the three categories without finishing.
		assertNull(openRow(travel, 1));
		assertEquals(View.VISIBLE, travel.findViewById(R.id.layoutTitle).getVisibility());
		assertEquals("Hotel", ((TextView) travel.findViewById(R.id.layout1).findViewById(R.id.text02)).getText());
		assertItemView(openRow(travel, 1), "travel", "t202", 1, 2);
		travel.onBackPressed();
		assertFalse(travel.isFinishing());
		assertEquals(View.GONE, travel.findViewById(R.id.layoutTitle).getVisibility());
		assertEquals(3, list(travel).getCount());

		travel.findViewById(R.id.tab2).performClick();
		ExpandableListView situations = travel.findViewById(R.id.exlist);
		// The situation tab has 15 groups; group 2 holds two children, and the last group has one.
		assertEquals(15, situations.getExpandableListAdapter().getGroupCount());
		assertEquals(2, situations.getExpandableListAdapter().getChildrenCount(2));
		assertEquals(1, situations.getExpandableListAdapter().getChildrenCount(14)); // the last head too
		situations.expandGroup(2);
		// Flat position 4 is group 2's second child, so the viewer opens s202 at position 1 of a
		// two-row list.
		situations.performItemClick(null, 4, 0); // groups 0 and 1, group 2 at 2, its children at 3 and 4
		assertItemView(nextStarted(travel), "travel", "s202", 1, 2);

		// Tab 3 shows the travel info page; btnMenu2 hides it, and its row 1 starts an intent
		// whose data is the row's link.
		travel.findViewById(R.id.tab3).performClick();
		WebView info = travel.findViewById(R.id.webItem);
		assertEquals(View.VISIBLE, info.getVisibility());
		assertEquals("file:///android_asset/html/travel_info.html", shadowOf(info).getLastLoadedUrl());
		travel.findViewById(R.id.btnMenu2).performClick();
		assertEquals(View.GONE, info.getVisibility());
		assertEquals("http://travel.example/exchange", openRow(travel, 1).getDataString());
	}
}
