/*
 * Base for trim sliders. It holds an integer value in minValue..maxValue, starting mid-range, and
 * draws a slider bitmap at an offset that subclasses derive from the value in updateOffset. Each
 * step changes the value by one and moves the slider at once.
 */
package ufo.module.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

public abstract class CFTrim extends View {

    protected Bitmap slider;
    protected float sliderX;
    protected float sliderY;
    protected int maxValue;
    protected int minValue;
    protected float scale;
    protected int value;

    public CFTrim(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.style_trim);
        readAttributes(a);
        a.recycle();
    }

    protected abstract void updateOffset();

    protected void readAttributes(TypedArray a) {
        maxValue = a.getInteger(R.styleable.style_trim_trim_max, 32);
        minValue = a.getInteger(R.styleable.style_trim_trim_min, 0);
        // For example, min 0 and max 32 give 16; integer division rounds odd ranges down.
        value = minValue + (maxValue - minValue) / 2; // start from middle value
        int sliderImage = a.getResourceId(R.styleable.style_trim_trim_slider, 0);
        slider = BitmapFactory.decodeResource(getResources(), sliderImage);
    }

    /**
     * Stops at minValue, so further calls return the same value without redrawing.
     */
    public int decrementValue() {
        if (value > minValue) {
            value--;
            updateOffset();
        }
        return value;
    }

    public int incrementValue() {
        if (value < maxValue) {
            value++;
            updateOffset();
        }
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // sliderX and sliderY give the bitmap's top-left corner.
        canvas.drawBitmap(slider, sliderX, sliderY, null);
    }
    /**
     * These setters only store the field; the slider moves at the next updateOffset, which a step
     * or a measure pass triggers.
     */
    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }
    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }
    public void setValue(int value) {
        this.value = value;
    }

}
