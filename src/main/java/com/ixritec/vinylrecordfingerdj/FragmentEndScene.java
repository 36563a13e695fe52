/*
 * Inflates the end-scene layout and otherwise relies on the base FragmentScene behaviour. Its
 * public share_text field is not read within this class.
 */
package com.ixritec.vinylrecordfingerdj;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FragmentEndScene extends SceneControllerActivity.FragmentScene<SceneControllerActivity> {
  public String share_text;
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.layout_end_scene, container, false);
    return v;
  }
}
