package alranix.ufo.sdk.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * Sends each control frame as one UDP datagram to the drone's fly control port.
 */
public class FlyControl {

    public static final int PORT = 8890;

    private DatagramSocket socket;
    private InetAddress address;

    public synchronized boolean open() {
        if (socket != null) {
            return true;
        }
        try {
            address = InetAddress.getByName(TcpConnection.host());
            socket = new DatagramSocket();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized boolean send(byte[] packet) {
        if (socket == null) {
            return false;
        }
        try {
            socket.send(new DatagramPacket(packet, packet.length, address, PORT));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public synchronized void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
