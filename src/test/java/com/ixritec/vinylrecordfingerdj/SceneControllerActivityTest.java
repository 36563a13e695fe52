package com.ixritec.vinylrecordfingerdj;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SceneControllerActivityTest {
  @Test
  public void launchShowsStartScene() {
    SceneControllerActivity a = Robolectric.setupActivity(SceneControllerActivity.class);
    assertEquals(0, a.mCurrentSceneIndex);
    assertNotNull(a.mSceneEnd);
  }
}
