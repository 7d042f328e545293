/*
 * Adapts PacketParser.PacketListener to UFOSDK by forwarding each of the three callbacks,
 * arguments unchanged, to the instance given at construction; calls arrive on the thread that runs
 * the parser.
 */
package alranix.ufo.sdk.util;

import alranix.ufo.sdk.UFOSDK;

/**
 * Hands the frames that the UDP link's parser finds to the SDK.
 */
public class SdkCommandSink implements PacketParser.PacketListener {

    private final UFOSDK sdk;

    public SdkCommandSink(UFOSDK sdk) {
        this.sdk = sdk;
    }

    @Override
    public void onData(int msgId, int datatype, byte[] data, int offset) {
        sdk.onData(msgId, datatype, data, offset);
    }

    @Override
    public void onVideoInfoChange(int type, int resolutionIndex) {
        sdk.onVideoInfoChange(type, resolutionIndex);
    }

    @Override
    public void didLostVideoData() {
        sdk.didLostVideoData();
    }
}
