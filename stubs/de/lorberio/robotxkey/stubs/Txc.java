// Stand-in for the TXC robot controller, a device that these machines lack. It is a loopback TCP
// server that answers as the TXC does; ShadowTxcSocket carries the app's RFCOMM socket to it.
// Only a test's own call or the start sets its power and mode.
package de.lorberio.robotxkey.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The TXC end of the link. Framed mode: sends a CONN_ACK frame on connecting and answers each
 * valid frame with a frame of the same payload. Text mode (needs correcting): sends nothing on
 * connecting and answers the line "set_ebd this" with the echo, SUCCESS, its host name and a
 * prompt, then is in framed mode from the next connection on. Switched off, it refuses connections.
 */
public final class Txc {
    public static final String NAME = "ROBO TX-599";
    public static final String MAC = "00:13:7B:59:90:01";
    private static final String CORRECT_COMMAND = "set_ebd this\r\n";

    private static ServerSocket server = null;
    private static final List<Socket> links = new ArrayList<>();
    private static boolean needsCorrecting = false;
    private static volatile int[] lastPayload = null;

    private Txc() {}

    /** Switched on, in framed mode, nothing received. */
    public static synchronized void reset() throws IOException {
        setPowered(false);
        needsCorrecting = false;
        lastPayload = null;
        setPowered(true);
    }

    /** Switching off drops every live link. */
    public static synchronized void setPowered(boolean on) throws IOException {
        if (on && server == null) {
            server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress());
            final ServerSocket listening = server;
            new Thread(() -> accept(listening), "txc-accept").start();
        } else if (!on && server != null) {
            server.close();
            server = null;
            for (Socket link : links) {
                link.close();
            }
            links.clear();
        }
    }

    public static synchronized void setNeedsCorrecting(boolean value) {
        needsCorrecting = value;
    }

    /** The payload of the last valid frame received, or null. */
    public static int[] lastPayload() {
        return lastPayload;
    }

    /** Opens a link from the phone's side. */
    static synchronized Socket open() throws IOException {
        if (server == null) {
            throw new ConnectException("TXC is switched off");
        }
        return new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
    }

    private static void accept(ServerSocket listening) {
        try {
            while (true) {
                Socket link = listening.accept();
                boolean text;
                synchronized (Txc.class) {
                    links.add(link);
                    text = needsCorrecting;
                }
                new Thread(() -> serve(link, text), "txc-link").start();
            }
        } catch (IOException closed) {
            // switched off
        }
    }

    private static void serve(Socket link, boolean text) {
        try (Socket closing = link) {
            DataInputStream in = new DataInputStream(link.getInputStream());
            OutputStream out = link.getOutputStream();
            if (text) {
                for (String line = readLine(in); line != null; line = readLine(in)) {
                    if (line.equals(CORRECT_COMMAND)) {
                        out.write((line + "SUCCESS\r\n" + NAME + "\r\n> ").getBytes(StandardCharsets.US_ASCII));
                        setNeedsCorrecting(false);
                    }
                }
                return;
            }
            out.write(frame("CONN_ACK".getBytes(StandardCharsets.US_ASCII)));
            while (true) {
                int[] header = { in.readUnsignedByte(), in.readUnsignedByte(), in.readUnsignedByte() };
                byte[] payload = new byte[header[2]];
                in.readFully(payload);
                int checksum = in.readUnsignedByte();
                byte[] answer = frame(payload);
                if (header[0] == 0xBE && header[1] == 0xEF && checksum == (answer[answer.length - 1] & 0xFF)) {
                    int[] received = new int[payload.length];
                    for (int index = 0; index < payload.length; index++) {
                        received[index] = payload[index] & 0xFF;
                    }
                    lastPayload = received;
                    out.write(answer);
                }
            }
        } catch (EOFException closed) {
            // the phone closed the link
        } catch (IOException dropped) {
            // switched off or reset
        } finally {
            synchronized (Txc.class) {
                links.remove(link);
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int read = in.read(); read != -1; read = in.read()) {
            line.write(read);
            if (read == '\n') {
                return line.toString(StandardCharsets.US_ASCII);
            }
        }
        return null;
    }

    private static byte[] frame(byte[] payload) {
        byte[] frame = new byte[payload.length + 4];
        frame[0] = (byte) 0xBE;
        frame[1] = (byte) 0xEF;
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        int checksum = 0;
        for (int index = 0; index < frame.length - 1; index++) {
            checksum += frame[index] & 0xFF;
        }
        frame[frame.length - 1] = (byte) checksum;
        return frame;
    }
}
