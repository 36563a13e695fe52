/*
 * Drives the game scene end to end under Robolectric. A launched activity is moved to the game
 * scene, and its player's audio thread writes into a shadowed AudioTrack that counts shorts and
 * bytes and can block each write on a semaphore. A small content provider serves track files that
 * the test writes to a temporary directory. playHeld freezes the audio thread inside its first
 * write so the playing state can be checked, and drain releases it and waits until its handler
 * queue is empty. The counters and the hold are static, so startGame resets them before each test
 * and unhold frees any blocked writer after it.
 */
package com.ixritec.vinylrecordfingerdj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FragmentGameSceneTest.HeldAudioTrack.class)
public class FragmentGameSceneTest {
  /** Robolectric's AudioTrack, counting what is written and, while held, blocking the writer. */
  @Implements(AudioTrack.class)
  public static class HeldAudioTrack extends ShadowAudioTrack {
    /**
     * Incremented on the audio thread without locking; tests read them only after drain, whose
     * latch orders those writes before the read.
     */
    static int sShorts, sBytes;
    /**
     * Keeps the highest rate ever asked for, so a short burst of scratching still shows after the
     * rate falls back.
     */
    static volatile int sMaxRate;
    /**
     * While null, writes pass straight through; a semaphore with no permits makes each write wait
     * for one.
     */
    static volatile Semaphore sHold;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
      sShorts += size;
      // Reports the whole block as written once the hold lets the writer through.
      return held(size);
    }

    @Implementation
    protected int native_write_byte(byte[] data, int offset, int size, int format, boolean blocking) {
      sBytes += size;
      return held(size);
    }

    @Implementation
    protected int native_set_playback_rate(int rate) {
      sMaxRate = Math.max(sMaxRate, rate);
      return 0;
    }

    private static int held(int size) {
      Semaphore hold = sHold;
      // Interrupting the audio thread cannot free it; only permits can, and unhold hands them out.
      if (hold != null) hold.acquireUninterruptibly();
      return size;
    }
  }

  /** The host's part of a file picker: serves the test's files under content://tracks/NAME. */
  public static class Tracks extends ContentProvider {
    /**
     * MIME type per file name; a null value makes getType return null, which the refused-type loop
     * relies on.
     */
    static final Map<String, String> sTypes = new HashMap<>();
    static File sDir;

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return sTypes.get(uri.getLastPathSegment()); }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // The file is opened anew on each request, so deleting it after it was chosen makes later
      // opens throw FileNotFoundException.
      return ParcelFileDescriptor.open(new File(sDir, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  private SceneControllerActivity a;
  private VinylAudioPlayer mPlayer;
  private VinylView mVinyl;

  @Before
  public void startGame() throws IOException {
    HeldAudioTrack.sShorts = HeldAudioTrack.sBytes = HeldAudioTrack.sMaxRate = 0;
    // createTempFile reserves a unique name; deleting that file and making a directory under the
    // same name gives an empty folder for each test.
    Tracks.sDir = File.createTempFile("tracks", "");
    Tracks.sDir.delete();
    Tracks.sDir.mkdirs();
    Robolectric.setupContentProvider(Tracks.class, "tracks");
    a = SceneControllerActivityTest.launch().get();
    a.findViewById(R.id.but_start).performClick();
    // Runs the main-looper work posted by the click, so the game scene and its player exist before
    // they are read.
    idle();
    mPlayer = a.mSceneGame.mPlayer;
    mVinyl = (VinylView) a.findViewById(R.id.vinyl);
  }

  @After
  public void unhold() {
    // Hands out far more permits than any test writes blocks, so a writer blocked now or later
    // runs free; clearing the field afterwards stops new waits.
    if (HeldAudioTrack.sHold != null) HeldAudioTrack.sHold.release(1 << 20);
    HeldAudioTrack.sHold = null;
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Presses Play and waits until the audio thread writes its first block, which it holds. */
  private void playHeld() throws InterruptedException {
    HeldAudioTrack.sHold = new Semaphore(0);
    a.findViewById(R.id.but_play).performClick();
    // Polls for up to five seconds (500 × 10 ms) until the audio thread is parked inside a write.
    for (int i = 0; i < 500 && !HeldAudioTrack.sHold.hasQueuedThreads(); i++) Thread.sleep(10);
    assertTrue(HeldAudioTrack.sHold.hasQueuedThreads());
    // Runs main-thread tasks one at a time, at most 100, until the vinyl is enabled, while the
    // audio stays held.
    for (int i = 0; i < 100 && !mVinyl.isEnabled(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
  }

  /** Lets the audio thread go on and waits until it is done with every message. */
  private void drain() throws InterruptedException {
    unhold();
    CountDownLatch done = new CountDownLatch(1);
    // The handler runs messages in order, so once this marker runs, every message posted before it
    // has been handled.
    mPlayer.mAudioThread.mHandler.post(done::countDown);
    assertTrue(done.await(10, TimeUnit.SECONDS));
    // Runs whatever the audio thread posted back to the main thread before the assertions look at
    // the UI.
    idle();
  }

  private Uri track(String name, String type, byte[] data) throws IOException {
    try (FileOutputStream out = new FileOutputStream(new File(Tracks.sDir, name))) {
      out.write(data);
    }
    Tracks.sTypes.put(name, type);
    return Uri.parse("content://tracks/" + name);
  }

  private static byte[] wav(int pcmBytes) {
    // 44 header bytes followed by pcmBytes zero samples; only the first 12 header bytes are set,
    // to RIFF, four unset size bytes and WAVE.
    byte[] wav = new byte[44 + pcmBytes];
    System.arraycopy("RIFF....WAVE".getBytes(), 0, wav, 0, 12);
    return wav;
  }

  private byte[] defaultMp3() throws IOException {
    try (InputStream in = a.getResources().openRawResource(R.raw.bit)) {
      return in.readAllBytes();
    }
  }

  private void choose(Uri uri) {
    // Hands the URI to the activity as if the system picker had returned it.
    a.onActivityResult(FragmentGameScene.AUDIO_REQUEST, Activity.RESULT_OK, new Intent().setData(uri));
  }

  private int shownChild() {
    return ((ViewSwitcher) a.findViewById(R.id.pp_switch)).getDisplayedChild();
  }

  /** How far the vinyl turns in the next few frames. */
  private float turn() {
    float before = mVinyl.vinylrotation;
    // Five main-looper tasks stand for a few frames; a zero difference means the record is still.
    for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).runOneTask();
    return mVinyl.vinylrotation - before;
  }

  /** A touch on the vinyl at an angle and a distance from its centre. */
  private void touch(int action, double degrees, float radius) {
    float c = mVinyl.getWidth() / 2f;
    double r = Math.toRadians(degrees);
    // Angle 0 points right, and because view y grows downwards, 90 degrees points down: radius r
    // at 90 gives (c, c + r).
    mVinyl.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
      c + radius * (float) Math.cos(r), c + radius * (float) Math.sin(r), 0));
  }

  /** Lets the rate animator run until the condition holds, for a second at the most. */
  private static boolean runUntil(BooleanSupplier condition) throws InterruptedException {
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      // A real sleep lets the audio thread run while idleFor advances the looper clock by the same
      // 10 ms; 100 rounds make about a second.
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
    return condition.getAsBoolean();
  }

  @Test
  public void playTurnsVinylUntilTrackEnds() throws Exception {
    playHeld();
    assertFalse(a.findViewById(R.id.but_choose_track).isEnabled());
    assertTrue(mVinyl.isEnabled());
    assertNotEquals(0f, turn(), 0f);
    // Child 1 of pp_switch must be shown while playing; child 0 returns once the track ends.
    assertEquals(1, shownChild());

    // With the hold released, the whole default track plays out.
    drain();
    assertTrue(HeldAudioTrack.sShorts > 0);
    assertTrue(a.findViewById(R.id.but_choose_track).isEnabled());
    assertFalse(mVinyl.isEnabled());
    assertEquals(0f, turn(), 0f);
    assertEquals(0, shownChild());

    HeldAudioTrack.sShorts = 0;
    // A player built straight from the raw resource, outside the scene, must also write samples;
    // it is released here because nothing else owns it.
    mPlayer = new VinylAudioPlayer(a, R.raw.bit);
    mPlayer.play();
    drain();
    assertTrue(HeldAudioTrack.sShorts > 0);
    mPlayer.release();
  }

  @Test
  public void pauseHaltsAndPlayResumesWhereItStopped() throws Exception {
    // A first full play measures how many shorts the whole track yields.
    a.findViewById(R.id.but_play).performClick();
    drain();
    int wholeTrack = HeldAudioTrack.sShorts;
    HeldAudioTrack.sShorts = 0;

    playHeld();
    a.findViewById(R.id.but_pause).performClick();
    drain();
    // Pausing mid-track leaves the thread paused, and fewer shorts than the whole track have been
    // written.
    assertTrue(mPlayer.mAudioThread.isPaused);
    assertTrue(HeldAudioTrack.sShorts < wholeTrack);
    assertFalse(mVinyl.isEnabled());
    assertEquals(0f, turn(), 0f);
    assertEquals(0, shownChild());

    a.findViewById(R.id.but_play).performClick();
    drain();
    // sShorts is not reset before resuming, so equality with the whole track shows playback went
    // on from the pause point without skipping or repeating.
    assertEquals(wholeTrack, HeldAudioTrack.sShorts);
  }

  @Test
  public void chooseTrackTakesWavAndMp3AndRefusesOthers() throws Exception {
    a.findViewById(R.id.but_choose_track).performClick();
    IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(FragmentGameScene.AUDIO_REQUEST, pick.requestCode);
    assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
    assertEquals("audio/*", pick.intent.getType());

    // A track is paused part-way before choosing, so the new choice must replace a half-played
    // one.
    playHeld();
    a.findViewById(R.id.but_pause).performClick();
    drain();
    choose(track("a.wav", "audio/x-wav", wav(1000)));
    a.findViewById(R.id.but_play).performClick();
    drain();
    // Exactly the 1000 PCM bytes are written: the 44-byte header is skipped and WAV data go out as
    // bytes, not shorts.
    assertEquals(1000, HeldAudioTrack.sBytes);

    // The default track's raw bytes, served as a chosen file, must decode to shorts.
    choose(track("b.mp3", "audio/mpeg", defaultMp3()));
    a.findViewById(R.id.but_play).performClick();
    drain();
    assertTrue(HeldAudioTrack.sShorts > 0);

    // Also covers a provider that reports no type at all.
    for (String type : new String[]{"audio/ogg", "audio/x-unknown", null}) {
      ShadowToast.reset();
      choose(track("c", type, new byte[100]));
      assertEquals(a.getString(R.string.format_not_supported), ShadowToast.getTextOfLatestToast());
    }
    // After the refusals, Play still uses the last accepted track, b.mp3.
    HeldAudioTrack.sShorts = 0;
    a.findViewById(R.id.but_play).performClick();
    drain();
    assertTrue(HeldAudioTrack.sShorts > 0);

    // The file is opened only when Play is pressed, so removing it after choosing yields the
    // file_not_found toast.
    new File(Tracks.sDir, "b.mp3").delete();
    a.findViewById(R.id.but_play).performClick();
    drain();
    assertEquals(a.getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void defaultTrackAfterWavIsDecodedAsMp3() throws Exception {
    choose(track("a.wav", "audio/x-wav", wav(1000)));
    // Back returns to the start scene, and Start then picks the default track again, so the
    // earlier WAV choice must not leave WAV handling in place.
    a.onBackPressed();
    a.findViewById(R.id.but_start).performClick();
    a.findViewById(R.id.but_play).performClick();
    drain();
    assertEquals(0, HeldAudioTrack.sBytes);
    assertTrue(HeldAudioTrack.sShorts > 0);
  }

  @Test
  public void scratchMovesRecordWithFingerAndRate() throws Exception {
    playHeld();
    // A radius of a third of the width lies inside the record, which reaches out to half the
    // width.
    float ring = mVinyl.getWidth() / 3f;
    touch(MotionEvent.ACTION_DOWN, 0, ring);
    float start = mVinyl.vinylrotation;
    // A finger held down stops the automatic turning.
    assertEquals(0f, turn(), 0f);
    for (int degrees = 20; degrees <= 60; degrees += 20) {
      // The 40 ms gaps give the finger a speed; the test then expects a playback rate above 1 to
      // reach the track.
      Thread.sleep(40);
      touch(MotionEvent.ACTION_MOVE, degrees, ring);
    }
    // Three 20-degree moves turn the record 60 degrees, wrapped into 0–360, within half a degree.
    assertEquals((start + 60) % 360, mVinyl.vinylrotation, 0.5f);
    assertTrue(runUntil(() -> HeldAudioTrack.sMaxRate > 1));

    touch(MotionEvent.ACTION_UP, 60, ring);
    assertNotEquals(0f, turn(), 0f);
    // After release the rate animator brings the rate back to PLAYBACK_RATE within about a second.
    assertTrue(runUntil(() -> mPlayer.rate == VinylAudioPlayer.PLAYBACK_RATE));
  }

  @Test
  public void touchOffTheRingIsNotTaken() throws Exception {
    playHeld();
    float edge = mVinyl.getWidth() / 2f;
    // Radius 0 is the exact centre, and 1.2 times half the width lies outside the record; neither
    // may grab it.
    for (float radius : new float[]{0, edge * 1.2f}) {
      float before = mVinyl.vinylrotation;
      touch(MotionEvent.ACTION_DOWN, 45, radius);
      touch(MotionEvent.ACTION_MOVE, 90, radius);
      assertEquals(before, mVinyl.vinylrotation, 0f);
      assertNotEquals(0f, turn(), 0f);
      touch(MotionEvent.ACTION_UP, 90, radius);
    }
    // No playback rate may be set at any point, checked for about a second.
    assertFalse(runUntil(() -> HeldAudioTrack.sMaxRate > 0));
  }

  @Test
  public void wavIsKnownByItsHeaderNotItsType() throws Exception {
    // A WAV header served under an mp3 name and the audio/mpeg type must still play as WAV.
    choose(track("w.mp3", "audio/mpeg", wav(1000)));
    a.findViewById(R.id.but_play).performClick();
    drain();
    assertEquals(1000, HeldAudioTrack.sBytes);
    // A .wav name and type with 100 zero bytes lacks the RIFF header and is refused.
    assertFalse(mPlayer.setTargetAudioFile(track("x.wav", "audio/x-wav", new byte[100])));
  }

  @Test
  public void setRateKeepsWithinBounds() {
    // The rate is clamped: above the maximum gives 88200, and 0 gives the floor of 1.
    mPlayer.setRate(VinylAudioPlayer.PLAYBACK_RATE_MAX + 1);
    assertEquals(88200, mPlayer.rate);
    mPlayer.setRate(0);
    assertEquals(1, mPlayer.rate);
  }
}
