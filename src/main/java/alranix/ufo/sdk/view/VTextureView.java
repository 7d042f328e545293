/*
 * Adds nothing to TextureView; the two constructors let it be made in code or inflated from a
 * layout.
 */
package alranix.ufo.sdk.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

/**
 * The TextureView that TextureVideoDecoder draws the frames on.
 */
public class VTextureView extends TextureView {

    public VTextureView(Context context) {
        super(context);
    }

    public VTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
