/*
 * GameServer: a plain stand-in for the game's server, which is not rebuilt here. It is only
 * what a run of the client needs: a small fixed world, sent on connect, and a log of every
 * message the client sends. Run it with
 *
 *     java stubs/GameServer.java PORT
 *
 * It listens on 127.0.0.1:PORT only. The MIDlet finds it through the JAD properties
 * garmelix-host and garmelix-port.
 *
 * Framing (both directions, as garmelix.command.OutgoingMessage writes and InputBuffer reads):
 * a 6-byte header, then the body.
 *     2 bytes  message number (big-endian)
 *     2 bytes  body length in bytes (unsigned, big-endian)
 *     2 bytes  sub-number
 *     body     ints/shorts are big-endian; a string is a 2-byte length then that many UTF-8
 *              bytes (a negative length is a string id of the client's string table instead)
 *
 * Every received message is logged as one line on stdout:
 *     RECV cmd=N sub=M body=<hex>
 * Messages sent are logged as "SEND cmd=N sub=M len=L", connects and disconnects as
 * "CONNECT ..." and "CLOSE ...".
 *
 * Server -> client messages (numbers 200 and up, so they never clash with the client's numbers,
 * which are the client's identity code table garmelix.command.Codes):
 *     200 / 0  player: int id, string name, short level, byte col, byte row, byte sprite
 *     201 / 0  map: 2500 bytes, 50x50 cells row-major (cell (c, r) at r * 50 + c). Cell byte
 *              (MapData): bits 0-2 type (0 = nothing there), bits 3-6 subtype (an obstacle
 *              when > 0), bit 7 blocked by a piece. Here: ground = 0x01 (type 1, passable),
 *              rocks = 0x09 (type 1, subtype 1, not passable).
 *     202 / 0  pieces, replacing all pieces: byte count, then per piece
 *              int id, byte kind, byte state, byte col, byte row, byte range
 *              (kind = tile shape in res/imageSize; kind 1 = one cell at (0,0); state 2 = a
 *              hero wandering within range cells of where it stands)
 *     202 / 1  pieces, added to the map (or moved when id and kind exist): same body
 *     240 / 0  the player's army into the player's five slots (240 / 1: also opens it, the
 *              client's ArmyView(-3)): short actions, byte count, count x (byte slot 0-4, group)
 *     241 / 0  another player's army (241 / 1: also opens it, ArmyView(-4)): string title,
 *              byte count, count x group
 *              group: int id, string name, byte kind (race: client string id), byte unit type
 *              (groups of one type merge), byte image (sheet column), int count, int hp,
 *              byte rank (1-3, -1 elite), short damage, short extra damage, byte speed type,
 *              byte speed, byte reach type, short min range, short max range, short ammo,
 *              short min melee, short max melee, byte defence type, short min defence,
 *              short max defence, string note, byte n, n x string (magic)
 *
 * Session messages (server -> client), each raising a yes/no dialog on the phone:
 *     34 / 0    the end of the game: string text (FinishCommand). Main menu row 17.
 *     205 / 0   a sign-in question: string text; the answer is 33 / 17 (yes) or 33 / 6 (no):
 *               int player id, byte 2 (yes) or 1 (no). Main menu row 15.
 *     205 / 1   a power question: string text; the answer is 40 (below). Main menu row 16.
 *     206 / 0   the logout notice: string text; yes shows it and reconnects, no closes the
 *               session. Main menu row 18.
 *
 * Client -> server messages handled (everything else is only logged):
 *     40 / 0   power state (PowerCommand, Logger.commandId): byte 1 = on, 2 = off. No answer.
 *     50 / 0   a main menu row chosen (MENU): int value. 1 army: 240 / 1. 2 another player's
 *              army: 240 / 0 then 241 / 1.
 *     67 / 7   army view, show the other army: byte 1. Answer 241 / 0.
 *     68 / 0   dismiss a group: byte 1 own / 2 other army, int group id. Logged only.
 *     71 / 17  split a group: int group id, int units to split off. Logged only.
 *     72 / 17  merge a group with the others of its type: int group id. Logged only.
 *
 * To answer a new client message, add a case to Session.handle.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class GameServer {

    // server -> client
    static final int PLAYER = 200;
    static final int MAP = 201;
    static final int PIECES = 202;
    static final int ARMY = 240;
    static final int OTHER_ARMY = 241;
    static final int FINISH = 34;
    static final int QUESTION = 205;
    static final int LOGOUT = 206;

    // client -> server
    static final int POWER = 40;
    static final int CHOICE = 50;
    static final int ARMY_VIEW = 67;

    static final int MAP_SIZE = 50;
    static final byte GROUND = 0x01;
    static final byte ROCK = 0x09;

    // the player: id, name, level, col, row, sprite
    static final int PLAYER_ID = 1001;
    static final String PLAYER_NAME = "Player";
    static final int PLAYER_LEVEL = 5;
    static final int PLAYER_COL = 4;
    static final int PLAYER_ROW = 6;

    // the heroes: id, kind, state, col, row, range (all near the player, on the first screen)
    static final int[][] HEROES = {
        {1, 1, 2, 2, 3, 3},
        {2, 1, 2, 7, 3, 3},
        {3, 1, 2, 2, 9, 2},
        {4, 1, 2, 7, 9, 3},
        {5, 1, 2, 5, 11, 2},
    };

    // the main menu: row text and the value message 50 sends back for it
    static final Object[][] MENU = {
        {"Army", 1},
        {"Other army", 2},
        {"Auth question", 15},
        {"Power question", 16},
        {"Finish the game", 17},
        {"Log out", 18},
    };

    // armies, one group a row: slot, id, kind, unit type, image, count, hp, rank, damage,
    // extra damage, speed type, speed, reach type, min range, max range, ammo, min melee,
    // max melee, defence type, min defence, max defence; then the name, note and magic below
    static final int[][] ARMY_GROUPS = {
        {0, 501, 2, 1, 0, 25, 0, 1, 4, 0, 0, 6, 0, 0, 0, 0, 3, 5, 0, 4, 6},
        {1, 502, 2, 2, 1, 40, 0, 2, 3, 0, 1, 5, 2, 2, 6, 12, 1, 2, 0, 2, 3},
        {2, 503, 2, 1, 0, 12, 0, 1, 4, 0, 0, 6, 0, 0, 0, 0, 3, 5, 0, 4, 6},
        {3, 504, 3, 3, 2, 8, 0, -1, 7, 0, 2, 9, 1, 0, 0, 0, 5, 8, 1, 3, 5},
    };
    static final String[] ARMY_NAMES = {"Swordsmen", "Archers", "Swordsmen", "Wolves"};
    static final String[] ARMY_NOTES = {"", "Keep them behind the lines", "", ""};
    static final String[][] ARMY_MAGIC = {{}, {"Volley"}, {}, {"Howl", "Pack hunt"}};
    static final int ARMY_ACTIONS = 3;

    static final String OTHER_TITLE = "Army of Grom";
    static final int[][] OTHER_GROUPS = {
        {0, 601, 3, 4, 3, 30, 0, 2, 5, 2, 0, 5, 0, 0, 0, 0, 4, 6, 0, 3, 4},
        {1, 602, 3, 5, 4, 10, 0, 3, 9, 3, 1, 4, 0, 0, 0, 0, 8, 12, 2, 6, 8},
    };
    static final String[] OTHER_NAMES = {"Orc warriors", "Trolls"};

    static final Object LOG = new Object();

    static void log(String line) {
        synchronized (LOG) {
            System.out.println(line);
            System.out.flush();
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/GameServer.java PORT");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        ServerSocket server = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        log("LISTEN 127.0.0.1:" + port);
        while (true) {
            Socket socket = server.accept();
            Thread t = new Thread(new Session(socket));
            t.setDaemon(true);
            t.start();
        }
    }

    /** The generated map: ground everywhere, a few rocks, the player's and heroes' cells kept free. */
    static byte[] makeMap() {
        byte[] cells = new byte[MAP_SIZE * MAP_SIZE];
        for (int r = 0; r < MAP_SIZE; r++) {
            for (int c = 0; c < MAP_SIZE; c++) {
                boolean rock = (c * 7 + r * 13) % 23 == 0 || c == 0 || r == 0
                        || c == MAP_SIZE - 1 || r == MAP_SIZE - 1;
                cells[r * MAP_SIZE + c] = rock ? ROCK : GROUND;
            }
        }
        cells[PLAYER_ROW * MAP_SIZE + PLAYER_COL] = GROUND;
        for (int[] h : HEROES) {
            cells[h[4] * MAP_SIZE + h[3]] = GROUND;
        }
        return cells;
    }

    /** A message body under construction. */
    static final class Body {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        Body putByte(int v) throws IOException { out.writeByte(v); return this; }
        Body putShort(int v) throws IOException { out.writeShort(v); return this; }
        Body putInt(int v) throws IOException { out.writeInt(v); return this; }
        Body putBytes(byte[] v) throws IOException { out.write(v); return this; }
        Body putString(String v) throws IOException {
            byte[] b = v.getBytes(StandardCharsets.UTF_8);
            out.writeShort(b.length);
            out.write(b);
            return this;
        }
        byte[] toBytes() { return bytes.toByteArray(); }
    }

    /** One connected client. */
    static final class Session implements Runnable {
        final Socket socket;
        final String who;
        OutputStream out;

        Session(Socket socket) {
            this.socket = socket;
            this.who = socket.getRemoteSocketAddress().toString();
        }

        public void run() {
            log("CONNECT " + who);
            try {
                socket.setTcpNoDelay(true);
                out = socket.getOutputStream();
                DataInputStream in = new DataInputStream(socket.getInputStream());
                onConnect();
                byte[] header = new byte[6];
                while (true) {
                    try {
                        in.readFully(header);
                    } catch (EOFException e) {
                        break;
                    }
                    int cmd = (header[0] & 255) << 8 | header[1] & 255;
                    int len = (header[2] & 255) << 8 | header[3] & 255;
                    int sub = (header[4] & 255) << 8 | header[5] & 255;
                    byte[] body = new byte[len];
                    in.readFully(body);
                    log("RECV cmd=" + cmd + " sub=" + sub + " body=" + hex(body));
                    handle(cmd, sub, body);
                }
            } catch (IOException e) {
                log("ERROR " + who + " " + e);
            } finally {
                try { socket.close(); } catch (IOException e) { }
                log("CLOSE " + who);
            }
        }

        /** What a client gets on connect: the player, the map and the heroes. */
        void onConnect() throws IOException {
            send(PLAYER, 0, new Body().putInt(PLAYER_ID).putString(PLAYER_NAME).putShort(PLAYER_LEVEL)
                    .putByte(PLAYER_COL).putByte(PLAYER_ROW).putByte(0));
            send(MAP, 0, new Body().putBytes(makeMap()));
            Body pieces = new Body().putByte(HEROES.length);
            for (int[] h : HEROES) {
                pieces.putInt(h[0]).putByte(h[1]).putByte(h[2]).putByte(h[3]).putByte(h[4]).putByte(h[5]);
            }
            send(PIECES, 0, pieces);
        }

        /** Answers one client message (already logged). */
        void handle(int cmd, int sub, byte[] body) throws IOException {
            switch (cmd) {
                case POWER:
                    // power state: logged only
                    break;
                case CHOICE:
                    if (body.length >= 4) {
                        choose(new DataInputStream(new java.io.ByteArrayInputStream(body)).readInt());
                    }
                    break;
                case ARMY_VIEW:
                    if (sub == 7) {
                        sendOtherArmy(0);
                    }
                    break;
                default:
                    break;
            }
        }

        /** A main menu row was chosen (message 50, a value of MENU): sends what opens it. */
        void choose(int value) throws IOException {
            switch (value) {
                case 1:
                    sendArmy(1);
                    break;
                case 2:
                    // ArmyView(-4) starts on the player's own army; 72 shows the other one
                    sendArmy(0);
                    sendOtherArmy(1);
                    break;
                case 15:
                    send(QUESTION, 0, new Body().putString("Allow this device to sign in?"));
                    break;
                case 16:
                    send(QUESTION, 1, new Body().putString("Keep the power on?"));
                    break;
                case 17:
                    send(FINISH, 0, new Body().putString("The game is over."));
                    break;
                case 18:
                    send(LOGOUT, 0, new Body().putString("The server closes this session."));
                    break;
                default:
                    break;
            }
        }

        /** 240: the player's army; sub 1 opens it. */
        void sendArmy(int sub) throws IOException {
            Body b = new Body().putShort(ARMY_ACTIONS).putByte(ARMY_GROUPS.length);
            for (int i = 0; i < ARMY_GROUPS.length; i++) {
                b.putByte(ARMY_GROUPS[i][0]);
                putGroup(b, ARMY_GROUPS[i], ARMY_NAMES[i], ARMY_NOTES[i], ARMY_MAGIC[i]);
            }
            send(ARMY, sub, b);
        }

        /** 241: another player's army; sub 1 opens it. */
        void sendOtherArmy(int sub) throws IOException {
            Body b = new Body().putString(OTHER_TITLE).putByte(OTHER_GROUPS.length);
            for (int i = 0; i < OTHER_GROUPS.length; i++) {
                putGroup(b, OTHER_GROUPS[i], OTHER_NAMES[i], "", new String[0]);
            }
            send(OTHER_ARMY, sub, b);
        }

        static void putGroup(Body b, int[] g, String name, String note, String[] magic) throws IOException {
            b.putInt(g[1]).putString(name).putByte(g[2]).putByte(g[3]).putByte(g[4]).putInt(g[5])
                    .putInt(g[6]).putByte(g[7]).putShort(g[8]).putShort(g[9]).putByte(g[10])
                    .putByte(g[11]).putByte(g[12]).putShort(g[13]).putShort(g[14]).putShort(g[15])
                    .putShort(g[16]).putShort(g[17]).putByte(g[18]).putShort(g[19]).putShort(g[20])
                    .putString(note).putByte(magic.length);
            for (String m : magic) {
                b.putString(m);
            }
        }

        synchronized void send(int cmd, int sub, Body body) throws IOException {
            byte[] b = body.toBytes();
            byte[] msg = new byte[6 + b.length];
            msg[0] = (byte) (cmd >> 8);
            msg[1] = (byte) cmd;
            msg[2] = (byte) (b.length >> 8);
            msg[3] = (byte) b.length;
            msg[4] = (byte) (sub >> 8);
            msg[5] = (byte) sub;
            System.arraycopy(b, 0, msg, 6, b.length);
            out.write(msg);
            out.flush();
            log("SEND cmd=" + cmd + " sub=" + sub + " len=" + b.length);
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        }
        return s.toString();
    }
}
