package co.mellevel.lib;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A tunnel to a VPN server over the server's proto: UDP datagrams, or over TCP a stream of packets
 * each led by its 2-byte length. The first packet offers the key and the server answers "OK" or
 * "DENIED"; after that the server echoes every packet.
 */
class VpnTunnel {
    private static final int TIMEOUT = 5000;
    // Sent while the tunnel is up; its echo shows the server still answers.
    private static final byte[] KEEPALIVE = new byte[64];
    final VpnNode server;
    // Counted on the tunnel's thread, read on the main thread.
    volatile long upBytes;
    volatile long downBytes;
    /**
     * Only one of socket and datagram is set. Any proto other than "udp" uses TCP.
     */
    private Socket socket;
    private DataInputStream in;
    private DataOutputStream out;
    private DatagramSocket datagram;
    private boolean closed;

    VpnTunnel(VpnNode server) {
        this.server = server;
    }

    /**
     * Connects and offers the key; false when the server refuses it.
     */
    boolean open() throws IOException {
        InetSocketAddress address = new InetSocketAddress(server.ip, server.port);
        if ("udp".equalsIgnoreCase(server.proto)) {
            // A receive waiting longer than TIMEOUT throws, which the agent reports as
            // unreachable.
            datagram = new DatagramSocket();
            datagram.setSoTimeout(TIMEOUT);
            // Connected, so a closed port fails the receive at once instead of timing out.
            datagram.connect(address);
        } else {
            socket = new Socket();
            // TIMEOUT bounds both the connect and every later read.
            socket.connect(address, TIMEOUT);
            socket.setSoTimeout(TIMEOUT);
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }
        byte[] answer = exchange(("HELLO " + server.key).getBytes(StandardCharsets.UTF_8));
        // Any answer other than exactly "OK" counts as a refusal.
        return "OK".equals(new String(answer, StandardCharsets.UTF_8));
    }

    void keepAlive() throws IOException {
        // The echo must match the 64 bytes exactly.
        if (!Arrays.equals(KEEPALIVE, exchange(KEEPALIVE))) {
            throw new IOException("tunnel answered with other bytes");
        }
    }

    private byte[] exchange(byte[] packet) throws IOException {
        byte[] answer;
        if (datagram != null) {
            datagram.send(new DatagramPacket(packet, packet.length));
            // A datagram longer than 1500 bytes is cut, so its echo fails the comparison.
            DatagramPacket received = new DatagramPacket(new byte[1500], 1500);
            datagram.receive(received);
            answer = Arrays.copyOf(received.getData(), received.getLength());
        } else {
            // The length prefix is 16 bits, so a packet may be at most 65535 bytes.
            out.writeShort(packet.length);
            out.write(packet);
            out.flush();
            answer = new byte[in.readUnsignedShort()];
            in.readFully(answer);
        }
        // Counted after a full exchange. For example, key "abc" sends "HELLO abc", which is 9
        // bytes up.
        upBytes += packet.length;
        downBytes += answer.length;
        return answer;
    }

    /**
     * Waits between keepalives; false once close() has been called.
     */
    synchronized boolean pause(long millis) throws InterruptedException {
        if (!closed) {
            // A spurious wakeup only sends the next keepalive early.
            wait(millis);
        }
        return !closed;
    }

    /**
     * Called by the agent and again by the tunnel's own thread; closing an already closed socket
     * has no effect.
     */
    synchronized void close() {
        closed = true;
        notifyAll();
        // A read or receive blocked on this socket throws, so the thread ends.
        closeQuietly(socket);
        closeQuietly(datagram);
    }

    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
    }
}
