/*
 * Turns finger drags on a record view into scratching. A touch on the ring between an inner and an
 * outer radius stops the view's rotation. Each drag then rotates the record by the change in
 * finger angle around the centre and feeds the peak angular speed into the player's "rate"
 * property. Rate changes reuse one ObjectAnimator and are posted to a private looper thread, so
 * they run in order and each replaces the previous one. Lifting the finger restores the playback
 * rate and resumes rotation unless the audio thread is stopped or paused.
 */
package com.ixritec.vinylrecordfingerdj;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

public class VinylTouchScratcher implements View.OnTouchListener {

    /**
     * Rate held while the finger keeps the record still, and the rate each scratch burst decays
     * to.
     */
    public static final int MIN_RATE = 1;
    public static final float MAX_SCRATCH_VELOCITY = 3000f;
    /**
     * Window in milliseconds over which the peak drag speed is collected before it becomes a rate.
     */
    public static final long SPEED_REGISTER_DUR = 37; //msec
    private float lastDegree;
    private float lastspeed;
    /**
     * lasttime times the previous move for speed; movetime starts the current SPEED_REGISTER_DUR
     * window.
     */
    private long lasttime, movetime;
    private VinylAudioPlayer mPlayer;
    private VinylView mVinylView;
    private float mBigRadius, mSmallRadius, mCenterXY;
    public VinylRateAnimatorThread mAnimatorThread;

    public VinylTouchScratcher(VinylAudioPlayer player, VinylView vinyl){
        mPlayer = player;
        // The speedup field initializer has already run before this constructor body, so the
        // animator exists here.
        speedup.setTarget(mPlayer);
        speedup.setPropertyName("rate");
        speedup.setInterpolator(new DecelerateInterpolator());
        mVinylView = vinyl;
        mVinylView.setOnTouchListener(this);
        mAnimatorThread = new VinylRateAnimatorThread();
        mAnimatorThread.start();
        // Radii come from the width at construction and assume a square view; width 600 gives
        // centre 300, outer 279.9, inner 114.
        mBigRadius = (vinyl.getWidth()/2)*0.933f;
        mSmallRadius = (vinyl.getWidth()/2)*0.38f;
        mCenterXY = (vinyl.getWidth()/2);
    }

    public void release(){
        mAnimatorThread.mHandler.getLooper().quit();
    }

    private float lastX = -1, lastY = -1;

    private boolean tapDownRegistered;
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        // True only when both coordinates differ from the previous event.
        boolean isMoving = !(x==lastX) && !(y==lastY);
        lastX = x; lastY = y;
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
                float tapRadius = (float)Math.sqrt(Math.pow(x-mCenterXY,2)+Math.pow(y-mCenterXY,2));
                // Only touches on the ring start a scratch; taps near the label or outside the
                // disc are ignored.
                boolean registerTap = tapRadius<=mBigRadius && tapRadius>=mSmallRadius;
                if (registerTap){
                    mVinylView.stopRotate();
                    movetime = lasttime = System.currentTimeMillis();
                    lastDegree = getTapAngle(x,y);
                    lastspeed = 0;
                    tapDownRegistered = true;
                    changeRateAsync(MIN_RATE, 200, false);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (tapDownRegistered){
                    if (!mPlayer.mAudioThread.isStopped && !mPlayer.mAudioThread.isPaused)
                        mVinylView.startRotate();
                    tapDownRegistered = false;
                    changeRateAsync(VinylAudioPlayer.PLAYBACK_RATE,400,false);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (tapDownRegistered && isMoving) {
                    long timenow = System.currentTimeMillis();
                    // Every 37+ ms the peak speed becomes a rate; a peak of 0.5 degrees per ms
                    // gives round(PLAYBACK_RATE*0.5), and slowDown then decays it to MIN_RATE.
                    if ((timenow-movetime)>SPEED_REGISTER_DUR) {
                        movetime = timenow;
                        Log.d("AZA", "SPEED_REGISTER_DUR");

                        int rate = Math.round(VinylAudioPlayer.PLAYBACK_RATE * lastspeed);
                        changeRateAsync(rate, 140, true);
                        lastspeed = 0;
                    }
                    long timeleft = (timenow-lasttime);
                    float tapAngle = getTapAngle(x, y);

                    float direction = getDirection(lastDegree, tapAngle);
                    float anglediff = Math.abs(lastDegree-tapAngle);
                    float newvinyl = (mVinylView.vinylrotation+(anglediff*direction));
                    mVinylView.setVinylrotation(newvinyl);
                    // Degrees per millisecond since the previous move event.
                    float anglespeed = (anglediff / timeleft);

                    lasttime = timenow;
                    lastDegree = tapAngle;
                    lastspeed = Math.max(anglespeed, lastspeed);
                }
                break;
        }
        return true;
    }

    private float getDirection(float fromdegree, float todegree){
        if (fromdegree<todegree) return 1;
        else return -1;
    }

    /**
     * acos of the dot product with the unit x vector gives 0 to 180 degrees; points above the
     * centre are mapped to 180 to 360, so a point directly above gives 270.
     */
    private float getTapAngle(float x, float y){
        float tapVectorX = x-mCenterXY;
        float tapVectorY = y-mCenterXY;
        float stcVectorX = 1;
        float stcVectorY = 0;
        double dotProduct = tapVectorX*stcVectorX + tapVectorY*stcVectorY;
        double tapVectorMod = Math.sqrt(Math.pow(tapVectorX,2) + Math.pow(tapVectorY,2));
        double stcVectorMod = Math.sqrt(Math.pow(stcVectorX,2) + Math.pow(stcVectorY,2));
        double cosA = (dotProduct/tapVectorMod)*stcVectorMod;
        float tapAngle = (float) Math.toDegrees(Math.acos(cosA));
        boolean isBelowCenter = y>=mCenterXY; // if y above center point, get angle by subtracting the above calculated angle from 360
        if(!isBelowCenter)
            tapAngle = 360f-tapAngle;
        return tapAngle;
    }

    private ObjectAnimator speedup = new ObjectAnimator();
    public void changeRate(int finalRate, long dur, boolean slowDown){
        // Listeners are removed before cancel, because cancel fires onAnimationEnd and would
        // otherwise start an old slowDown chain.
        speedup.removeAllListeners();
        speedup.cancel();
        speedup.setIntValues(mPlayer.rate, finalRate);
        speedup.setDuration(dur);
        if (slowDown)
            speedup.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Ends a burst by easing to MIN_RATE over 100 ms, with no further chaining.
                    changeRate(MIN_RATE,100,false);
                }
            });
        speedup.start();
    }
    public void changeRateAsync(final int finalRate,final long dur,final boolean slowDown){
        // All animator calls happen on this one looper thread, which an ObjectAnimator needs in
        // order to run.
        mAnimatorThread.mHandler.post(new Runnable() {
            @Override
            public void run() {
                changeRate(finalRate,dur,slowDown);
            }
        });
    }


    /**
     * mHandler is assigned only inside run(), once the looper is prepared.
     */
    public class VinylRateAnimatorThread extends Thread {
        Handler mHandler;

        @Override
        public void run() {
            Looper.prepare();
            mHandler = new Handler();
            Looper.loop();
        }
    }
}
