/*
 * Runs the turntable screen. The play and pause buttons drive a VinylAudioPlayer, and the player's
 * start and stop callbacks flip the play/pause ViewSwitcher, lock or unlock track choosing, and
 * start or stop the vinyl's rotation. Choosing a track sends a content-picker intent through the
 * activity, whose onActivityResult hands the returned Uri back to onNewTrackSelected. The
 * VinylTouchScratcher that links player and vinyl is created only once layout has given the vinyl
 * a size, and scene hide or show toggles the controls.
 */
package com.ixritec.vinylrecordfingerdj;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.ViewSwitcher;

public class FragmentGameScene extends SceneControllerActivity.FragmentScene<SceneControllerActivity> {
  private View mButtonPlay;
  private View mButtonPause;
  public View mButtonChooseTrack;
  public VinylAudioPlayer mPlayer;
  private VinylView mVinyl;
  private ViewSwitcher mPPSwitcher;
  private VinylTouchScratcher mScratcher;

  /**
   * Request code that the activity's onActivityResult compares against to route a picked audio
   * file to this scene.
   */
  public static final int
    AUDIO_REQUEST = 4012;
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    RelativeLayout v = (RelativeLayout) inflater
      .inflate(R.layout.layout_game_scene, container, false);
    mPPSwitcher = (ViewSwitcher) v.findViewById(R.id.pp_switch);
    mVinyl = (VinylView) v.findViewById(R.id.vinyl);
    mPlayer = new VinylAudioPlayer(mActivity, R.raw.bit);
    mButtonPlay = v.findViewById(R.id.but_play);
    mButtonPlay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The button and vinyl changes happen later in onPlayStart, after the player reports that
        // playback began.
        mPlayer.play();
      }
    });
    mButtonPause = v.findViewById(R.id.but_pause);
    mButtonPause.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mButtonChooseTrack.setEnabled(true);
        mPlayer.pause();
        mVinyl.stopRotate();
        mVinyl.setEnabled(false);
        // showPrevious returns the switcher from the pause button to the play button that
        // onPlayStart's showNext replaced.
        mPPSwitcher.showPrevious();
      }
    });
    mButtonChooseTrack = v.findViewById(R.id.but_choose_track);
    mButtonChooseTrack.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent_upload = new Intent();
        intent_upload.setType("audio/*");
        intent_upload.setAction(Intent.ACTION_GET_CONTENT);
        mActivity.startActivityForResult(intent_upload, AUDIO_REQUEST);
      }
    });

    mPlayer.setOnPlayStopCallback(new VinylAudioPlayer.VinylAudioPlayerCallback() {
      @Override
      public void onPlayStopped() {
        // The view changes are posted to the views' message queue rather than made directly inside
        // the player callback.
        mPPSwitcher.post(new Runnable() {
          @Override
          public void run() {
            mButtonChooseTrack.setEnabled(true);
            mVinyl.setEnabled(false);
            mVinyl.stopRotate();
            mPPSwitcher.setDisplayedChild(0);
          }
        });
      }

      @Override
      public void onPlayStart() {
        mVinyl.getHandler().post(new Runnable() {
          @Override
          public void run() {
            mButtonChooseTrack.setEnabled(false);
            mVinyl.setEnabled(true);
            mVinyl.startRotate();
            mPPSwitcher.showNext();
          }
        });
      }

      @Override
      public void onPlayError(String err) {
        Toast.makeText(mActivity, err, Toast.LENGTH_SHORT).show();
      }
    });
    return v;
  }

  @Override
  public void onLayoutInflated() {
    // The pivot is the vinyl's centre, so a 400x400 view gives (200, 200). The sizes are non-zero
    // only after layout, which is why this runs here and not in onCreateView.
    mVinyl.mPivotX = mVinyl.getWidth() / 2;
    mVinyl.mPivotY = mVinyl.getHeight() / 2;
    mScratcher = new VinylTouchScratcher(mPlayer, mVinyl);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (mPlayer != null) mPlayer.release();
    if (mScratcher != null) mScratcher.release();
  }

  public void onNewTrackSelected(Uri audioFile) {
    // A false result means the player rejected the file, and the user is told the format is not
    // supported.
    if (!mPlayer.setTargetAudioFile(audioFile)) {
      String err = getString(R.string.format_not_supported);
      Toast.makeText(mActivity, err, Toast.LENGTH_SHORT).show();
    }
  }

  public void showFormatNotSuppErr(String err) {
    Toast.makeText(mActivity, err, Toast.LENGTH_SHORT).show();
  }

  @Override
  public void onSceneShow(boolean isPausing) {
    mButtonChooseTrack.setEnabled(true);
    mButtonPlay.setEnabled(true);
    mButtonPause.setEnabled(true);
    mVinyl.setEnabled(false);
  }

  @Override
  public void onSceneHide(boolean isPausing) {
    mButtonChooseTrack.setEnabled(false);
    mButtonPlay.setEnabled(false);
    mButtonPause.setEnabled(false);
    // Hiding happens on an activity pause as well as on a scene change, so playback stops in both
    // cases.
    mPlayer.stop();
  }
}
