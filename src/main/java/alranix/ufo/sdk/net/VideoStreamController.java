/*
 * Keeps the UDP video link alive and feeds what arrives to a PacketParser. open makes the socket
 * and starts a receive thread. That thread sends a header-only frame of msgId 101 to the drone's
 * port each second and parses every datagram between sends. It stops when close shuts the socket,
 * because the blocked receive then ends the loop with an exception. The parser is made once per
 * controller and reset on every open.
 */
package alranix.ufo.sdk.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

import alranix.ufo.sdk.util.PacketBuilder;
import alranix.ufo.sdk.util.PacketParser;
import alranix.ufo.sdk.util.SdkCommandSink;

/**
 * The UDP video link. While open it sends an empty video frame (a hello) to the drone's video
 * port once a second, so the drone streams to this socket, and hands each datagram to its own
 * parser.
 */
public class VideoStreamController {

    public static final int PORT = 8889;
    private static final int HELLO_MILLIS = 1000;

    private final PacketParser parser;
    private DatagramSocket socket;

    public VideoStreamController(SdkCommandSink sink) {
        parser = new PacketParser(sink);
    }

    public synchronized void open() {
        if (socket != null) {
            return;
        }
        try {
            socket = new DatagramSocket();
        } catch (IOException e) {
            return;
        }
        parser.reset();
        // The thread keeps its own reference, so a later close and open that replaces socket never
        // changes the socket this thread reads.
        final DatagramSocket s = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                receive(s);
            }
        }, "video-udp").start();
    }

    private void receive(DatagramSocket s) {
        byte[] hello = PacketBuilder.frame(101, 0, new byte[0]);
        byte[] buf = new byte[64 * 1024];
        long next = 0;
        try {
            InetAddress drone = InetAddress.getByName(TcpConnection.host());
            while (!s.isClosed()) {
                long now = System.currentTimeMillis();
                if (now >= next) {
                    s.send(new DatagramPacket(hello, hello.length, drone, PORT));
                    next = now + HELLO_MILLIS;
                }
                // The timeout is the time left until the next hello, so receive wakes in time to
                // send it; Math.max keeps it at least 1 because 0 means wait forever. Example: a
                // hello sent at 5000 ms sets next to 6000, and a packet at 5300 leaves a timeout
                // of 700.
                s.setSoTimeout((int) Math.max(1, next - now));
                DatagramPacket packet = new DatagramPacket(buf, buf.length);
                try {
                    s.receive(packet);
                } catch (SocketTimeoutException e) {
                    continue;
                }
                parser.parse(buf, packet.getLength());
            }
        } catch (IOException e) {
            // closed
        }
    }

    public synchronized void close() {
        if (socket != null) {
            socket.close();
            socket = null;
        }
    }
}
