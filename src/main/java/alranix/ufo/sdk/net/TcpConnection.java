package alranix.ufo.sdk.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The control link: run() connects to the drone's TCP port, hands each read to the listener and
 * asks for a keep-alive every keepAliveSeconds until the link ends; socketDidDisconnected comes
 * once at the end of each run, also when the connection could not be made. Writes go through one
 * writer thread, so send() may be called from any thread.
 */
public class TcpConnection implements Runnable {

    public static final int PORT = 8888;
    public static final int ERROR_CONNECT = 1;
    public static final int ERROR_READ = 2;
    public static final int ERROR_WRITE = 3;

    private static final int CONNECT_TIMEOUT = 3000;
    private static final int POLL_MILLIS = 100;

    public interface SocketListener {

        void socketDidConnected();

        void socketDidReadData(byte[] msg, int length);

        void socketKeepAlive();

        void socketDidError(int errorCode);

        void socketDidDisconnected();
    }

    private final SocketListener listener;
    private final int keepAliveSeconds;
    private volatile Socket socket;
    private volatile ExecutorService writer;

    public TcpConnection(SocketListener listener, int keepAliveSeconds) {
        this.listener = listener;
        this.keepAliveSeconds = keepAliveSeconds;
    }

    /**
     * The drone's address: system property ufo.host, else its usual address on its own Wi-Fi.
     */
    public static String host() {
        return System.getProperty("ufo.host", "192.168.1.1");
    }

    @Override
    public void run() {
        Socket s = new Socket();
        socket = s;
        writer = Executors.newSingleThreadExecutor();
        try {
            s.connect(new InetSocketAddress(host(), PORT), CONNECT_TIMEOUT);
            s.setSoTimeout(POLL_MILLIS);
            listener.socketDidConnected();

            InputStream in = s.getInputStream();
            byte[] buf = new byte[64 * 1024];
            long period = keepAliveSeconds * 1000L;
            long next = System.currentTimeMillis() + period;
            while (true) {
                int n = 0;
                try {
                    n = in.read(buf);
                } catch (SocketTimeoutException e) {
                    // no data within the poll time
                }
                if (n < 0) {
                    break;
                }
                if (n > 0) {
                    listener.socketDidReadData(buf, n);
                }
                long now = System.currentTimeMillis();
                if (period > 0 && now >= next) {
                    next = Math.max(next + period, now);
                    listener.socketKeepAlive();
                }
            }
        } catch (IOException e) {
            if (!s.isClosed()) {
                listener.socketDidError(s.isConnected() ? ERROR_READ : ERROR_CONNECT);
            }
        } finally {
            close();
            listener.socketDidDisconnected();
        }
    }

    public void send(final byte[] data) {
        final Socket s = socket;
        ExecutorService w = writer;
        if (s == null || w == null) {
            return;
        }
        try {
            w.execute(new Runnable() {
                @Override
                public void run() {
                    if (!s.isConnected() || s.isClosed()) {
                        return;
                    }
                    try {
                        s.getOutputStream().write(data);
                    } catch (IOException e) {
                        if (!s.isClosed()) {
                            listener.socketDidError(ERROR_WRITE);
                        }
                    }
                }
            });
        } catch (RejectedExecutionException e) {
            // closed
        }
    }

    public void close() {
        Socket s = socket;
        ExecutorService w = writer;
        if (w != null) {
            w.shutdown();
        }
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
