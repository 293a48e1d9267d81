package com.elvarex.corpusenglish;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void everyActivityOpens() throws Exception {
		Class<?>[] all = { Intro.class, Main.class, SearchWord.class, SearchSit.class, EngPattern.class, EngLnR.class,
				EngTravel.class, EngToeic.class, Item109.class, ItemAbout.class, ItemBibleStory.class,
				ItemGateway.class, ItemGlosee.class, ItemIntroduce.class, ItemModify.class, ItemNiv.class, ItemPic.class,
				ItemPraise.class, ItemRecite.class, ItemSurvival.class, ItemToeicJr.class, ItemVideo.class,
				ItemYoutube.class };
		PhoneContacts.install();
		for (Class<?> c : all) {
			System.out.println("open " + c.getSimpleName());
			@SuppressWarnings("unchecked")
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), c).putExtra("kwd", "").putExtra("lang", true);
			Activity a = Robolectric.buildActivity((Class<Activity>) c, intent).setup().get();
			assertNotNull(a);
		}
	}
}
