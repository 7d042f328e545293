/*
 * Reassembles frames from a byte stream in a growing buffer. parse appends each read, cuts out
 * every complete frame, passes it to handle, and moves the unfinished tail to the front for the
 * next read. handle passes non-video frames straight to the listener. For video frames it tracks
 * codec, resolution and sequence across calls, and reset clears them. All listener calls run
 * inside the synchronized parse.
 */
package alranix.ufo.sdk.util;

import java.util.Arrays;

/**
 * Cuts whole frames (see PacketBuilder) out of a link's reads, which may split or join them. A
 * video frame's payload starts with codec, resolution index and a 2-byte sequence (LE); these
 * are stripped, a change of codec or index is reported first, and on the UDP link a sequence
 * that is not the last + 1 reports lost data.
 */
public class PacketParser {

    public interface PacketListener {

        void onData(int msgId, int datatype, byte[] data, int offset);

        void onVideoInfoChange(int type, int resolutionIndex);

        void didLostVideoData();
    }

    private static final int MAX_PAYLOAD = 8 * 1024 * 1024;

    private final PacketListener listener;
    private byte[] buffer = new byte[64 * 1024];
    private int length;
    private int codec, resolution, sequence;

    public PacketParser(PacketListener listener) {
        this.listener = listener;
        reset();
    }

    public synchronized void reset() {
        length = 0;
        codec = resolution = sequence = -1;
    }

    public synchronized void parse(byte[] data, int count) {
        if (length + count > buffer.length) {
            // Grows to double or to exactly what is needed: 60000 bytes kept plus 10000 new in a
            // 65536 buffer gives 131072.
            buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, length + count));
        }
        System.arraycopy(data, 0, buffer, length, count);
        length += count;

        int pos = 0;
        while (true) {
            // Bytes before a frame start are skipped.
            while (pos < length && buffer[pos] != (byte) 0xA5) {
                pos++;
            }
            if (length - pos < PacketBuilder.HEADER_SIZE) {
                break;
            }
            int size = PacketBuilder.readInt(buffer, pos + 6);
            // A negative or oversized length means this 0xA5 was not a frame start; moving on one
            // byte resynchronizes.
            if (size < 0 || size > MAX_PAYLOAD) {
                pos++;
                continue;
            }
            int end = pos + PacketBuilder.HEADER_SIZE + size;
            // An incomplete frame stays in the buffer from pos and is finished by a later read.
            if (end > length) {
                break;
            }
            handle(buffer[pos + 1] & 0xFF, PacketBuilder.readInt(buffer, pos + 2),
                    Arrays.copyOfRange(buffer, pos + PacketBuilder.HEADER_SIZE, end));
            pos = end;
        }
        System.arraycopy(buffer, pos, buffer, 0, length - pos);
        length -= pos;
    }

    private void handle(int msgId, int datatype, byte[] payload) {
        if (msgId != 96 && msgId != 101) {
            listener.onData(msgId, datatype, payload, 0);
            return;
        }
        // Video payloads shorter than the 4-byte video header are dropped without a callback.
        if (payload.length < 4) {
            return;
        }
        int type = payload[0] & 0xFF;
        int index = payload[1] & 0xFF;
        int seq = PacketBuilder.readShort(payload, 2);
        if (type != codec || index != resolution) {
            codec = type;
            resolution = index;
            listener.onVideoInfoChange(type, index);
        }
        // sequence is -1 after reset, so the first frame never reports a loss, and the & 0xFFFF
        // lets 65535 be followed by 0. Msg 96 updates the sequence but never reports a loss.
        if (msgId == 101 && sequence >= 0 && seq != ((sequence + 1) & 0xFFFF)) {
            listener.didLostVideoData();
        }
        sequence = seq;
        listener.onData(msgId, datatype, Arrays.copyOfRange(payload, 4, payload.length), 0);
    }
}
