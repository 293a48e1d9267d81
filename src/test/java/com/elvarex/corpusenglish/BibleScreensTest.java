/*
 * Drives the Bible story, NIV, recitation and praise screens against the content server started
 * before each test. The checks cover what each screen lists or loads, which form body it posts,
 * and which media source it plays. Before each test the media player shadow reports a 1000 ms
 * track and keeps the player it creates. A test can then compare that player's data source with
 * the encrypted URL that request() builds. Some tests stop the server partway through so the
 * screens show their failure messages. The server is stopped after every test.
 */
package com.elvarex.corpusenglish;

import static com.elvarex.corpusenglish.StudyScreensTest.*;
import static com.elvarex.corpusenglish.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import contentserver.ContentServer;

import java.io.File;
import java.net.URLEncoder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class BibleScreensTest {
	ContentServer server;
	ShadowMediaPlayer media;

	@Before
	public void start() throws Exception {
		server = startServer();
		installData();
		// Every source reports a 1000 ms duration and no preparation delay, so playback starts
		// without a real file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Holds the shadow of the most recently created MediaPlayer for the play assertions.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> media = shadow);
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Builds the exact URL a screen should play. The plain request is encrypted, then URL-encoded
	 * because Base64 can contain +, / and =. The equality checks depend on AesCrypto using a fixed
	 * key and IV, which makes the same plain text always encrypt to the same output.
	 */
	static DataSource request(String plain) throws Exception {
		return DataSource.toDataSource("http://media.example/mobile/corpusj/get.php?get=1&src="
				+ URLEncoder.encode(AesCrypto.encrypt(plain), "UTF-8"));
	}

	@Test
	public void bibleStoryPagesFromTheAssetAndTheServerAcrossChapters() {
		ItemBibleStory b = open(ItemBibleStory.class, intent(ItemBibleStory.class));
		WebView web = b.findViewById(R.id.webItem);
		// The first story page comes from the app's assets, so Prev starts disabled.
		assertEquals("file:///android_asset/html/biblestory_001.html", shadowOf(web).getLastLoadedUrl());
		assertFalse(enabled(b, R.id.btnPrev));
		turn(b, R.id.btnNext, "Sky and Land");
		// Page 2 is posted to the app endpoint as a plain, unencrypted form body.
		assertEquals("key=biblestorytxt&param1=1&param2=2", server.lastBody.get("/mobile/app/get.php"));
		turn(b, R.id.btnNext, "People");
		turn(b, R.id.btnNext, "The Ark");
		// By the third page the category spinner has moved to its second entry, and Prev then
		// returns to the earlier page.
		assertEquals(1, ((Spinner) b.findViewById(R.id.spinCate)).getSelectedItemPosition());
		turn(b, R.id.btnPrev, "People");

		// With the server gone, the next page shows the alert saying the internet connection
		// failed.
		server.stop();
		click(b, R.id.btnNext);
		assertEquals("인터넷 연결에 실패했습니다.", message(waitForAlert()));
	}

	@Test
	public void nivChaptersAcrossBooksAndTestamentsSearchAndSpeech() {
		ItemNiv n = open(ItemNiv.class, intent(ItemNiv.class));
		idleUntil(() -> rows(n, R.id.listResult).getCount() == 6);
		assertNull(server.lastBody.get("/mobile/app/get.php")); // 1-1 ships with the app
		assertFalse(enabled(n, R.id.btnPrev));
		// Row 2 is spoken through TextToSpeech. The check after the row 1 tap shows that the
		// spoken text stays the same.
		clickRow(rows(n, R.id.listResult), 2);
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("The earth was empty and dark, and the Spirit of God moved over the waters.", tts.getLastSpokenText());
		clickRow(rows(n, R.id.listResult), 1); // odd rows are not spoken
		assertEquals("The earth was empty and dark, and the Spirit of God moved over the waters.", tts.getLastSpokenText());

		click(n, R.id.btnNext);
		idleUntil(() -> rows(n, R.id.listResult).getCount() == 4);
		// Chapter 2 is fetched with an empty kwd, page 2 and no 1.
		assertEquals("key=nivfind&kwd=&page=2&no=1", server.lastBody.get("/mobile/app/get.php"));
		((Spinner) n.findViewById(R.id.spinCate)).setSelection(38); // Malachi
		idleUntil(() -> "검색 결과가 없습니다.".equals(ShadowToast.getTextOfLatestToast())); // no chapter 1 here
		// Malachi then lists four chapters, and picking the fourth loads text containing
		// "righteousness".
		assertEquals(4, ((Spinner) n.findViewById(R.id.spinPage)).getCount());
		((Spinner) n.findViewById(R.id.spinPage)).setSelection(3);
		idleUntil(() -> rows(n, R.id.listResult).getItemAtPosition(0).toString().contains("righteousness"));
		click(n, R.id.btnNext); // into the New Testament
		idleUntil(() -> rows(n, R.id.listResult).getItemAtPosition(0).toString().contains("Jesus"));
		// Crossing into the New Testament moves the type spinner to its second entry, and Prev
		// goes back to the Malachi chapter.
		assertEquals(1, ((Spinner) n.findViewById(R.id.spinType)).getSelectedItemPosition());
		click(n, R.id.btnPrev);
		idleUntil(() -> rows(n, R.id.listResult).getItemAtPosition(0).toString().contains("righteousness"));

		// Find with an empty keyword only shows a toast asking for a search term.
		n.findViewById(R.id.btnFind).performClick();
		assertEquals("검색어를 입력해 주세요.", ShadowToast.getTextOfLatestToast());
		((EditText) n.findViewById(R.id.edtKeyword)).setText("rested");
		n.findViewById(R.id.btnFind).performClick();
		// A keyword search shows one row and a "search complete" toast, and it disables both Next
		// and Play.
		idleUntil(() -> rows(n, R.id.listResult).getCount() == 1);
		assertEquals("검색이 완료되었습니다.", ShadowToast.getTextOfLatestToast());
		assertFalse(enabled(n, R.id.btnNext));
		assertFalse(enabled(n, R.id.btnPlay));
	}

	@Test
	public void reciteListsPagesAndSubPagesAndPlaysATappedRow() throws Exception {
		ItemRecite r = open(ItemRecite.class, intent(ItemRecite.class));
		Spinner pages = r.findViewById(R.id.spinCate);
		// The page spinner has four entries, each a title followed by its page number in brackets.
		assertEquals(4, pages.getCount());
		assertEquals("노아의 방주 - [2]", pages.getItemAtPosition(2).toString());
		assertEquals(2, rows(r, R.id.listItem).getCount());
		assertFalse(enabled(r, R.id.btnPrev));
		// Tapping row 1 plays the encrypted recite2 request with param1=2.
		clickRow(rows(r, R.id.listItem), 1);
		assertEquals(request("key=recite2\nparam1=2"), media.getDataSource());
		click(r, R.id.btnNext);
		click(r, R.id.btnNext);
		idleUntil(() -> rows(r, R.id.listItem).getItemAtPosition(0).toString().contains("rainbow"));
		click(r, R.id.btnNext);
		idleUntil(() -> rows(r, R.id.listItem).getItemAtPosition(0).toString().contains("Gen 12:1"));
		// Three Next presses reach the page starting at Gen 12:1, where Next is disabled.
		assertFalse(enabled(r, R.id.btnNext));
	}

	@Test
	public void praiseListSearchLyricsAndPlay() throws Exception {
		ItemPraise p = open(ItemPraise.class, intent(ItemPraise.class));
		// Here isLoaded is not set, and the score/lyrics toggle stays hidden.
		assertEquals(View.GONE, visibility(p, R.id.btnMode));
		assertEquals(3, rows(p, R.id.listItem).getCount());
		EditText kwd = p.findViewById(R.id.edtKeyword);
		kwd.setText("stars");
		click(p, R.id.btnOK);
		assertEquals(1, rows(p, R.id.listItem).getCount());
		// The keyword matches lyric text or a song number. "12" finds the row labelled 12장.
		kwd.setText("12");
		click(p, R.id.btnOK);
		assertEquals("12장", ((TextView) rows(p, R.id.listItem).getChildAt(0).findViewById(android.R.id.text1)).getText());
		kwd.setText("zebra");
		click(p, R.id.btnOK);
		// An unmatched keyword shows the no-results toast, and Cancel brings back all three songs.
		assertEquals("검색 결과가 없습니다.", ShadowToast.getTextOfLatestToast());
		click(p, R.id.btnCancel);
		assertEquals(3, rows(p, R.id.listItem).getCount());

		// Tapping a song swaps the list for the detail layout with its lyrics.
		clickRow(rows(p, R.id.listItem), 0);
		assertEquals(View.VISIBLE, visibility(p, R.id.layoutItem));
		assertTrue(((TextView) p.findViewById(R.id.txt01)).getText().toString().startsWith("Morning has come"));
		assertFalse(enabled(p, R.id.btnPrev));
		click(p, R.id.btnPlay);
		// Song 1 plays with an empty param2.
		assertEquals(request("key=praise\nparam1=1\nparam2="), media.getDataSource());
		click(p, R.id.btnNext);
		assertTrue(((TextView) p.findViewById(R.id.txt01)).getText().toString().startsWith("Quiet night"));
		assertFalse(enabled(p, R.id.btnPlay)); // no recording for this song
		// Back from the detail view returns to the list.
		p.onBackPressed();
		assertEquals(View.VISIBLE, visibility(p, R.id.layoutList));
	}

	/** The loaded app's praise screen on its first song, whose lyric image is not on disk yet. */
	static ItemPraise firstSongWithoutItsImage() {
		// The screen is opened with isLoaded set, and the cached image file is removed so the
		// first song has to fetch its lyric image.
		AppUtil.isLoaded = true;
		new File("/data/data/com.elvarex.corpusenglish/lyrics/001.jpg").delete();
		ItemPraise p = open(ItemPraise.class, intent(ItemPraise.class));
		clickRow(rows(p, R.id.listItem), 0);
		return p;
	}

	@Test
	public void loadedPraiseDownloadsAndShowsTheLyricImage() {
		ItemPraise p = firstSongWithoutItsImage();
		// The button first reads 악보 (score). After the download, the image is shown, the request
		// names praiseimg 1, the button reads 가사 (lyrics) and the text scroll is hidden. A second
		// press brings the text back.
		assertEquals("악보", ((TextView) p.findViewById(R.id.btnMode)).getText());
		click(p, R.id.btnMode);
		idleUntil(() -> visibility(p, R.id.imgItem) == View.VISIBLE);
		assertEquals("key=praiseimg&param1=1", server.lastBody.get("/mobile/corpusj/get.php"));
		assertNotNull(((MyImageView) p.findViewById(R.id.imgItem)).getDrawable());
		assertEquals("가사", ((TextView) p.findViewById(R.id.btnMode)).getText());
		assertEquals(View.GONE, visibility(p, R.id.scroll1));
		click(p, R.id.btnMode);
		assertEquals(View.VISIBLE, visibility(p, R.id.scroll1));
	}

	@Test
	public void failedLyricDownloadIsToldByToast() {
		ItemPraise p = firstSongWithoutItsImage();
		// With the server stopped, the download fails and a generic "an error occurred" toast
		// appears.
		server.stop();
		click(p, R.id.btnMode);
		idleUntil(() -> "오류가 발생했습니다.".equals(ShadowToast.getTextOfLatestToast()));
	}
}
