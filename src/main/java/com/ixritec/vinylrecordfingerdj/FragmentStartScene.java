/*
 * Title screen. Start loads the player's default track in the game scene and flips to the next
 * scene. More opens a store search, and falls back to the web page when no app handles the market
 * link.
 */
package com.ixritec.vinylrecordfingerdj;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentStartScene extends SceneControllerActivity.FragmentScene<SceneControllerActivity> {
  public View mButStart;
  public View mButMore;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.layout_start_scene, container, false);
    mButStart = v.findViewById(R.id.but_start);
    mButMore = v.findViewById(R.id.but_more);
    mButStart.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Both buttons are disabled on tap to block repeated taps. They are enabled again in
        // onSceneAppear, which runs when this scene's slide-in ends or the activity resumes.
        mButStart.setEnabled(false);
        mActivity.mSceneGame.mPlayer.useDefaultTrack();
        mActivity.showNextScene();
      }
    });

    mButMore.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        mButMore.setEnabled(false);
        try {
          startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("market://search?q=pub:SampleStudio")));
        } catch (ActivityNotFoundException e) {
          startActivity(new Intent(Intent.ACTION_VIEW,
            Uri.parse("http://play.google.com/store/search?q=pub:SampleStudio")));
        }
      }
    });
    return v;
  }

  @Override
  public void onSceneAppear() {
    mButStart.setEnabled(true);
    mButMore.setEnabled(true);
  }
}
