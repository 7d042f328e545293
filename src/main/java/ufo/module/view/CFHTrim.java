/*
 * Horizontal trim slider whose sliderX follows the value, so the minimum sits at the left edge and
 * the maximum keeps the whole slider visible at the right.
 */
package ufo.module.view;

import android.content.Context;
import android.util.AttributeSet;

public class CFHTrim extends CFTrim {

    public CFHTrim(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void updateOffset() {
        sliderX = (value - minValue) * scale;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec) - slider.getWidth();
        // For example, width 330, a slider 10 px wide and range 0..32 give scale 10, so value 16
        // puts sliderX at 160.
        scale = width * 1f / (maxValue - minValue);
        updateOffset();
    }

}
