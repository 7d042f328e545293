/*
 * Serializes control-link messages into byte arrays with little-endian fields. The build overloads
 * wrap their arguments in a command payload through command, which then wraps that payload in a
 * frame. frame is also called directly for other message ids, and the read helpers decode the same
 * layout for PacketParser.
 */
package alranix.ufo.sdk.util;

/**
 * Builds whole frames for the control link. A frame is byte 0 0xA5, byte 1 msgId, bytes 2-5
 * datatype (int32 LE), bytes 6-9 payload length (int32 LE), then the payload. A command (msgId
 * 100) payload is byte 0 direction (0 request), bytes 1-2 command id LE, bytes 3-4 argument
 * length LE, then the arguments.
 */
public final class PacketBuilder {

    public static final int HEADER_SIZE = 10;
    public static final int MSG_COMMAND = 100;

    private PacketBuilder() {
    }

    public static byte[] build(short command) {
        return command(command, new byte[0]);
    }

    public static byte[] build(short command, int arg) {
        // Each int argument keeps only its low byte, so 300 is sent as 44.
        return command(command, new byte[]{(byte) arg});
    }

    public static byte[] build(short command, int arg1, int arg2) {
        return command(command, new byte[]{(byte) arg1, (byte) arg2});
    }

    public static byte[] build(short command, byte arg, byte[] args) {
        byte[] all = new byte[args.length + 1];
        all[0] = arg;
        System.arraycopy(args, 0, all, 1, args.length);
        return command(command, all);
    }

    private static byte[] command(short command, byte[] args) {
        // Byte 0 is left 0, the request direction. Two arguments give a 7-byte payload and a
        // 17-byte frame.
        byte[] payload = new byte[5 + args.length];
        writeShort(payload, 1, command);
        writeShort(payload, 3, args.length);
        System.arraycopy(args, 0, payload, 5, args.length);
        return frame(MSG_COMMAND, 0, payload);
    }

    public static byte[] frame(int msgId, int datatype, byte[] payload) {
        byte[] frame = new byte[HEADER_SIZE + payload.length];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) msgId;
        writeInt(frame, 2, datatype);
        writeInt(frame, 6, payload.length);
        System.arraycopy(payload, 0, frame, HEADER_SIZE, payload.length);
        return frame;
    }

    /**
     * User and password, each NUL-padded (or cut) to 32 bytes.
     */
    public static byte[] loginPayload(String user, String password) {
        byte[] payload = new byte[64];
        // getBytes uses the platform charset, and the 32-byte cut counts bytes, not characters.
        byte[] u = user.getBytes();
        byte[] p = password.getBytes();
        System.arraycopy(u, 0, payload, 0, Math.min(u.length, 32));
        System.arraycopy(p, 0, payload, 32, Math.min(p.length, 32));
        return payload;
    }

    /**
     * The time in epoch seconds, 4 bytes LE.
     */
    public static byte[] keepAlivePayload() {
        byte[] payload = new byte[4];
        writeInt(payload, 0, (int) (System.currentTimeMillis() / 1000));
        return payload;
    }

    public static int readShort(byte[] buf, int offset) {
        return (buf[offset] & 0xFF) | (buf[offset + 1] & 0xFF) << 8;
    }

    public static int readInt(byte[] buf, int offset) {
        // The high half shifts into the sign bit, so bytes FF FF FF FF read as -1; PacketParser
        // relies on that to reject such sizes.
        return readShort(buf, offset) | readShort(buf, offset + 2) << 16;
    }

    private static void writeShort(byte[] buf, int offset, int value) {
        buf[offset] = (byte) value;
        buf[offset + 1] = (byte) (value >> 8);
    }

    private static void writeInt(byte[] buf, int offset, int value) {
        writeShort(buf, offset, value);
        writeShort(buf, offset + 2, value >> 16);
    }
}
