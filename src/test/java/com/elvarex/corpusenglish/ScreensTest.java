/*
 * Smoke-tests the app's activities by opening each one with the same extras and checking that its
 * window has a content view. It also checks the page that each of two info screens loads into its
 * web view.
 */
package com.elvarex.corpusenglish;

import static com.elvarex.corpusenglish.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	@SuppressWarnings("unchecked")
	public void everyActivityOpensWithItsLayout() {
		Class<?>[] all = { Intro.class, Main.class, SearchWord.class, SearchSit.class, EngPattern.class, EngLnR.class,
				EngTravel.class, EngToeic.class, Item109.class, ItemAbout.class, ItemBibleStory.class,
				ItemGateway.class, ItemGlosee.class, ItemIntroduce.class, ItemModify.class, ItemNiv.class, ItemPic.class,
				ItemPraise.class, ItemRecite.class, ItemSurvival.class, ItemToeicJr.class, ItemVideo.class,
				ItemYoutube.class };
		// Registers an empty contacts table, so the screen that reads contacts gets an empty
		// cursor rather than no provider.
		PhoneContacts.install();
		for (Class<?> c : all) {
			// Every class gets the kwd and lang extras, whether or not it reads them; the
			// unchecked cast is what the suppression covers.
			Activity a = open((Class<Activity>) c, intent(c).putExtra("kwd", "").putExtra("lang", true));
			assertNotNull(c.getName(), a.getWindow().getDecorView().findViewById(android.R.id.content));
		}
	}

	@Test
	public void infoScreensShowTheirPages() {
		// Only the last loaded URL is compared, so any earlier loads by the screen are not
		// checked.
		WebView about = open(ItemAbout.class, intent(ItemAbout.class)).findViewById(R.id.webItem);
		assertEquals("http://homepage.example/app/pay1.html", shadowOf(about).getLastLoadedUrl());
		WebView intro = open(ItemIntroduce.class, intent(ItemIntroduce.class)).findViewById(R.id.webItem);
		assertEquals("file:///android_asset/html/introduce.html", shadowOf(intro).getLastLoadedUrl());
	}
}
