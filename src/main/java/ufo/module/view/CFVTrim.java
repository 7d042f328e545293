/*
 * Vertical trim slider whose sliderY grows with the value, so the minimum is at the top and the
 * maximum at the bottom with the slider fully shown.
 */
package ufo.module.view;

import android.content.Context;
import android.util.AttributeSet;

public class CFVTrim extends CFTrim {

    public CFVTrim(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void updateOffset() {
        sliderY = (value - minValue) * scale;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        float sliderSize = slider.getHeight() * 1f;
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // For example, height 330, a slider 10 px tall and range 0..32 give scale 10, so value 16
        // puts sliderY at 160.
        scale = (height - sliderSize) / (maxValue - minValue);

        updateOffset();
    }

}
