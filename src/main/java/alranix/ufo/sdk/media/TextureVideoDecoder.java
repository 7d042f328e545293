package alranix.ufo.sdk.media;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.TextureView;

/**
 * A VideoDecoder that also draws each frame, scaled to fill it, on a TextureView.
 */
public class TextureVideoDecoder extends VideoDecoder {

    private volatile TextureView textureView;

    public TextureVideoDecoder(int streamType, int width, int height) {
        super(streamType, width, height);
    }

    public void setTextureView(TextureView view) {
        textureView = view;
    }

    @Override
    protected void onFrame(long pointer, byte[] frame) {
        super.onFrame(pointer, frame);
        TextureView view = textureView;
        if (view == null || !view.isAvailable()) {
            return;
        }
        Canvas canvas = view.lockCanvas();
        if (canvas != null) {
            canvas.drawBitmap(toBitmap(frame, width, height), null,
                    new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            view.unlockCanvasAndPost(canvas);
        }
    }
}
