/*
 * Checks that PacketParser rebuilds messages from a byte stream no matter how reads split it. The
 * input is a stray byte, a built packet and two video frames, and the last eight bytes arrive one
 * per parse call. Each listener call is logged as a string, so a single list comparison checks
 * both the content and the order, including the video-info change and the lost-data report.
 */
package alranix.ufo.sdk.util;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PacketParserTest {

    /**
     * Listener calls in the order the parser makes them.
     */
    private final List<String> calls = new ArrayList<>();

    private final PacketParser parser = new PacketParser(new PacketParser.PacketListener() {
        @Override
        public void onData(int msgId, int datatype, byte[] data, int offset) {
            calls.add(msgId + " " + datatype + " " + Arrays.toString(data));
        }

        @Override
        public void onVideoInfoChange(int type, int resolutionIndex) {
            calls.add("info " + type + " " + resolutionIndex);
        }

        @Override
        public void didLostVideoData() {
            calls.add("lost");
        }
    });

    @Test
    public void framesAcrossSplitAndJoinedReads() throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(7); // not a frame start: skipped
        stream.write(PacketBuilder.build((short) 3857, 0, 1));
        stream.write(PacketBuilder.frame(101, 40, new byte[]{0, 2, 1, 0, 'x'}));
        stream.write(PacketBuilder.frame(101, 80, new byte[]{0, 2, 3, 0, 'y'}));
        byte[] bytes = stream.toByteArray();

        // The first read joins two frames and half the third; the rest comes a byte a read.
        int first = bytes.length - 8;
        // parse takes the buffer and a count of valid bytes, so a partial frame must be held until
        // later calls complete it.
        parser.parse(bytes, first);
        for (int i = first; i < bytes.length; i++) {
            parser.parse(new byte[]{bytes[i]}, 1);
        }

        // Each video frame's data keeps only its last byte: 'x' is 120 and 'y' is 121. The lost
        // report comes before the second frame.
        assertEquals(Arrays.asList("100 0 [0, 17, 15, 2, 0, 0, 1]", "info 0 2", "101 40 [120]",
                "lost", "101 80 [121]"), calls);
    }
}
