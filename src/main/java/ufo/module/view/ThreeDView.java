/*
 * Image view that can also paint one bitmap either across the whole screen or twice side by side,
 * once for each eye. The target rectangles come from the display size at construction, not from
 * the view's own bounds.
 */
package ufo.module.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.ImageView;

/**
 * 设置虚拟现实切换场景3D模式左右眼视野显示
 */

public class ThreeDView extends ImageView {

    Bitmap bitmap;
    Rect fullRect;
    Rect leftRect;
    Rect rightRect;
    int screenWidth;
    int screenHeight;
    boolean dual;

    public ThreeDView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initRects(context);
    }

    private void initRects(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        fullRect = new Rect(0, 0, screenWidth, screenHeight);
        // Each half is screen width / 2 wide and 3/8 of screen width tall, a 4:3 box centred
        // vertically. On a 1920 by 1080 screen the left one spans x 0..960 and y 180..900.
        int height = 3 * screenWidth / 8;
        int top = (screenHeight - height) / 2;
        leftRect = new Rect(0, top, screenWidth / 2, height + top);
        rightRect = new Rect(screenWidth / 2, top, screenWidth, height + top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            if (dual) {
                canvas.drawBitmap(bitmap, null, leftRect, null);
                canvas.drawBitmap(bitmap, null, rightRect, null);
            } else {
                canvas.drawBitmap(bitmap, null, fullRect, null);
            }
        }
    }

    public void setBitmap(Bitmap bitmap) {
        // A null bitmap is ignored, so the last frame stays on screen; postInvalidate lets frames
        // arrive from any thread.
        if (bitmap != null) {
            this.bitmap = bitmap;
            postInvalidate();
        }
    }

    public void setDual(boolean dual) {
        this.dual = dual;
        // Unlike postInvalidate, invalidate must be called on the UI thread.
        invalidate();
    }

}
