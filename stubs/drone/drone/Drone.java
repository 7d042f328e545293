// Stand-in for the drone: a small program on loopback that speaks the SDK's protocol.
package drone;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the drone: speaks the SDK's protocol on its host (TCP port base control, UDP
 * base + 1 video, UDP base + 2 fly control). It logs in the user and password it was given, or
 * any when none; streams its camera (JPEG, codec 0) at about 15 fps to the address of the last
 * video hello, else over TCP, and its tone as ADPCM; records, snapshots and plays back on its
 * card folder (a recording is the stream's own frames, audio as 16-bit PCM); acks every other
 * request. Lines "photo", "record 1", "record 0" (stdin, or notice()) send the button notices.
 * Every line it prints is kept in log.
 * <p>
 * java drone.Drone [-host 127.0.0.1] [-port 8888] [-user U -password P] [-card folder]
 */
public class Drone {

    private static final int TICK_MILLIS = 64;
    private static final int HELLO_MILLIS = 3000;

    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private final List<Thread> threads = new ArrayList<>();
    /** Every n-th UDP video frame is not sent, as on a weak link; 0 sends all. */
    public volatile int lossEvery;

    private final String host;
    private final int port;
    private final String user, password;
    private final File card;
    private final Camera camera = new Camera();

    private ServerSocket server;
    private DatagramSocket videoSocket, flySocket;
    private volatile boolean running;
    private volatile Socket client;
    private volatile SocketAddress udpTarget;
    private volatile long lastHello;
    private boolean video, audio;
    private int index = 1, width = 640, height = 360, frameNumber, sequence;
    private long streamStart;
    private DataOutputStream recording;
    private DataInputStream playback;
    private String lastControl;

    public Drone(String host, int port, String user, String password, File card) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.card = card;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            o.put(args[i], args[i + 1]);
        }
        Drone drone = new Drone(o.getOrDefault("-host", "127.0.0.1"),
                Integer.parseInt(o.getOrDefault("-port", "8888")), o.get("-user"),
                o.get("-password"), new File(o.getOrDefault("-card", "card")));
        drone.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            drone.notice(line);
        }
        Thread.currentThread().join();
    }

    interface Step {
        void run() throws Exception;
    }

    public void start() throws IOException {
        card.mkdirs();
        InetAddress address = InetAddress.getByName(host);
        server = new ServerSocket(port, 4, address);
        videoSocket = new DatagramSocket(port + 1, address);
        flySocket = new DatagramSocket(port + 2, address);
        running = true;
        loop(() -> session(server.accept()));
        loop(this::hello);
        loop(this::fly);
        loop(() -> {
            tick();
            Thread.sleep(TICK_MILLIS);
        });
        print("drone on " + host + ":" + port + ", card " + card);
    }

    public void stop() {
        running = false;
        closeClient();
        for (java.io.Closeable c : new java.io.Closeable[]{server, videoSocket, flySocket}) {
            close(c);
        }
        synchronized (this) {
            close(recording);
            close(playback);
            recording = null;
            playback = null;
        }
        // A socket closed while a thread waits on it frees its port only once that thread is out.
        for (Thread thread : threads) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** "photo", "record 1" or "record 0": the notice of the drone's button. */
    public void notice(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].equals("photo")) {
            reply(0x0F51, 0, 0);
        } else if (words[0].equals("record") && words.length > 1) {
            reply(0x0F52, Integer.parseInt(words[1]), 0);
        } else {
            print("commands: photo, record 1, record 0");
        }
    }

    private void loop(Step step) {
        Thread thread = new Thread(() -> {
            while (running) {
                try {
                    step.run();
                } catch (Exception e) {
                    if (running) {
                        print("error " + e);
                    }
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        threads.add(thread);
    }

    private void print(String line) {
        System.out.println("drone: " + line);
        log.add(line);
    }

    private void session(Socket socket) {
        closeClient();
        client = socket;
        print("client " + socket.getRemoteSocketAddress());
        new Thread(() -> {
            try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
                byte[] header = new byte[10];
                while (true) {
                    in.readFully(header);
                    byte[] payload = new byte[readInt(header, 6)];
                    in.readFully(payload);
                    if (header[0] == (byte) 0xA5 && header[1] == 100 && payload.length >= 5) {
                        command(payload);
                    }
                }
            } catch (IOException e) {
                // the client left or was closed
            }
            if (client == socket) {
                closeClient();
            }
        }).start();
    }

    private synchronized void closeClient() {
        Socket socket = client;
        if (socket != null) {
            client = null;
            video = audio = false;
            udpTarget = null;
            close(playback);
            playback = null;
            close(socket);
            print("client gone");
        }
    }

    private synchronized void command(byte[] p) throws IOException {
        int id = readShort(p, 1);
        int n = Math.min(readShort(p, 3), p.length - 5);
        int arg = n > 0 ? p[5] : 0;
        switch (id) {
            case 3856:
                if (arg == 1) {
                    print("logout");
                    closeClient();
                    return;
                }
                String u = text(p, 6, 32), pw = text(p, 38, 32);
                boolean ok = (user == null || user.equals(u)) && (password == null || password.equals(pw));
                print("login " + u + (ok ? " accepted" : " refused"));
                reply(0x0F10, ok ? 4 : 0, ok ? 0 : -1);
                if (!ok) {
                    closeClient();
                }
                return;
            case 3857:
                video = arg == 0;
                if (video) {
                    index = n > 1 && p[6] == 0 ? 2 : 1;
                    width = index == 2 ? 1280 : 640;
                    height = index == 2 ? 720 : 360;
                    streamStart = System.currentTimeMillis();
                } else {
                    udpTarget = null;
                }
                print(video ? "video open " + width + "x" + height : "video close");
                reply(0x0F11, video ? 2 : 0, 0);
                return;
            case 3858:
                audio = arg == 0;
                print(audio ? "audio open" : "audio close");
                reply(0x0F12, audio ? 2 : 0, 0);
                return;
            case 3860:
                record(arg == 0);
                break;
            case 3861:
                File photo = new File(card, "IMG_" + System.currentTimeMillis() + ".jpg");
                write(photo, camera.frame(width, height, frameNumber));
                print("snapshot " + photo.getName());
                break;
            case 3863:
                print("keep-alive " + (n >= 5 ? readInt(p, 6) : 0));
                break;
            case 3874:
                camera.flip = !camera.flip;
                print("flip " + camera.flip);
                break;
            case 3875:
                camera.mirror = !camera.mirror;
                print("mirror " + camera.mirror);
                break;
            case 3888:
                print("ssid " + new String(p, 6, Math.max(0, n - 1), StandardCharsets.UTF_8));
                break;
            case 3905:
            case 3954:
                print("key frame asked");
                break;
            case 3910:
                play(arg == 0 ? new String(p, 6, n - 1, StandardCharsets.UTF_8) : null);
                return;
            default:
                print("command " + id + " arg " + arg);
                break;
        }
        reply(id, arg, 0);
    }

    private void record(boolean on) throws IOException {
        if (on && recording == null) {
            File file = new File(card, "REC_" + System.currentTimeMillis() + ".rec");
            recording = new DataOutputStream(new FileOutputStream(file));
            if (!video) {
                streamStart = System.currentTimeMillis();
            }
            print("record " + file.getName());
        } else if (!on && recording != null) {
            close(recording);
            recording = null;
            print("record stop");
        }
    }

    private void play(String path) throws IOException {
        close(playback);
        playback = null;
        File file = path != null ? new File(card, path) : null;
        if (file != null && file.isFile()) {
            playback = new DataInputStream(new FileInputStream(file));
            print("play " + path);
            reply(0x0F46, 2, 0);
        } else {
            print(path != null ? "play " + path + ": no such file" : "play stop");
            reply(0x0F46, 0, path != null ? -1 : 0);
        }
    }

    private synchronized void tick() throws IOException {
        if (playback != null) {
            playStep();
            return;
        }
        if (video || recording != null) {
            byte[] jpeg = camera.frame(width, height, frameNumber++);
            byte[] payload = new byte[4 + jpeg.length];
            payload[1] = (byte) index;
            System.arraycopy(jpeg, 0, payload, 4, jpeg.length);
            int time = (int) (System.currentTimeMillis() - streamStart);
            if (video) {
                sendVideo(payload, time);
            }
            if (recording != null) {
                recording.write(frame(96, time, payload));
            }
        }
        if (audio || recording != null) {
            short[] pcm = camera.tone(512);
            if (audio) {
                send(0, 0, Camera.adpcm(pcm));
            }
            if (recording != null) {
                recording.write(frame(0, 0, Camera.pcmBytes(pcm)));
            }
        }
    }

    /** Sends the recorded frames up to and with the next video frame; at the end, file state 0. */
    private void playStep() throws IOException {
        byte[] header = new byte[10];
        try {
            do {
                playback.readFully(header);
                byte[] payload = new byte[readInt(header, 6)];
                playback.readFully(payload);
                if (header[1] == 96) {
                    sendVideo(payload, readInt(header, 2));
                    return;
                }
                send(header[1], 0, payload);
            } while (true);
        } catch (EOFException e) {
            close(playback);
            playback = null;
            print("play end");
            reply(0x0F46, 0, 0);
        }
    }

    private void sendVideo(byte[] payload, int time) throws IOException {
        SocketAddress target = udpTarget;
        if (target != null && System.currentTimeMillis() - lastHello < HELLO_MILLIS) {
            sequence = (sequence + 1) & 0xFFFF;
            payload[2] = (byte) sequence;
            payload[3] = (byte) (sequence >> 8);
            if (lossEvery > 0 && sequence % lossEvery == 0) {
                return;
            }
            byte[] frame = frame(101, time, payload);
            videoSocket.send(new DatagramPacket(frame, frame.length, target));
        } else {
            send(96, time, payload);
        }
    }

    private void hello() throws IOException {
        byte[] buf = new byte[64];
        DatagramPacket packet = new DatagramPacket(buf, buf.length);
        videoSocket.receive(packet);
        if (packet.getLength() >= 10 && buf[0] == (byte) 0xA5 && buf[1] == 101) {
            if (!packet.getSocketAddress().equals(udpTarget)) {
                print("video hello from " + packet.getSocketAddress());
            }
            udpTarget = packet.getSocketAddress();
            lastHello = System.currentTimeMillis();
        }
    }

    /**
     * Fly-control packets are only checked and printed, and a line is printed only when it differs
     * from the last one. Nothing is flown, and no flight state changes in response to them.
     */
    private void fly() throws IOException {
        byte[] b = new byte[64];
        DatagramPacket packet = new DatagramPacket(b, b.length);
        flySocket.receive(packet);
        int check = 0;
        for (int i = 1; i <= 5; i++) {
            check ^= b[i];
        }
        boolean ok = packet.getLength() == 8 && (b[0] == 0x66 || b[0] == (byte) 0xCC)
                && (b[7] == (byte) 0x99 || b[7] == 0x33) && b[6] == (byte) check;
        StringBuilder line = new StringBuilder(ok ? "fly" : "fly bad frame:");
        if (ok) {
            line.append(String.format(" roll=%d pitch=%d throttle=%d yaw=%d flags=0x%02x",
                    b[1] & 0xFF, b[2] & 0xFF, b[3] & 0xFF, b[4] & 0xFF, b[5] & 0xFF));
        } else {
            for (int i = 0; i < packet.getLength(); i++) {
                line.append(String.format(" %02x", b[i]));
            }
        }
        if (!line.toString().equals(lastControl)) {
            lastControl = line.toString();
            print(lastControl);
        }
    }

    /** A reply or notice: id | 0x8000, state, error. */
    private void reply(int id, int state, int error) {
        byte[] p = {1, (byte) id, (byte) (id >> 8 | 0x80), 5, 0, (byte) state, (byte) error, 0, 0, 0};
        send(100, 0, p);
    }

    private void send(int msgId, int datatype, byte[] payload) {
        Socket socket = client;
        if (socket == null) {
            return;
        }
        try {
            OutputStream out = socket.getOutputStream();
            synchronized (socket) {
                out.write(frame(msgId, datatype, payload));
            }
        } catch (IOException e) {
            closeClient();
        }
    }

    private static byte[] frame(int msgId, int datatype, byte[] payload) {
        byte[] f = new byte[10 + payload.length];
        f[0] = (byte) 0xA5;
        f[1] = (byte) msgId;
        for (int i = 0; i < 4; i++) {
            f[2 + i] = (byte) (datatype >> 8 * i);
            f[6 + i] = (byte) (payload.length >> 8 * i);
        }
        System.arraycopy(payload, 0, f, 10, payload.length);
        return f;
    }

    private static int readShort(byte[] b, int offset) {
        return (b[offset] & 0xFF) | (b[offset + 1] & 0xFF) << 8;
    }

    private static int readInt(byte[] b, int offset) {
        return readShort(b, offset) | readShort(b, offset + 2) << 16;
    }

    private static String text(byte[] b, int offset, int max) {
        int end = offset;
        while (end < Math.min(b.length, offset + max) && b[end] != 0) {
            end++;
        }
        return new String(b, offset, end - offset, StandardCharsets.UTF_8);
    }

    private static void write(File file, byte[] data) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
