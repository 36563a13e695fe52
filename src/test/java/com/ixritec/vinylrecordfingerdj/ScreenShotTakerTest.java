/*
 * Checks ScreenShotTaker on real scene views. A laid-out view yields a bitmap of its own size, and
 * a null or zero-sized view yields null. A shot that leaves given views out is scaled to the
 * requested size, and those views must still draw afterwards.
 */
package com.ixritec.vinylrecordfingerdj;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenShotTakerTest {
  private final ScreenShotTaker mTaker = new ScreenShotTaker();

  @Test
  public void takesBitmapOfLaidOutView() {
    View scene = SceneControllerActivityTest.launch().get().mSceneStart.getView();
    Bitmap shot = mTaker.takeViewScreenShot(scene);
    assertEquals(scene.getWidth(), shot.getWidth());
    assertEquals(scene.getHeight(), shot.getHeight());
  }

  @Test
  public void noBitmapOfNoViewOrEmptyView() {
    SceneControllerActivity a = SceneControllerActivityTest.launch().get();
    assertNull(mTaker.takeViewScreenShot(null));
    // The end scene has never been shown, so it was never laid out and its width is 0.
    assertEquals(0, a.mSceneEnd.getView().getWidth());
    assertNull(mTaker.takeViewScreenShot(a.mSceneEnd.getView()));
  }

  @Test
  public void leavesElementsOutAndRescales() {
    View scene = SceneControllerActivityTest.launch().get().mSceneStart.getView();
    Bitmap shot = mTaker.takeScreenShotWithoutElements(scene, new Integer[]{R.id.but_start, R.id.but_more}, 60, 40);
    assertEquals(60, shot.getWidth());
    assertEquals(40, shot.getHeight());
    // Views left out of the shot must be drawable again afterwards.
    assertFalse(scene.findViewById(R.id.but_start).willNotDraw());
    assertFalse(scene.findViewById(R.id.but_more).willNotDraw());
  }
}
