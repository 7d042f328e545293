package alranix.ufo.sdk.bk;

/**
 * The BK video session of the native SDK; opening and closing it are native calls.
 */
public class BKSDK {

    /**
     * Events of the BK session; the SDK listens with no handlers of its own.
     */
    public interface BKSDKCallback {
    }

    static {
        System.loadLibrary("UFOSDK");
    }

    public BKSDK(BKSDKCallback callback) {
    }

    public native int nativeVideoOpen();

    public native int nativeVideoClose();
}
