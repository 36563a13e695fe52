/*
 * Hosts three fragment scenes in a ViewFlipper and moves between them with slide animations,
 * tracking the shown child in mCurrentSceneIndex. Each move calls onSceneHide on the leaving
 * scene, flips, then calls onSceneShow on the arriving scene. The arriving scene is also hooked to
 * its in-animation so that onSceneAppear fires when the slide ends. Activity pause, resume and
 * destroy are relayed to the current scene, the Sharer and the ad loader, and activity results go
 * to the Sharer and the game scene.
 */
package com.ixritec.vinylrecordfingerdj;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

public class SceneControllerActivity extends ActionBarActivity {
  public Sharer mSharer;
  public AdmobLoader mAdLoader;

  public ViewFlipper mSceneFlipper;

  public FragmentStartScene mSceneStart;
  public FragmentGameScene mSceneGame;
  public FragmentEndScene mSceneEnd;

  public boolean isDestroyed;

  /**
   * Index into mAllScenes of the shown scene, reread from the flipper after every flip. The order
   * in mAllScenes must therefore match the flipper's child order.
   */
  public int mCurrentSceneIndex;

  /**
   * Both values are negative so they cannot clash with a real scene index passed to
   * setSceneFlipInAnim and flipFlipper.
   */
  private final int FLIP_NEXT      = -1,
                    FLIP_PREVIOUS  = -2;

  protected SparseArray<Animation> mFlipAnims;
  public Scene[] mAllScenes;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_scene_controller);
    mSceneFlipper = (ViewFlipper) findViewById(R.id.scene_flipper);

    String vkAppId = getString(R.string.vk_app_id);
    String folder = getString(R.string.app_name);
    mSharer = new Sharer(this, vkAppId, folder);

    mAdLoader = new AdmobLoader(true)
      .loadAd(this, R.id.down_ad_banner, false);

    initScenes();
    initSceneFlipAnimations(
      R.anim.slide_in_right, R.anim.slide_out_left,
      R.anim.slide_in_left, R.anim.slide_out_right
    );
  }

  //<editor-fold desc="INITIALIZATION">
  private void initScenes() {
    mSceneStart = (FragmentStartScene) getSupportFragmentManager().findFragmentById(R.id.start_scene);
    mSceneGame = (FragmentGameScene) getSupportFragmentManager().findFragmentById(R.id.game_scene);
    mSceneEnd = (FragmentEndScene) getSupportFragmentManager().findFragmentById(R.id.end_scene);
    mAllScenes = new Scene[]{mSceneStart, mSceneGame, mSceneEnd};
  }

  /**
   * Animations are keyed by their resource id, so later lookups must use one of these four R.anim
   * ids; any other id gets null from get.
   */
  private void initSceneFlipAnimations(int... animIds) {
    mFlipAnims = new SparseArray<>();
    for (int i = 0; i < animIds.length; i++) {
      int animId = animIds[i];
      Animation anim = AnimationUtils.loadAnimation(this, animId);
      mFlipAnims.append(animId, anim);
    }
  }
  //</editor-fold>

  //<editor-fold desc="FLIPPING SCENES">
  public void setSceneFlipInAnim(int animId, int dstScene) {
    // dstScene is FLIP_NEXT, FLIP_PREVIOUS or an absolute index. For example, with the current
    // index at 1, FLIP_PREVIOUS links the animation to mAllScenes[0].
    switch (dstScene) {
      case FLIP_PREVIOUS:
        mAllScenes[mCurrentSceneIndex - 1].linkSceneAnimation(mFlipAnims.get(animId));
        break;
      case FLIP_NEXT:
        mAllScenes[mCurrentSceneIndex + 1].linkSceneAnimation(mFlipAnims.get(animId));
        break;
      default: mAllScenes[dstScene].linkSceneAnimation(mFlipAnims.get(animId));
    }
    // The flipper runs the same Animation object the target scene listens to, which is how the
    // scene learns that its slide-in finished.
    mSceneFlipper.setInAnimation(mFlipAnims.get(animId));
  }

  public void setSceneFlipOutAnim(int animId) {
    mSceneFlipper.setOutAnimation(mFlipAnims.get(animId));
  }

  public void showNextScene() {
    setSceneFlipInAnim(R.anim.slide_in_right, FLIP_NEXT);
    setSceneFlipOutAnim(R.anim.slide_out_left);
    // Hide must reach the old scene and show the new one, since flipFlipper changes
    // mCurrentSceneIndex between the two calls.
    mAllScenes[mCurrentSceneIndex].onSceneHide(false);
    flipFlipper(FLIP_NEXT);
    mAllScenes[mCurrentSceneIndex].onSceneShow(false);
  }

  public void showPreviousScene() {
    setSceneFlipInAnim(R.anim.slide_in_left, FLIP_PREVIOUS);
    setSceneFlipOutAnim(R.anim.slide_out_right);
    mAllScenes[mCurrentSceneIndex].onSceneHide(false);
    flipFlipper(FLIP_PREVIOUS);
    mAllScenes[mCurrentSceneIndex].onSceneShow(false);
  }

  public void showSceneByIndex(int sceneIndex) {
    setSceneFlipInAnim(R.anim.slide_in_left, sceneIndex);
    setSceneFlipOutAnim(R.anim.slide_out_right);
    mAllScenes[mCurrentSceneIndex].onSceneHide(false);
    flipFlipper(sceneIndex);
    mAllScenes[mCurrentSceneIndex].onSceneShow(false);
  }

  private void flipFlipper(int toDirection) {
    switch (toDirection) {
      case FLIP_PREVIOUS: mSceneFlipper.showPrevious(); break;
      case FLIP_NEXT:     mSceneFlipper.showNext();     break;
      default:            mSceneFlipper.setDisplayedChild(toDirection); break;
    }
    // ViewFlipper wraps around, so showNext on the last child yields 0, and reading the index back
    // keeps it matched to what is actually displayed.
    mCurrentSceneIndex = mSceneFlipper.getDisplayedChild();
  }
  //</editor-fold>

  //<editor-fold desc="ACTIVITY LIFE">
  @Override
  protected void onDestroy() {
    super.onDestroy();
    isDestroyed = true;
    mSharer.onDestroy();
    mAdLoader.onDestroy();
  }

  @Override
  public void onPause() {
    super.onPause();
    // isPausing is true here to tell the scene this is an activity pause rather than a scene
    // change.
    mAllScenes[mCurrentSceneIndex].onSceneHide(true);
    mSharer.onPause();
    mAdLoader.onPause();
  }

  @Override
  public void onResume() {
    super.onResume();
    mAllScenes[mCurrentSceneIndex].onSceneShow(true);
    // onSceneAppear is called directly because no slide animation runs on resume.
    mAllScenes[mCurrentSceneIndex].onSceneAppear();
    mSharer.onResume();
    mAdLoader.onResume();
  }

  @Override
  public void onActivityResult(final int requestCode, int resultCode,
                         final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    mSharer.onActivityResult(requestCode, resultCode, data);
    // This runs for every result, so the choose-track button is re-enabled even after a cancelled
    // pick or a result for another request code.
    mSceneGame.mButtonChooseTrack.setEnabled(true);
    if (requestCode == FragmentGameScene.AUDIO_REQUEST && resultCode == RESULT_OK) {
      Uri uri = data.getData();
      mSceneGame.onNewTrackSelected(uri);
    }
  }

  @Override
  public void onBackPressed() {
    // A scene that returns true has handled back itself, and no interstitial is scheduled.
    if (mAllScenes[mCurrentSceneIndex].onBackPressed()) return;

    // The start scene exits, the game scene steps back, and the end scene jumps straight to index
    // 0. In every case an interstitial is tried one second later.
    switch (mCurrentSceneIndex) {
      case 0: finish(); break;
      case 1: showPreviousScene(); break;
      case 2: showSceneByIndex(0); break;
    }
    mAdLoader.showInterstitialDelayed(1000);
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)  {
    if (keyCode == KeyEvent.KEYCODE_MENU) {
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  //</editor-fold>

  public static class FragmentScene<SceneController> extends Fragment
    implements Scene {

    /**
     * Set in onAttach and nulled in onDetach, so it is null whenever the fragment is not attached.
     */
    protected SceneController mActivity;

    /**
     * The listener removes itself from the animation when it ends, so onSceneAppear fires once for
     * each linked slide.
     */
    private Animation.AnimationListener mInAnimListener;
    @Override
    public void onAttach(Activity activity) {
      super.onAttach(activity);
      mActivity = (SceneController)activity;
      mInAnimListener = new Animation.AnimationListener() {
        @Override
        public void onAnimationStart(Animation animation) {}
        @Override
        public void onAnimationEnd(Animation animation) {
          // clear on ended animation
          animation.setAnimationListener(null);
          onSceneAppear();
        }
        @Override
        public void onAnimationRepeat(Animation animation) {}
      };
    }

    @Override
    public void onViewCreated(final View v, Bundle savedInstanceState) {
      ViewTreeObserver vto = v.getViewTreeObserver();
      vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          // Before measurement the view can report zero size, so waiting for positive width and
          // height lets onLayoutInflated read real sizes.
          if (v.getHeight() <= 0 || v.getWidth() <= 0)
            return;

          // removeOnGlobalLayoutListener exists only from API 16; older versions need the earlier
          // method name.
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
          else
            v.getViewTreeObserver().removeGlobalOnLayoutListener(this);

          onLayoutInflated();
        }
      });
    }

    public void onLayoutInflated() {}

    @Override
    public void onDetach() {
      super.onDetach();
      mActivity = null;
    }

    @Override
    public void onSceneShow(boolean isResuming) {}

    @Override
    public void onSceneHide(boolean isPausing) {}

    @Override
    public void onSceneAppear() {}

    @Override
    public void linkSceneAnimation(Animation anim) {
      anim.setAnimationListener(mInAnimListener);
    }

    @Override
    public boolean onBackPressed() {
      return false;
    }

    public float getDimen(int dimenId) {
      return getResources().getDimension(dimenId);
    }

    /**
     * Returns null instead of throwing when the fragment has no view yet or its view is gone.
     */
    public View findViewById(int viewId) {
      return getView() != null? getView().findViewById(viewId) : null;
    }
  }

  /**
   * Callbacks the activity sends to scenes; onBackPressed returns true when the scene has consumed
   * the key.
   */
  interface Scene {
    void onSceneShow(boolean isResuming);
    void onSceneHide(boolean isPausing);
    void onSceneAppear();
    void linkSceneAnimation(Animation anim);
    boolean onBackPressed();
  }
}
