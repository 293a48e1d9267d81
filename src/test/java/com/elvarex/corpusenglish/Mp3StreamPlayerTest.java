/*
 * Tests Mp3StreamPlayer by clicking the buttons of the item view layout and firing callbacks on
 * Robolectric's shadow media player. setUp sets up four things: a media-info provider, a create
 * listener that captures the player's shadow into media, a Handler on the main looper that copies
 * every message it gets into posted, and the player itself with its parameter set. Messages sent
 * to that handler arrive only when the main looper runs, so tests idle it before reading posted.
 * assertButtons then checks which of play, pause and stop are enabled after each step.
 */
package com.elvarex.corpusenglish;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Mp3StreamPlayerTest {
	Activity activity;
	ShadowMediaPlayer media;
	Mp3StreamPlayer player;
	ImageButton play, pause, stop;
	Button loop, repeatMode;
	/**
	 * Each entry is a copy made by Message.obtain(msg), because the looper recycles a Message once
	 * handleMessage returns, which could clear what and arg1 on a kept reference.
	 */
	final List<Message> posted = new ArrayList<Message>();

	@Before
	public void setUp() {
		// Every data source gets a duration of 1000 ms and a preparation delay of 0, so preparing
		// finishes without the test advancing time.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// media always holds the shadow of the most recently created MediaPlayer, so tests read it
		// only after play has been clicked.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> media = shadow);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		activity.setContentView(R.layout.eng_item_view);
		play = activity.findViewById(R.id.btnPlay);
		pause = activity.findViewById(R.id.btnPause);
		stop = activity.findViewById(R.id.btnStop);
		loop = activity.findViewById(R.id.btnLoop);
		repeatMode = activity.findViewById(R.id.btnAutoNext);
		Handler screen = new Handler(Looper.getMainLooper()) {
			@Override public void handleMessage(Message msg) { posted.add(Message.obtain(msg)); }
		};
		// The handler passed last is where the player posts its end-of-track messages, which is
		// what the later tests assert on.
		player = new Mp3StreamPlayer(true, "patternsound", activity, play, pause, stop, loop, repeatMode, null,
				(SeekBar) activity.findViewById(R.id.sbMedia), screen);
		// This parameter appears as param1 in the request that the first test rebuilds.
		player.setParam("p101");
	}

	void assertButtons(boolean p, boolean ps, boolean s) {
		assertEquals(p, play.isEnabled());
		assertEquals(ps, pause.isEnabled());
		assertEquals(s, stop.isEnabled());
	}

	@Test
	public void playSendsTheEncryptedRequestAndTheButtonsFollowTheState() throws Exception {
		assertButtons(true, false, false);
		play.performClick();
		// The expected source is built by encrypting the same key, param1 and empty param2 text
		// and URL-encoding it, so the test never depends on the cipher's output.
		String src = URLEncoder.encode(AesCrypto.encrypt("key=patternsound\nparam1=p101\nparam2="), "UTF-8");
		assertEquals(DataSource.toDataSource("http://media.example/mobile/corpusj/get.php?get=1&src=" + src),
				media.getDataSource());
		assertTrue(player.isPlaying());
		assertButtons(false, true, true);
		pause.performClick();
		assertFalse(player.isPlaying());
		assertButtons(true, false, true);
		stop.performClick();
		assertButtons(true, false, false);
	}

	@Test
	public void loopPlaysTheTrackThreeTimesThenStops() {
		// With loop on, the first two completions restart playback and the third stops it and
		// resets the buttons. An empty posted after idling shows that looping alone posts nothing.
		loop.performClick();
		play.performClick();
		media.invokeCompletionListener();
		assertTrue(player.isPlaying());
		media.invokeCompletionListener();
		assertTrue(player.isPlaying());
		media.invokeCompletionListener();
		assertFalse(player.isPlaying());
		assertButtons(true, false, false);
		ShadowLooper.idleMainLooper();
		assertTrue(posted.isEmpty());
	}

	@Test
	public void repeatModeFromTheDialogPostsAutoNextAtTheEnd() {
		repeatMode.performClick();
		// The chosen dialog index comes back as arg1 of the posted message: picking item 2 here
		// gives what 2 and arg1 2, and picking item 1 in the next test gives arg1 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertEquals("반복 모드 : 전체", ShadowToast.getTextOfLatestToast());
		play.performClick();
		media.invokeCompletionListener();
		ShadowLooper.idleMainLooper();
		assertFalse(player.isPlaying());
		assertEquals(1, posted.size());
		assertEquals(2, posted.get(0).what);
		assertEquals(2, posted.get(0).arg1);
	}

	@Test
	public void loopWithRepeatModePostsAutoNextAfterTheThirdPlay() {
		// With both repeat mode and loop set, the message is posted only after the third
		// completion, not after the first or second.
		repeatMode.performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		loop.performClick();
		play.performClick();
		media.invokeCompletionListener();
		media.invokeCompletionListener();
		ShadowLooper.idleMainLooper();
		assertTrue(posted.isEmpty());
		media.invokeCompletionListener();
		ShadowLooper.idleMainLooper();
		assertEquals(1, posted.size());
		assertEquals(1, posted.get(0).arg1);
	}

	@Test
	public void incomingCallStopsThePlayer() {
		// Only constructing the watcher is needed to register it; the looper must then idle before
		// the ringing state reaches it and the player stops.
		new CallStateWatcher(activity, player);
		play.performClick();
		TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING, "0101234567");
		ShadowLooper.idleMainLooper();
		assertFalse(player.isPlaying());
		assertButtons(true, false, false);
	}
}
