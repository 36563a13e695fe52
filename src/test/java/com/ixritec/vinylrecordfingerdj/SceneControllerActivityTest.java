/*
 * Checks the activity that switches among three scenes in a ViewFlipper: how it launches, which
 * scene each navigation call or Back press shows, how More picks a store link, and how pause and
 * resume affect the game scene. launch is shared with the other test classes, so they all start
 * from the activity as the manifest's launcher entry opens it.
 */
package com.ixritec.vinylrecordfingerdj;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class SceneControllerActivityTest {
  /** Starts the app as Android does: the launcher entry of the manifest. */
  static ActivityController<SceneControllerActivity> launch() {
    // Resolving the launcher intent through the package manager fails the test if the manifest has
    // no launcher entry or points it at another class.
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage("com.ixritec.vinylrecordfingerdj");
    assertEquals(SceneControllerActivity.class.getName(), intent.getComponent().getClassName());
    // setup drives the activity through create, start and resume, so its views are laid out and
    // visible on return.
    return Robolectric.buildActivity(SceneControllerActivity.class, intent).setup();
  }

  @Test
  public void launchShowsStartSceneWithSharerAndAdLoader() {
    SceneControllerActivity a = launch().get();
    assertEquals(0, a.mCurrentSceneIndex);
    assertEquals(0, a.mSceneFlipper.getDisplayedChild());
    assertEquals(3, a.mSceneFlipper.getChildCount());
    assertSame(a.mSceneStart.getView(), a.mSceneFlipper.getChildAt(0));
    assertSame(a.mSceneGame.getView(), a.mSceneFlipper.getChildAt(1));
    assertSame(a.mSceneEnd.getView(), a.mSceneFlipper.getChildAt(2));
    assertNotNull(a.mSharer);
    assertTrue(a.mAdLoader.isAdEnabled);
  }

  @Test
  public void startPicksDefaultTrackAndFlipsToGameScene() {
    SceneControllerActivity a = launch().get();
    a.findViewById(R.id.but_start).performClick();
    assertEquals(1, a.mCurrentSceneIndex);
    assertEquals(1, a.mSceneFlipper.getDisplayedChild());
    // Both animations must be the instances kept in mFlipAnims, not newly loaded ones.
    assertSame(a.mFlipAnims.get(R.anim.slide_in_right), a.mSceneFlipper.getInAnimation());
    assertSame(a.mFlipAnims.get(R.anim.slide_out_left), a.mSceneFlipper.getOutAnimation());
    assertFalse(a.findViewById(R.id.but_start).isEnabled());
    assertTrue(a.findViewById(R.id.but_play).isEnabled());
    assertTrue(a.findViewById(R.id.but_choose_track).isEnabled());
  }

  @Test
  public void moreOpensStoreSearchOrFallsBackToWeb() {
    SceneControllerActivity a = launch().get();
    // With checking on, starting an intent that no installed activity resolves throws, which is
    // what forces the fallback.
    shadowOf(a.getApplication()).checkActivities(true);
    installViewer("com.browser", "http");
    a.findViewById(R.id.but_more).performClick();
    // Only an http viewer exists, so the market link cannot resolve and the web search URL is
    // started instead.
    assertEquals("http://play.google.com/store/search?q=pub:SampleStudio",
      shadowOf(a).getNextStartedActivity().getDataString());

    installViewer("com.market", "market");
    a.findViewById(R.id.but_more).performClick();
    // Once a market viewer exists, the market search URI is preferred.
    assertEquals("market://search?q=pub:SampleStudio",
      shadowOf(a).getNextStartedActivity().getDataString());
  }

  private static void installViewer(String pkg, String scheme) {
    ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    ComponentName viewer = new ComponentName(pkg, pkg + ".View");
    pm.addActivityIfNotPresent(viewer);
    IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
    // Implicit intents passed to startActivity only match filters that carry the DEFAULT category.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addDataScheme(scheme);
    pm.addIntentFilterForActivity(viewer, filter);
  }

  @Test
  public void backReturnsToStartThenFinishesAndMenuIsSwallowed() {
    SceneControllerActivity a = launch().get();
    a.showNextScene();
    // Back from any later scene jumps to the start scene, not to the previous one.
    a.onBackPressed();
    assertEquals(0, a.mCurrentSceneIndex);
    a.showSceneByIndex(2);
    a.onBackPressed();
    assertEquals(0, a.mCurrentSceneIndex);
    assertFalse(a.isFinishing());
    // Back on the start scene finishes the activity.
    a.onBackPressed();
    assertTrue(a.isFinishing());
    assertTrue(a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
  }

  @Test
  public void pauseHidesAndResumeShowsCurrentScene() {
    ActivityController<SceneControllerActivity> c = launch();
    SceneControllerActivity a = c.get();
    a.showNextScene();
    c.pause();
    assertFalse(a.findViewById(R.id.but_play).isEnabled());
    // Pausing stops the audio thread and disables Play; resuming keeps scene index 1 and enables
    // Play again.
    assertTrue(a.mSceneGame.mPlayer.mAudioThread.isStopped);
    c.resume();
    assertEquals(1, a.mCurrentSceneIndex);
    assertTrue(a.findViewById(R.id.but_play).isEnabled());
  }

  @Test
  public void sceneCallsFlipAndKeepIndex() {
    SceneControllerActivity a = launch().get();
    a.showSceneByIndex(2);
    assertEquals(2, a.mCurrentSceneIndex);
    a.showPreviousScene();
    assertEquals(1, a.mCurrentSceneIndex);
    a.showNextScene();
    assertEquals(2, a.mSceneFlipper.getDisplayedChild());
    assertEquals(2, a.mCurrentSceneIndex);
  }
}
