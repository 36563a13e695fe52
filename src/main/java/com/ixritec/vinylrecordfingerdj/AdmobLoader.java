/*
 * Requests ads through Google Mobile Ads. loadAd prepares an interstitial that reloads after every
 * close and fills a banner in the host activity, and the lifecycle methods pass pause, resume and
 * destroy on to that banner. If ads are off or Play services are unavailable, both ad fields stay
 * null, and the later null checks cover that case.
 */
package com.ixritec.vinylrecordfingerdj;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class AdmobLoader {
  private InterstitialAd mInterstitial;
  private AdView mAdView;
  public boolean isAdEnabled;

  public AdmobLoader(boolean enable) {
    isAdEnabled = enable;
  }

  /**
   * Returns this so construction and loading chain into one expression. The context must be an
   * Activity, because the banner is found with findViewById on it.
   */
  public AdmobLoader loadAd(final Context context, int ad_view_id, boolean showAtStart) {
    if (!isAdEnabled || GooglePlayServicesUtil
            .isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS)
      return this;

    mInterstitial = new InterstitialAd(context);
    mInterstitial.setAdUnitId(context.getString(R.string.ad_banner_id_interstitial));

    AdRequest.Builder intsBuilder = new AdRequest.Builder();
    final AdRequest adRequest = intsBuilder.build();
    mInterstitial.setAdListener(new AdListener() {
      @Override
      public void onAdClosed() {
        // Reloading on close keeps an ad ready for the next showInterstitial call.
        mInterstitial.loadAd(adRequest);
      }
    });

    mInterstitial.loadAd(adRequest);
    // The first check runs at 5000 ms and then repeats every 2000 ms until the ad has loaded. For
    // example, an ad ready at 6 s is shown at the 7 s check.
    if (showAtStart) {
      final Handler show_adHandler = new Handler();
      final Runnable runAdsShowning = new Runnable() {
        @Override
        public void run() {
          if (mInterstitial.isLoaded()) mInterstitial.show();
          else{
            show_adHandler.postDelayed(this, 2000);
          }
        }
      };
      show_adHandler.postDelayed(runAdsShowning, 5000);
    }

    mAdView =
      (AdView) ((Activity) context).findViewById(ad_view_id);
    AdRequest.Builder builder = new AdRequest.Builder();
    mAdView.loadAd(builder.build());
    return this;
  }

  protected void onDestroy() {
    if (mAdView != null) mAdView.destroy();
  }

  public void onResume() {
    if (mAdView != null) mAdView.resume();
  }

  public void onPause() {
    if (mAdView != null) mAdView.pause();
  }

  /**
   * The ad is shown only if it has finished loading when the delay ends; otherwise nothing
   * happens.
   */
  public void showInterstitialDelayed(int delay) {
    final Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        showInterstitial();
      }
    }, delay);
  }

  public void showInterstitial() {
    if (mInterstitial!= null && mInterstitial.isLoaded()) {
      mInterstitial.show();
    }
  }
}
