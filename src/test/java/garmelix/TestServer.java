package garmelix;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import garmelix.actor.Game;

/**
 * Test helper: a server on a free port of 127.0.0.1 that the real MIDlet, started headless in
 * MicroEmulator with src/test/resources/test.jad (its port replaced by this one), connects to. It records every message the client
 * sends and sends messages to the client, framed as the protocol frames them.
 */
public final class TestServer {
    /** One message: number, sub-number and body. */
    public static final class Msg {
        public final int cmd, sub;
        public final byte[] body;
        Msg(int cmd, int sub, byte[] body) { this.cmd = cmd; this.sub = sub; this.body = body; }
        /**
         * Each call gives a fresh stream over the body, starting at its first byte.
         */
        public DataInputStream in() { return new DataInputStream(new java.io.ByteArrayInputStream(body)); }
    }

    /** A message body under construction. */
    public static final class Body extends DataOutputStream {
        public Body() { super(new ByteArrayOutputStream()); }
        /**
         * A 2-byte length, then UTF-8 bytes. A length of 0x8000 or more would set the high bit,
         * which the client reads as a string id.
         */
        public Body str(String s) throws IOException {
            byte[] b = s.getBytes("UTF-8");
            writeShort(b.length);
            write(b);
            return this;
        }
        public byte[] bytes() { return ((ByteArrayOutputStream) out).toByteArray(); }
    }

    /**
     * One server and one MIDlet are shared by every test in the JVM, so tests see each other's
     * leftover state.
     */
    private static TestServer server;
    private final List<Msg> received = new ArrayList<Msg>();
    private ServerSocket listener;
    /**
     * Written by the accept thread and read by test threads. Null means no client is connected.
     */
    private volatile OutputStream out;

    /** Listens, starts the MIDlet (once per JVM) and waits until it has connected. */
    public static synchronized TestServer start() throws Exception {
        if (server == null) {
            server = new TestServer();
            server.listen();
            final java.io.File jad = java.io.File.createTempFile("test", ".jad");
            jad.deleteOnExit();
            String text = new String(java.nio.file.Files.readAllBytes(new java.io.File("src/test/resources/test.jad").toPath()), "UTF-8");
            // The JAD is copied with its port rewritten, so the MIDlet dials this listener.
            java.nio.file.Files.write(jad.toPath(), text.replaceAll("garmelix-port: \\d+", "garmelix-port: " + server.listener.getLocalPort()).getBytes("UTF-8"));
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
                            jad.getPath(), "garmelix.Main2"});
                }
            });
            // Daemon threads, so the still-running emulator does not keep the JVM alive after the
            // tests.
            host.setDaemon(true);
            host.start();
        }
        server.awaitClient();
        return server;
    }

    private void listen() throws IOException {
        // Port 0 picks a free port; only loopback clients can reach it.
        listener = new ServerSocket(0, 5, java.net.InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(new Runnable() {
            public void run() {
                try {
                    while (true) {
                        // Clients are served one at a time. A reconnect is accepted only after
                        // read has seen the old connection end.
                        Socket s = listener.accept();
                        out = s.getOutputStream();
                        read(new DataInputStream(s.getInputStream()));
                    }
                } catch (IOException e) {
                    // the listener is closed
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    private void read(DataInputStream in) {
        try {
            while (true) {
                // The frame is number, body length, sub-number, then body: the length comes before
                // the sub-number, as in send.
                int cmd = in.readUnsignedShort();
                byte[] body = new byte[in.readUnsignedShort()];
                int sub = in.readUnsignedShort();
                in.readFully(body);
                synchronized (received) {
                    received.add(new Msg(cmd, sub, body));
                    received.notifyAll();
                }
            }
        } catch (IOException e) {
            // The connection has ended; awaitClient now waits for the next one.
            out = null;
        }
    }

    /** Waits until a client is connected. */
    public void awaitClient() throws InterruptedException {
        // Polls every 50 ms for at most 300 tries, about 15 seconds.
        for (int i = 0; out == null && i < 300; i++) {
            Thread.sleep(50);
        }
        if (out == null) {
            throw new IllegalStateException("the MIDlet did not connect");
        }
    }

    /** Drops the connection; the client sees it lost. */
    public void dropClient() throws IOException {
        // out is cleared before the close, so a waiting awaitClient does not take the dropped
        // stream for a live one.
        OutputStream o = out;
        out = null;
        if (o != null) {
            o.close();
        }
    }

    /**
     * Needs a connected client; with out null the write throws NullPointerException.
     */
    public synchronized void send(int cmd, int sub, byte[] body) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeShort(cmd);
        d.writeShort(body.length);
        d.writeShort(sub);
        d.write(body);
        out.write(b.toByteArray());
        out.flush();
    }

    /** Waits for the next message with this number that was not taken yet, or fails. */
    public Msg await(int cmd) throws InterruptedException {
        // The deadline is 10 seconds. Messages with other numbers stay queued for later calls.
        long end = System.currentTimeMillis() + 10000;
        synchronized (received) {
            while (true) {
                for (int i = 0; i < received.size(); i++) {
                    if (received.get(i).cmd == cmd) {
                        // The oldest match is taken out, so each message satisfies only one await.
                        return received.remove(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("no message " + cmd + " arrived");
                }
                // Woken by notifyAll in read; the remaining time is recomputed after every wake.
                received.wait(left);
            }
        }
    }

    /** True when a message with this number arrives within the time. */
    public boolean arrives(int cmd, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (received) {
            while (true) {
                for (int i = 0; i < received.size(); i++) {
                    if (received.get(i).cmd == cmd) {
                        received.remove(i);
                        return true;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return false;
                }
                received.wait(left);
            }
        }
    }

    /** Waits until the condition holds, or fails. */
    public static void until(String what, Check check) throws Exception {
        // 200 tries, 50 ms apart: about 10 seconds.
        for (int i = 0; i < 200; i++) {
            if (check.ok()) {
                return;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out: " + what);
    }

    public interface Check {
        boolean ok() throws Exception;
    }

    /** Presses a key on the MIDlet's display, as the phone would. */
    public static void key(int code) {
        // Press and release, so handlers acting on either one see a whole keystroke.
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess().keyReleased(code);
    }

    /** Paints the canvas once into an image, as a repaint would. */
    public static Image paint() throws Exception {
        // paint is called directly into an image the size of the canvas, without waiting for a
        // real repaint.
        Image image = Image.createImage(Game.canvas.getWidth(), Game.canvas.getHeight());
        java.lang.reflect.Method paint = Game.class.getDeclaredMethod("paint", Graphics.class);
        paint.setAccessible(true);
        paint.invoke(Game.canvas, image.getGraphics());
        return image;
    }
}
