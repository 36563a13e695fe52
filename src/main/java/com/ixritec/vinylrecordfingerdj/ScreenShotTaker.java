/*
 * Renders a view into an ARGB_8888 bitmap by drawing it onto a canvas, and can optionally hide
 * chosen child views and rescale the result.
 */
package com.ixritec.vinylrecordfingerdj;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ScreenShotTaker {
  public static int LANSCAPE_DEAULT_SCR_WIDTH = 600;
  public static int LANSCAPE_DEAULT_SCR_HEIGHT = 380;

  public static int PORTRAIT_DEAULT_SCR_WIDTH = 240;
  public static int PORTRAIT_DEAULT_SCR_HEIGTH = 240;

  public Bitmap takeViewScreenShot(View v) {
    if (v == null) return null;

    int width  = v.getWidth();
    int height = v.getHeight();

    // A view that has not been laid out has zero size, and createBitmap rejects zero dimensions,
    // so null is returned instead.
    if (width == 0 || height == 0) {
      return null;
    }

    Bitmap bitmap   = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas c        = new Canvas(bitmap);
    v.draw(c);
    return bitmap;
  }

  public Bitmap takeScreenShotWithoutElements(View v, Integer[] elementsIds) {
    return takeScreenShotWithoutElements(v, elementsIds, 0, 0);
  }

  public Bitmap takeScreenShotWithoutElements(View v, Integer[] elementsIds,
                                              int newWidth, int newHeight) {
    View[] tempEls = new View[elementsIds.length];
    for (int i = 0; i < elementsIds.length; i++) {
      View invisible = v.findViewById(elementsIds[i]);
      tempEls[i] = invisible;
      // setWillNotDraw(true) skips each listed element's own drawing during the capture, and the
      // flag is restored afterwards.
      invisible.setWillNotDraw(true);
    }
    Bitmap result = takeViewScreenShot(v);
    // Scaling applies only when both sizes are non-zero, for example 600x380. The shorter overload
    // passes 0, 0 to keep the original size.
    if (newWidth != 0 && newHeight != 0) {
      Bitmap rescaled = Bitmap.createScaledBitmap(result, newWidth, newHeight,true);
      result.recycle();
      result = rescaled;
    }
    for (int i = 0; i < tempEls.length; i++)
      tempEls[i].setWillNotDraw(false);
    return result;
  }
}
