/*
 * Builds the eight-byte flight-control frame from five channel values and three trims. channels[0]
 * is a bit mask edited by the set, clear and toggle methods, and channels 1 to 4 carry roll,
 * pitch, throttle and yaw. initDefaults must run before the first buildPacket so the frame has its
 * header and trailer and the sticks start centred at 128. buildPacket then offsets, clamps and
 * checksums the values into one reused array.
 */
package alranix.ufo;

import android.util.Log;

public class ControlPacket {

    //取值的范围是 ==>[0-255]
    public int channels[] = new int[5];

    private byte packet[] = new byte[8];

    public int gear = 1;
    public int yawTrim = 0;
    public int rollTrim = 0;
    public int pitchTrim = 0;

    public static int SIZE_SMALL = 64;
    public static int SIZE_MEDIUM = 128;
    public static int SIZE_LARGE = 256;

    /**
     * Formats each byte as two lowercase hex digits and a space; the mask stops sign extension, so
     * 0x99 prints as "99" rather than "ffffff99".
     */
    public static String toHex(byte[] buffer) {
        StringBuffer sb = new StringBuffer();

        for (byte b : buffer) {
            sb.append(String.format("%02x", b & 0xff) + " ");
        }
        return sb.toString();
    }

    /**
     * XORs bytes 1 through length-3, which for the eight-byte frame is bytes 1 to 5, skipping the
     * header, the checksum slot and the trailer.
     */
    private byte checksum(byte[] buf) {
        int ret = 0;
        for (int i = 1; i < buf.length - 2; i++) {
            ret ^= buf[i];
        }
        return (byte) (ret & 0xFF);
    }

    public void initDefaults() {
        packet[0] = 0x66;// 包头
        packet[1] = 0x00;// 滚转
        packet[2] = 0x00;// 俯仰
        packet[3] = 0x00;// 油门
        packet[4] = 0x00;// 偏航
        packet[5] = 0x00;// 控制位
        packet[6] = 0x00;// 校验码
        packet[7] = (byte) 0x99;// 包尾

        channels[1] = SIZE_MEDIUM;
        channels[2] = SIZE_MEDIUM;
        channels[3] = SIZE_MEDIUM;
        channels[4] = SIZE_MEDIUM;
    }

    /**
     * 判断控制位中的某一位是否置位
     *
     * @param index 位序号
     * @return 该位是否为 1
     */
    public boolean isChannelSet(int index) {
        return (channels[0] & (0x1 << index)) != 0;
    }

    /**
     * 将包头、包尾设为 0xCC / 0x33
     */
    public void setIdleFlags() {
        packet[0] = (byte) 0xCC;// 包头
        packet[7] = 0x33;// 包尾
    }

    public void setChannelBit(int channelIndex) {
        channels[0] = channels[0] | (0x01 << channelIndex);
    }

    public void clearChannelBit(int channelIndex) {
        channels[0] = channels[0] & ~(0x01 << channelIndex);
    }

    public byte[] buildPacket() {
        int scale = 64;
        int roll = channels[1];
        int pitch = channels[2];
        int thr = channels[3];
        int yaw = channels[4];

        // Throttle gets no trim or offset. Centred roll of 128 with zero trim gives 128 - 64 = 64;
        // sums clamp to 0x00-0xFF.
        roll = roll + rollTrim - scale;
        pitch = pitch + pitchTrim - scale;
        yaw = yaw + yawTrim - scale;

        // Example: roll 20 with trim -10 gives 20 - 10 - 64 = -54, which is sent as 0.
        packet[1] = (byte) (roll > 0xFF ? 0xFF : roll < 0 ? 0 : roll);
        packet[2] = (byte) (pitch > 0xFF ? 0xFF : pitch < 0 ? 0 : pitch);
        packet[3] = (byte) (thr > 0xFF ? 0xFF : thr);
        packet[4] = (byte) (yaw > 0xFF ? 0xFF : yaw < 0 ? 0 : yaw);

        packet[5] = (byte) channels[0];
        packet[6] = checksum(packet);

        Log.e("send  : ", toHex(packet));
        // Returns the internal array itself, so the next call rewrites the bytes a caller still
        // holds.
        return packet;
    }

    public void toggleChannelBit(int channelIndex) {
        // Flips one bit: from 0, toggling bit 2 gives 4, and toggling it again gives 0.
        channels[0] = channels[0] ^ (0x01 << channelIndex);
    }
}
