/*
 * Tests MediaExpAct in explorer and player modes against a PcServer whose favourites are temporary
 * folders. music() builds the folders and connects, and open() builds the screen with
 * GlobalData.tcpOut diverted, so its start-up requests reach the server only after onResume. Tests
 * then click rows, pick spinner entries and tap images. They confirm results through server log
 * lines, list rows, spinner positions, broadcasts, toasts, shadow MediaPlayer states and cache
 * files. tearDown pauses any screen still open before Host.stop.
 */
package com.brivelin.android.mouseControl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Jobs 10 to 12: the media explorer, the player controls and playback on the phone. */
@RunWith(RobolectricTestRunner.class)
public class MediaExpActTest {

	/**
	 * Each test gets fresh folders, deleted after it ends.
	 */
	@Rule
	public TemporaryFolder folders = new TemporaryFolder();

	/**
	 * Null when no screen is open or a test has already paused it, so tearDown skips the pause.
	 */
	private ActivityController<MediaExpAct> controller;
	private MediaExpAct act;

	/** Favourites Music (a subfolder and four files) and Videos, served by the stand-in. */
	private File music() throws Exception {
		// Every file holds 10 bytes; only names and extensions matter to the listing tests.
		File music = folders.newFolder("Music");
		new File(music, "Albums").mkdir();
		Files.write(new File(music, "Albums/track.mp3").toPath(), new byte[10]);
		for (String name : new String[] {"notes.txt", "clip.mp4", "b.mp3", "a.wav"})
			Files.write(new File(music, name).toPath(), new byte[10]);
		// Music is passed first, so the favourites root lists Music/ then Videos/.
		Host.start(null, music, folders.newFolder("Videos"));
		Host.connectOverWifi();
		return music;
	}

	/**
	 * Opens the screen. What it sends while it opens reaches the server once it is up, as the
	 * network's delay has it on the phone: the screen listens for the answer only from onResume.
	 */
	private void open(boolean explorer) throws Exception {
		// Set before the build because the screen picks explorer or player as it is built.
		GlobalData.explorerShowing = explorer;
		OutputStreamWriter network = GlobalData.tcpOut;
		ByteArrayOutputStream delayed = new ByteArrayOutputStream();
		// The buffer uses UTF-16LE for writing and decoding alike, so the text is handed unchanged
		// to the real writer, which applies its own encoding.
		GlobalData.tcpOut = new OutputStreamWriter(delayed, StandardCharsets.UTF_16LE);
		controller = Robolectric.buildActivity(MediaExpAct.class).setup();
		act = controller.get();
		GlobalData.tcpOut = network;
		// setup has already run onResume here, so the server's answer arrives once the screen is
		// listening.
		network.write(delayed.toString(StandardCharsets.UTF_16LE));
		network.flush();
	}

	@After
	public void tearDown() throws Exception {
		if (controller != null)
			controller.pause();
		Host.stop();
	}

	private String label() {
		return ((TextView) act.findViewById(R.id.lblMediaExpCurFolder)).getText().toString();
	}

	private ListView list() {
		return act.findViewById(R.id.listMediaExp);
	}

	private void waitForList(String first) throws InterruptedException {
		// A name in row 0 marks the new listing, as the old one may still be showing.
		Host.waitFor(() -> list().getAdapter().getCount() > 0 && first.equals(row(0)));
	}

	private String row(int i) {
		// Asks the adapter for a new row view and reads its label, independent of what the list
		// has laid out.
		View view = list().getAdapter().getView(i, null, list());
		return ((TextView) view.findViewById(R.id.lblMediaList)).getText().toString();
	}

	private int icon(int i) {
		ImageView img = list().getAdapter().getView(i, null, list()).findViewById(R.id.imgMediaList);
		// Needs a BitmapDrawable; the resource id it came from identifies the icon.
		return shadowOf(((BitmapDrawable) img.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	/**
	 * Clicks every row with that name; no match clicks nothing.
	 */
	private void clickRow(String name) {
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			if (row(i).equals(name))
				list().performItemClick(list(), i, i);
	}

	private void choose(int spinnerId, int position) {
		((Spinner) act.findViewById(spinnerId)).setSelection(position);
		// Idled so the spinner's selection listener runs before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(int id) {
		View img = act.findViewById(id);
		// A down then an up at (5, 5) makes one tap for the image's touch handler.
		Host.touch(img, MotionEvent.ACTION_DOWN, 5, 5);
		Host.touch(img, MotionEvent.ACTION_UP, 5, 5);
	}

	@Test
	public void explorerBrowsesFoldersSortedWithIconsAndPlaysFiles() throws Exception {
		music();
		open(true);
		waitForList("Music/");
		assertEquals("Videos/", row(1));
		assertEquals("Favourites", label());

		clickRow("Music/");
		act.findViewById(R.id.linlayMediaExpUpDir).performClick(); // ignored while the listing loads
		Host.expectHeard("open favourite Music");
		waitForList("Albums/");
		// The progress maximum of 5 matches Music's five entries, Albums plus four files, and the
		// dialog is hidden once the listing is in.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals(5, ((ProgressDialog) progress).getMax());
		assertFalse(progress.isShowing());
		assertEquals("Music", label());
		// Folders come first, then files by name. Icons follow the extension: wav and mp3 are
		// audio, mp4 is video, txt is unknown.
		String[] names = {"Albums/", "a.wav", "b.mp3", "clip.mp4", "notes.txt"};
		int[] icons = {R.drawable.media_folder, R.drawable.media_audio, R.drawable.media_audio, R.drawable.media_vid, R.drawable.media_unknown};
		for (int i = 0; i < names.length; i++) {
			assertEquals(names[i], row(i));
			assertEquals(icons[i], icon(i));
		}

		clickRow("Albums/");
		// An empty result means the server logged nothing between the last match and opening
		// Albums.
		assertTrue(Host.expectHeard("open folder Albums").isEmpty());
		waitForList("track.mp3");
		assertEquals("Albums", label());
		act.findViewById(R.id.linlayMediaExpUpDir).performClick();
		Host.expectHeard("up to Music");
		waitForList("Albums/");
		assertEquals("Music", label());

		String[] players = {"Default", "WMP", "iTunes"};
		// Spinner positions 0 to 2 pick Default, WMP and iTunes, and the server prefixes each play
		// line with that player. The song label shows "- " plus the file name.
		for (int p = 0; p < players.length; p++) {
			choose(R.id.spnEControlSelect, p);
			clickRow("b.mp3");
			Host.expectHeard(players[p] + ": play b.mp3");
			Host.waitFor(() -> ((TextView) act.findViewById(R.id.lblESong)).getText().toString().equals("- b.mp3"));
		}

		// Up from Music returns to the favourites root, and up at the root leaves for HomeAct.
		act.findViewById(R.id.linlayMediaExpUpDir).performClick();
		Host.expectHeard("up to favourites");
		waitForList("Music/");
		assertEquals("Favourites", label());
		act.findViewById(R.id.linlayMediaExpUpDir).performClick();
		assertEquals(HomeAct.class.getName(), Host.nextActivity(act));
	}

	@Test
	public void emptyFavouritesSayHowToSetThem() throws Exception {
		Host.start(null);
		Host.connectOverWifi();
		open(true);
		// With no favourites, the screen shows this toast.
		Host.waitFor(() -> "Please specify favourite folders in server settings.".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void playerButtonsSendEachPlayersLinesOrDriveThePhone() throws Exception {
		music();
		open(false);
		String[] players = {"Default", "WMP", "iTunes"};
		for (int p = 0; p < players.length; p++) {
			choose(R.id.spnPControlSelect, p);
			tap(R.id.imgPlayPause);
			Host.expectHeard(players[p] + ": play/pause");
			tap(R.id.imgPrev);
			Host.expectHeard(players[p] + ": previous");
			tap(R.id.imgNext);
			Host.expectHeard(players[p] + ": next");
			tap(R.id.imgVolUp);
			Host.expectHeard(players[p] + ": volume up");
			tap(R.id.imgVolDown);
			Host.expectHeard(players[p] + ": volume down");
			// Mute always logs as "Default: mute", whichever player is chosen.
			tap(R.id.imgMute);
			Host.expectHeard("Default: mute");
		}

		// iTunes is still chosen from the last loop pass. A down, four moves and an up on volume
		// up yield exactly three "iTunes: volume up" lines, counted among those logged before the
		// next mute.
		View volUp = act.findViewById(R.id.imgVolUp);
		Host.touch(volUp, MotionEvent.ACTION_DOWN, 5, 5);
		for (int i = 0; i < 4; i++)
			Host.touch(volUp, MotionEvent.ACTION_MOVE, 5, 5);
		Host.touch(volUp, MotionEvent.ACTION_UP, 5, 5);
		tap(R.id.imgMute);
		assertEquals(3, Collections.frequency(Host.expectHeard("Default: mute"), "iTunes: volume up"));

		// With PHONE chosen, the buttons act on the phone. Volume up adds max/11 to the music
		// stream, mute mutes it, and play, next and previous go out as broadcasts instead of
		// server lines.
		choose(R.id.spnPControlSelect, MediaExpAct.PHONE);
		AudioManager audio = (AudioManager) act.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
		tap(R.id.imgVolUp);
		assertEquals(5 + audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 11, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		tap(R.id.imgMute);
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		tap(R.id.imgPlayPause);
		tap(R.id.imgNext);
		tap(R.id.imgPrev);
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		String phoneMedia = act.getString(R.string.phone_media_action_string);
		int[] actions = {MediaExpAct.PLAY_PAUSE, MediaExpAct.NEXT_SONG, MediaExpAct.PREV_SONG};
		int found = 0;
		// Matching broadcasts must come in the tapped order: PLAY_PAUSE, NEXT_SONG, PREV_SONG. A
		// fourth would run past the array and throw.
		for (Intent intent : sent)
			if (phoneMedia.equals(intent.getAction()))
				assertEquals(actions[found++], intent.getIntExtra("action", -1));
		assertEquals(3, found);
	}

	@Test
	public void switchingKeepsThePlayerAndPlayOptionAndOnlyAUserChangeIsSent() throws Exception {
		music();
		open(false);
		choose(R.id.spnPControlSelect, MediaExpAct.PHONE);
		// PHONE reveals the play-options row, and picking shuffle sends its line.
		assertEquals(View.VISIBLE, act.findViewById(R.id.linlayPPlayOptions).getVisibility());
		choose(R.id.spnPPlayOptions, MediaExpAct.SHUFFLE);
		Host.expectHeard("play option shuffle");

		act.findViewById(R.id.btnMediaGoExp).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Switching to the explorer copies both the player and the play option onto the explorer's
		// spinners.
		assertEquals(MediaExpAct.PHONE, ((Spinner) act.findViewById(R.id.spnEControlSelect)).getSelectedItemPosition());
		assertEquals(MediaExpAct.SHUFFLE, ((Spinner) act.findViewById(R.id.spnEPlayOptions)).getSelectedItemPosition());
		waitForList("Music/");

		act.findViewById(R.id.btnMediaGoPlayer).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MediaExpAct.SHUFFLE, ((Spinner) act.findViewById(R.id.spnPPlayOptions)).getSelectedItemPosition());
		choose(R.id.spnPPlayOptions, MediaExpAct.REPEAT);
		// An empty list shows the switches sent no play-option line: only the user's change to
		// repeat did.
		assertTrue(Host.expectHeard("play option repeat").isEmpty());
	}

	@Test
	public void phonePlaybackCachesTheSongInPartsPlaysThemAndGoesOnByPlayOption() throws Exception {
		File music = music();
		byte[] song = new byte[300000]; // 31 buffers of 8 KB make the first part, the rest the last
		// 31 × 8192 = 253952 bytes in the first part, leaving 300000 − 253952 = 46048 for the
		// last.
		int firstPart = 31 * 8192;
		// A fixed seed gives the same bytes each run, and the cache files are compared byte for
		// byte.
		new Random(1).nextBytes(song);
		Files.write(new File(music, "b.mp3").toPath(), song);
		// c.mp3 sorts after b.mp3, so it is next when play-all moves on.
		Files.write(new File(music, "c.mp3").toPath(), new byte[5000]);
		List<MediaPlayer> players = new CopyOnWriteArrayList<>();
		// Every source reports a 1000 ms duration and no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// Records each player as it is made, so last() is the newest one.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		open(true);
		waitForList("Music/");
		clickRow("Music/");
		waitForList("Albums/");
		choose(R.id.spnEControlSelect, MediaExpAct.PHONE);
		choose(R.id.spnEPlayOptions, MediaExpAct.PLAY_ALL);
		Host.expectHeard("play option all");

		clickRow("a.wav");
		// Only mp3 files stream to the phone; a.wav gets this toast and sends nothing.
		assertEquals("Can only stream mp3 files to phone.", ShadowToast.getTextOfLatestToast());
		clickRow("b.mp3");
		Host.expectHeard("stream b.mp3 to the phone");
		Host.expectHeard("sent b.mp3");
		File cache = act.getCacheDir();
		// The second cache file reaching 46048 bytes means the whole song is cached. The first
		// file is already playing by then and holds the first 253952 bytes.
		Host.waitFor(() -> new File(cache, "media_file1.dat").length() == song.length - firstPart);
		MediaPlayer playing = last(players);
		assertEquals(ShadowMediaPlayer.State.STARTED, state(playing));
		assertArrayEquals(Arrays.copyOf(song, firstPart), Files.readAllBytes(new File(cache, "media_file0.dat").toPath()));
		Host.waitFor(() -> ((TextView) act.findViewById(R.id.lblESong)).getText().toString().equals("- b.mp3"));

		// A ringing phone pauses playback, and idle resumes it.
		phoneState(TelephonyManager.EXTRA_STATE_RINGING);
		assertEquals(ShadowMediaPlayer.State.PAUSED, state(playing));
		phoneState(TelephonyManager.EXTRA_STATE_IDLE);
		assertEquals(ShadowMediaPlayer.State.STARTED, state(playing));

		// Finishing the first part starts a new player on the second file.
		shadowOf(playing).invokeCompletionListener();
		Host.waitFor(() -> last(players) != playing && state(last(players)) == ShadowMediaPlayer.State.STARTED);
		MediaPlayer lastPart = last(players);
		assertArrayEquals(Arrays.copyOfRange(song, firstPart, song.length), Files.readAllBytes(new File(cache, "media_file1.dat").toPath()));

		// Finishing the last part, with play-all, streams the next file, c.mp3.
		shadowOf(lastPart).invokeCompletionListener();
		Host.expectHeard("stream c.mp3 to the phone");
		Host.expectHeard("sent c.mp3");
		Host.waitFor(() -> last(players) != lastPart && state(last(players)) == ShadowMediaPlayer.State.STARTED);
	}

	@Test
	public void pausedScreenLeavesNoTitleScrollTimerRunning() throws Exception {
		Host.start(null);
		Host.connectOverWifi();
		// Snapshots the threads named "Timer-", the default name of java.util.Timer threads,
		// before the screen opens.
		Set<Thread> before = timers();
		open(true);
		controller.pause();
		// Already paused, so tearDown must not pause again.
		controller = null;
		// Passes once every Timer thread started while the screen was open has ended.
		Host.waitFor(() -> before.containsAll(timers()));
	}

	private static Set<Thread> timers() {
		Set<Thread> timers = new HashSet<>();
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getName().startsWith("Timer-"))
				timers.add(t);
		return timers;
	}

	private static MediaPlayer last(List<MediaPlayer> players) {
		// Throws when no player was made yet, so callers wait first.
		return players.get(players.size() - 1);
	}

	private static ShadowMediaPlayer.State state(MediaPlayer player) {
		return shadowOf(player).getState();
	}

	private static void phoneState(String state) {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
		// Idles so the phone-state receiver has run before the player state is asserted.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
