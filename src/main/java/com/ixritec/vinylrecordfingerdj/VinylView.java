/*
 * Shows an image turned by vinylrotation degrees around the public pivot point mPivotX, mPivotY.
 * startRotate drives that angle through an ObjectAnimator, which calls setVinylrotation on each
 * frame. setVinylrotation wraps the angle and invalidates the view, so onDraw redraws the image at
 * the new angle.
 */
package com.ixritec.vinylrecordfingerdj;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class VinylView extends ImageView {

    public VinylView(Context context) {
        super(context);
    }
    public VinylView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public VinylView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    private boolean callSuperOnDraw = true;
    @Override
    public void onDraw(Canvas canvas) {
        // The canvas is rotated before the image is drawn, so the whole image turns; callers must
        // set the pivot, or it stays at the top-left corner.
        canvas.rotate(vinylrotation, mPivotX, mPivotY);
        super.onDraw(canvas);

    }

    public float mPivotX, mPivotY;

    public float vinylrotation;

    public void setVinylrotation(float v){
        // Wraps the angle by whole turns, e.g. 725 becomes 5 and -30 becomes 330.
        if (v>=360) {
            int rotateNum = (int) (v/360f);
            v -= rotateNum*360f;
        }else if (v<0){
            int rotateNum = (int) (v/-360f);
            if (rotateNum==0)
                rotateNum = 1;
            v += rotateNum*360f;
        }
        vinylrotation = v;
        invalidate();
    }

    private ObjectAnimator mRotator;
    public void startRotate(){
        callSuperOnDraw = false;
        stopRotate();
        // The animator finds setVinylrotation by this property name and spins one full turn every
        // 800 ms, linearly and endlessly, starting from the current angle.
        mRotator = ObjectAnimator.ofFloat(this, "vinylrotation", vinylrotation,vinylrotation+360f);
        mRotator.setDuration(800);
        mRotator.setInterpolator(new LinearInterpolator());
        mRotator.setRepeatCount(ObjectAnimator.INFINITE);
        mRotator.start();
    }

    public void stopRotate(){
        if (mRotator!=null) {
            mRotator.setRepeatCount(0);
            mRotator.cancel();
        }
    }
}
