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
 *     203 / 0  the main menu (203 / 1: another menu, such as its next page): string caption,
 *              string title, byte count, count x (string row, int value). Choosing a row sends
 *              50 with its value.
 *     204 / 0  a text: string caption, string title, string text in MessageBox markup: "\n" a
 *              new line, "\f" + digit font 0-7, backslash "id" + N + " " starts link N and
 *              backslash "id0 " ends it. Choosing a link sends 50 with N.
 *     207 / 0  a form: string title, short reply number, short reply sub, byte count, count x
 *              (byte kind, byte id, string label, then kind 1 range: int min, int max; kind 2
 *              choices: byte n, n x (string option, byte selected 0/1); kind 3 text: string)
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
 *     250 / 0  a battle (main menu row 12): byte n, n x (group, byte cell) the player's side
 *              (the client numbers its units 1, 2, ..), byte m, m x (group, byte cell) the
 *              enemy's (units 65, 66, ..); cell = column << 4 | row, 0-7 each
 *     251 / S  a battle event, played by the client after the ones before it: S 0 a move:
 *              byte unit, byte n, n x byte cell (the path); S 1 an attack: byte unit hit,
 *              short damage; S 2 a strip: byte cell, string image (res file, 25-pixel frames)
 *     252 / 0  the battle is over (the answer to 39)
 *     270 / 0  the player's stats: the primary list, then the secondary list, each byte count,
 *              count x (byte id, string name, short amount)
 *     271 / S  the skills screen, S 0 spend points (main menu row 6), S 1 the free mode, where
 *              points are first taken from stats (row 7): short points, byte count, count x
 *              group (one per primary stat, in order): byte n, n x (byte secondary id, short
 *              amount per point). Sent after 270.
 *     272 / 0  the payment screen (main menu row 11): string info, byte flags (1 SMS, 2
 *              exchange, 4 premium, 8 invitations, 16 upgrade), int crystals, string account
 *              (the player's account name, the text of the payment SMS after the prefix)
 *     280 / 0  open the chat (main menu row 8): no body; the client shows it and sends 60 / 61
 *     281 / 0  the chat's rooms (the answer to 60 / 61): byte count, count x (int id, string
 *              name); here General (1), Trade (2) and Mail (-1, the client's room with id -1)
 *     282 / 0  the chosen room's two counts (the answer to 57 / 57): int, int; a room: its
 *              messages and players, Mail: its inbox and sent letters
 *     283 / S  a list of the chosen room, S 0 players (the answer to 61), S 1 messages or
 *              letters (the answer to 58): byte flags (1 a newer page exists, offers 96; 2 an
 *              older page exists, offers 58; 4 offers 71), byte count, count x entry (5 a page)
 *     284 / 0  messages delivered to the chosen room (the answer to 56): byte count, count x
 *              entry. Mail gets the letter written; a room gets the message written and the
 *              answers of its five players, a batch of six
 *              entry: string name, string text, int id; oldest first (the client shows the
 *              newest on top). In lists a name starts "\id" + N + " " (N the message, letter or
 *              player id, which a reply sends back) and another player's text "\id" + his id +
 *              " " (which 71 sends back); delivered room messages are plain (chat lines)
 *     220 / 0  the hero's details (sent on connect): byte kind (client string id of the race),
 *              int experience, byte n, n x string (options)
 *     221 / 0  the player's items (sent on connect, after 270): byte places (the bag's size,
 *              30), byte n, n x item (the bag, each in its place), byte m, m x item (the
 *              equipped ones)
 *     221 / 1  the bag's equipped view (the answer to 67 / 7 byte 2): byte n, n x item
 *              item: int key, int position, short bag place (-1 equipped), byte type (1-6 the
 *              equipment groups, 7 other), byte flag (1 magic, 2 armour, 4 weapons, 8 jewels,
 *              16 potions), short icon, string name, int count, int cost, byte owned 0/1,
 *              int remaining, byte state (1 equipped), byte n, n x short rank, byte m, m x
 *              (byte stat id, string name, short bonus)
 *     222 / S  a screen: S 0 the bag, short mode (-2 the bag, main menu row 3; -12 the sale,
 *              row 19; -1 the magic, a pick of an item to pay for, row 20); S 1 the equipment
 *              (row 4); S 2 a help page, short page (row 5: page 1)
 *     223 / 0  the place of an item just equipped (the answer to 48 / 4): byte type, int
 *              position (a new one)
 *     224 / 0  a command for the client's current screen: byte command (48, the equipment
 *              screen's auto-equip, is the answer to 90 / 90)
 *     290 / 0  a shop order (main menu row 9): int flags, short pay label (client string id),
 *              int capacity (the player's value the weight rule limits), byte up, byte down,
 *              byte right, byte left (the quantity steps of the arrows in quick mode), then
 *              per tab 0 and 1: byte n, n x string (warnings, one per rule of the tab in the
 *              order weight, kinds, bonus, active), short row flags, byte weight, short
 *              maximum, byte capped 0/1 (no more than the count), byte floored 0/1, byte m,
 *              m x unit: byte 1 then a group (as 240) and byte active, byte n, n x short level;
 *              or byte 2 then an item (as 221). Flags: bits 30-31 level, 29/28 tab 1/0 can be
 *              filled (next, add), 27 tab 0 is the player's slots (level 1) or bag (level 2),
 *              23-16 tab 0's rules, 15-8 tab 1's (1 weight: level[row flags' level index] x
 *              weight x quantity over both tabs within the capacity; 2 kinds; 4 bonus; 8
 *              active only), 0-7 menu entries (1 take all, 2 max, 4 filters, 8 available
 *              only, 32 drop). Here: the market, ORDER_TABS.
 *     291 / 0  invitations (main menu row 10): byte n, n x (short picture, byte tier, byte
 *              tier count, byte actions: 1 send 81, 2 accept 59, 4 details 89; string text,
 *              int value)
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
 *     1 / 0    the main menu, please (MenuCommand, the map view's left soft key): no body.
 *              Answer 203 / 0 with the rows of MENU (a page of them, MENU_PAGE).
 *     40 / 0   power state (PowerCommand, Logger.powerCommandId): byte 1 = on, 2 = off. No answer.
 *     50 / 0   a main menu row chosen (MENU): int value. 1 army: 240 / 1. 2 another player's
 *              army: 240 / 0 then 241 / 1. 13 search: 207 (the search form). 14 news: 204.
 *              A value from MORE (1000) up: the menu's next page, 203 / 1 from row value - MORE.
 *              Other values: a chosen link of a text, 101 / 102 (NEWS_LINKS): 204 (the story).
 *     120 / 0  the search form's OK: fields as FormScreen.commandAction writes them, each
 *              byte id then 1 level: int min, int max (only when min < max); 2 race: byte n,
 *              n x byte option index; 3 name: string (only when not blank). Logged as a line
 *              "SEARCH level=1-10 race=[Humans] name="x"". No answer.
 *     67 / 7   army view, show the other army: byte 1. Answer 241 / 0.
 *     68 / 0   dismiss a group: byte 1 own / 2 other army, int group id. Logged only.
 *              Drop a bag item: byte 3 (the bag) / 4 (its equipped view), int item key.
 *              Logged only.
 *     67 / 7   the bag's equipped view: byte 2. Answer 221 / 1.
 *     48 / S   equip and unequip: S 4 equip, int position of the item (or of its stack);
 *              before it, when its group was full, the first item's way back to the bag:
 *              int position, then int position of the stack it joins or short bag place.
 *              Answer 223 with the item's new position. S 1 (joins a stack: int position,
 *              int stack position) and S 2 (to a bag place: int position, short place) take
 *              an item off. Logged only.
 *     90 / 90  the equipment screen's auto-equip (server command): no body. Answer 224 48.
 *     44 / 0   the sale (the bag's -12 mode): byte extra, n x (int item key, int amount).
 *              Logged only.
 *     71 / 17  split a group: int group id, int units to split off. Logged only.
 *     72 / 17  merge a group with the others of its type: int group id. Logged only.
 *     39 / 0   leave the battle (the battle's soft keys, yes): no body. Answer 252.
 *     53 / 0   the skills spent: byte n, n x (short primary stat id, short change). Logged as
 *              "SKILLS id:+change ...". No answer.
 *     77 / 0   exchange crystals for gold: int crystals. Logged as "EXCHANGE crystals=N".
 *     78 / 0   premium account: int choice 0-3 (1 day, 3 days, 1 week, 1 month). Logged as
 *              "PREMIUM choice=N".
 *     86 / 86  the upgrade row (flag 16): byte 1, short 3, int 2. Logged only.
 *     60 / 61  open the chat: no body. Answer 281. 60 / 0 close the chat: byte 1. Logged only.
 *     57 / 57  choose a chat room: int room id. Answer 282. 57 / 0 back to the room list: int
 *              -100. No answer.
 *     58 / 56  a list of the chosen room: byte type (0 the first page, 1 the older page (58), 2
 *              the newer page (96)), in Mail then byte box (1 inbox, 2 sent). Answer 283 / 1.
 *     61 / 61  the players of the chosen room: byte type (0, or 1/2 as above). Answer 283 / 0.
 *     56 / 0   write: byte mode (0 to the room, 1 a reply), int id (the reply's N), string text.
 *              Logged as "CHAT write room=R mode=M id=N text=..."; added to the room, answer 284.
 *     79 / 79  mute: byte 1. 82 / 0 ignore: int player id. Logged only ("CHAT mute", "CHAT
 *              ignore N").
 *     25 / 0   pay the order: short level code (17 level 1, 16 level 2), then per item ordered
 *              int key, int quantity. Logged as "ORDER pay code=C key:quantity ...".
 *     83 / 0   the order's pending items (48): int key each. Logged as "ORDER pending key ...".
 *     15 / 0   the order is closed (paid or left): no body. Logged as "ORDER close"; answer
 *              224 / 0 byte 95 (the client goes back to the main menu).
 *     59 / 0   accept an invitation: int value. Logged as "INVITATION accept V".
 *     62 / 0   send an invitation: byte 4, int value. Logged as "INVITATION send V".
 *     85 / 0   invite from the payment screen: byte row (0-5 of the six pictures). Logged as
 *              "INVITATION row R".
 *     Payment by SMS goes to the phone's SMS service, never to this server: nothing here
 *     grants anything for it.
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
    static final int MENU_SCREEN = 203;
    static final int TEXT = 204;
    static final int FORM = 207;
    static final int ARMY = 240;
    static final int OTHER_ARMY = 241;
    static final int BATTLE = 250;
    static final int BATTLE_EVENT = 251;
    static final int BATTLE_END = 252;
    static final int FINISH = 34;
    static final int QUESTION = 205;
    static final int LOGOUT = 206;

    // client -> server
    static final int POWER = 40;
    static final int MENU_REQUEST = 1;
    static final int SEARCH = 120;
    static final int CHOICE = 50;
    static final int ARMY_VIEW = 67;
    static final int LEAVE_BATTLE = 39;
    static final int SKILLS_SPENT = 53;
    static final int EXCHANGE = 77;
    static final int PREMIUM = 78;

    // server -> client: the skills and the payment screens
    static final int STATS = 270;
    static final int SKILLS = 271;
    static final int PAYMENT = 272;

    // the chat: server -> client, then client -> server
    static final int CHAT_OPEN = 280;
    static final int CHAT_ROOMS = 281;
    static final int CHAT_DETAILS = 282;
    static final int CHAT_LIST = 283;
    static final int CHAT_MESSAGES = 284;
    static final int CHAT_WRITE = 56;
    static final int CHAT_ROOM = 57;
    static final int CHAT_LIST_REQUEST = 58;
    static final int CHAT_OPEN_CLOSE = 60;
    static final int CHAT_PLAYERS = 61;
    static final int CHAT_MUTE = 79;
    static final int CHAT_IGNORE = 82;

    // server -> client: the items and their screens
    static final int HERO = 220;
    static final int ITEMS = 221;
    static final int ITEM_SCREEN = 222;
    static final int EQUIPPED = 223;
    static final int SCREEN_COMMAND = 224;
    // client -> server: equip / unequip, the equipment screen's auto-equip
    static final int EQUIP = 48;
    static final int AUTO_EQUIP = 90;

    // the hero's race (client string 2, Elves), experience and options
    static final int HERO_KIND = 2;
    static final int HERO_EXPERIENCE = 340;
    static final String[] HERO_OPTIONS = {"Guild: none", "Premium: no"};
    // the items: key, position, bag place (-1 equipped), type, flag, icon, count, cost, owned,
    // remaining, state, rank 0, rank 1, bonus stat id (0 none), bonus; names in ITEM_NAMES
    static final int[][] ITEMS_TABLE = {
        {11, 101, 0, 1, 4, 1, 1, 30, 1, 0, 0, 1, 3, 10, 3},
        {12, 102, 1, 1, 4, 2, 1, 60, 1, 0, 0, 2, 5, 10, 5},
        {13, 103, 2, 3, 2, 3, 1, 20, 1, 0, 0, 1, 2, 11, 2},
        {14, 104, 3, 4, 2, 4, 1, 45, 1, 0, 0, 2, 4, 11, 4},
        {15, 105, 4, 6, 8, 5, 3, 25, 1, 0, 0, 1, 1, 12, 5},
        {16, 106, 5, 2, 2, 6, 1, 15, 0, 0, 0, 1, 1, 2, 1},
        {17, 107, 6, 5, 2, 7, 1, 35, 1, 3, 0, 1, 2, 11, 3},
        {18, 108, 7, 7, 16, 8, 5, 5, 1, 0, 0, 0, 0, 13, 10},
        {19, 109, 8, 7, 1, 9, 1, 15, 1, 0, 0, 1, 1, 0, 0},
        {20, 110, 9, 7, 1, 0, 1, 40, 1, 0, 0, 2, 3, 0, 0},
        {21, 201, -1, 6, 8, 5, 1, 50, 1, 0, 1, 2, 2, 10, 6},
        {22, 202, -1, 1, 4, 1, 1, 20, 1, 0, 1, 1, 1, 10, 2},
    };
    static final String[] ITEM_NAMES = {"Short sword", "Long sword", "Iron helmet", "Chain mail",
        "Silver ring", "Borrowed boots", "Oak shield", "Healing potion", "Fire bolt", "Lightning",
        "Gold ring", "Dagger"};
    static final int BAG_PLACES = 30;
    // the stat the magic list (bag mode -1) is paid with, and its amount after the list opened
    static final int PAY_STAT = 10;
    static final int PAY_DRAINED = 2;

    // the player's stats: id, name, amount; primary stats first, then secondary ones
    static final Object[][] PRIMARY = {
        {1, "Strength", 5}, {2, "Agility", 4}, {3, "Magic", 0},
    };
    static final Object[][] SECONDARY = {
        {10, "Attack", 12}, {11, "Defence", 9}, {12, "Mana", 0}, {13, "Life", 30},
    };
    // per primary stat (in PRIMARY's order): pairs of secondary id and amount per point
    static final int[][] SKILL_GROUPS = {
        {10, 2}, {11, 1, 10, 1}, {12, 3, 13, 1},
    };
    static final int SKILL_POINTS = 3;
    static final int FREE_POINTS = 2;

    // the payment screen: its text, flags (all five entries), the player's crystals
    static final String PAYMENT_INFO = "Buy crystals by SMS, exchange them for gold or pay for a premium account.";
    static final int PAYMENT_FLAGS = 1 | 2 | 4 | 8 | 16;
    static final int CRYSTALS = 100;

    // the shop order (menu row 9) and the invitations (row 10)
    static final int ORDER = 290;
    static final int INVITATIONS = 291;
    static final int ORDER_PAY = 25;
    static final int ORDER_PENDING = 83;
    static final int ORDER_CLOSE = 15;
    static final int INVITE_ACCEPT = 59;
    static final int INVITE_SEND = 62;
    static final int INVITE_ROW = 85;
    // level 2, both tabs can be filled, tab 0 rules weight and active, tab 1 weight; menu: take
    // all, max, filters, available only, drop
    static final int ORDER_FLAGS = 2 << 30 | 1 << 29 | 1 << 28 | (1 | 8) << 16 | 1 << 8 | 1 | 2 | 4 | 8 | 32;
    static final int ORDER_PAY_LABEL = 92;
    static final int ORDER_CAPACITY = 100;
    // per tab: warnings, row flags (level 0 label, quantity, count, active mark), weight, max
    static final Object[][] ORDER_TABS = {
        {new String[] {"Your bag cannot carry that much.", "Not for sale yet."}, 0x172},
        {new String[] {"Your bag cannot carry that much."}, 0x112},
    };
    // goods per tab: key, filter (1 magic, 2 armour, 4 weapons, 8 jewels, 16 potions), icon,
    // count, cost, remaining (not 0: not for sale yet), weight (level 0); then the names
    static final int[][][] ORDER_GOODS = {
        {{501, 4, 0, 5, 30, 0, 30}, {502, 2, 1, 3, 25, 0, 25}, {503, 2, 2, 2, 20, 5, 20},
         {504, 4, 3, 2, 40, 0, 40}, {505, 4, 4, 4, 35, 0, 35}, {506, 2, 5, 1, 45, 0, 45},
         {507, 4, 6, 9, 10, 0, 10}},
        {{601, 16, 7, 10, 5, 0, 5}, {602, 16, 8, 10, 5, 0, 5}, {603, 8, 9, 1, 2, 0, 2},
         {604, 1, 0, 3, 1, 0, 1}},
    };
    static final String[][] ORDER_NAMES = {
        {"Sword", "Shield", "Helmet", "Axe", "Bow", "Mail", "Dagger"},
        {"Healing potion", "Mana potion", "Ring", "Scroll"},
    };
    // invitations: picture, tier, tier count, actions, value; then the texts
    static final int[][] INVITES = {{0, 2, 5, 7, 7001}, {1, 1, 3, 2, 7002}, {2, 3, 3, 5, 7003}};
    static final String[] INVITE_TEXTS = {
        "Lord Arven invites you to his guild, the Iron Hand.",
        "Mira invites you to a duel at the old bridge.",
        "The Sea Traders offer you a place on their caravan.",
    };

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
        {"Bag", 3},
        {"Equipment", 4},
        {"Help", 5},
        {"Skills", 6},
        {"Free skills", 7},
        {"Chat", 8},
        {"Shop order", 9},
        {"Invitations", 10},
        {"Payment", 11},
        {"Battle", 12},
        {"Search", 13},
        {"News", 14},
        {"Auth question", 15},
        {"Power question", 16},
        {"Finish the game", 17},
        {"Log out", 18},
        {"Sell items", 19},
        {"Magic", 20},
    };

    // main menu rows on one page (more do not fit the 240x320 screen); a full page ends with a
    // "More" row whose value is MORE + the index of the next page's first row
    static final int MENU_PAGE = 15;
    static final int MORE = 1000;

    // the news (menu row 14): MessageBox markup, "\f" + digit = font (4 heading, 0 text, 6 links),
    // "\id" + N + " " = link N up to "\id0 "; choosing a link sends 50 with N, answered with
    // NEWS_LINKS' text
    static final String NEWS = "\f4News of the realm\n\f0The caravans are back on the east road.\n"
            + "\f6\\id101 Read about the caravans\\id0 \f0\nA dragon was seen near the northern hills.\n"
            + "\f6\\id102 Read about the dragon\\id0 \f0\nThe market opens at dawn.";
    static final Object[][] NEWS_LINKS = {
        {101, "Caravans", "Twelve wagons of salt and cloth reached the town after a month on the road."},
        {102, "The dragon", "Shepherds saw it circle the hills twice at dusk, then fly north."},
    };

    // the search form (menu row 13): field ids; its OK sends SEARCH / 0
    static final int SEARCH_LEVEL = 1;
    static final int SEARCH_RACE = 2;
    static final int SEARCH_NAME = 3;
    static final String[] RACES = {"Humans", "Orcs", "Elves"};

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
        final ChatWorld chat = new ChatWorld();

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
            sendStats(-1);
            Body hero = new Body().putByte(HERO_KIND).putInt(HERO_EXPERIENCE).putByte(HERO_OPTIONS.length);
            for (String option : HERO_OPTIONS) {
                hero.putString(option);
            }
            send(HERO, 0, hero);
            sendItems();
        }

        /** Answers one client message (already logged). */
        void handle(int cmd, int sub, byte[] body) throws IOException {
            switch (cmd) {
                case POWER:
                    // power state: logged only
                    break;
                case MENU_REQUEST:
                    sendMenu(0);
                    break;
                case SEARCH:
                    logSearch(body);
                    break;
                case CHOICE:
                    if (body.length >= 4) {
                        choose(new DataInputStream(new java.io.ByteArrayInputStream(body)).readInt());
                    }
                    break;
                case ARMY_VIEW:
                    if (sub == 7 && body.length > 0 && body[0] == 2) {
                        sendEquippedView();
                    } else if (sub == 7) {
                        sendOtherArmy(0);
                    }
                    break;
                case LEAVE_BATTLE:
                    send(BATTLE_END, 0, new Body());
                    break;
                case EQUIP:
                    if (sub == 4 && body.length >= 4) {
                        equipped(new DataInputStream(new java.io.ByteArrayInputStream(body, body.length - 4, 4)).readInt());
                    }
                    break;
                case AUTO_EQUIP:
                    send(SCREEN_COMMAND, 0, new Body().putByte(48));
                    break;
                case SKILLS_SPENT:
                    logSkills(body);
                    break;
                case EXCHANGE:
                case PREMIUM:
                    if (body.length >= 4) {
                        int v = new DataInputStream(new java.io.ByteArrayInputStream(body)).readInt();
                        log(cmd == EXCHANGE ? "EXCHANGE crystals=" + v : "PREMIUM choice=" + v);
                    }
                    break;
                case ORDER_PAY:
                case ORDER_PENDING:
                case INVITE_ACCEPT:
                case INVITE_SEND:
                case INVITE_ROW:
                    logOrder(cmd, body);
                    break;
                case ORDER_CLOSE:
                    log("ORDER close");
                    send(SCREEN_COMMAND, 0, new Body().putByte(95));
                    break;
                case CHAT_WRITE:
                case CHAT_ROOM:
                case CHAT_LIST_REQUEST:
                case CHAT_OPEN_CLOSE:
                case CHAT_PLAYERS:
                case CHAT_MUTE:
                case CHAT_IGNORE:
                    chat.handle(this, cmd, sub, body);
                    break;
                default:
                    break;
            }
        }

        /** A main menu row was chosen (message 50, a value of MENU): sends what opens it. */
        void choose(int value) throws IOException {
            if (value >= MORE) {
                sendMenu(value - MORE);
                return;
            }
            for (Object[] link : NEWS_LINKS) {
                if ((Integer) link[0] == value) {
                    send(TEXT, 0, new Body().putString("News").putString((String) link[1])
                            .putString((String) link[2]));
                    return;
                }
            }
            switch (value) {
                case 13:
                    sendSearchForm();
                    break;
                case 14:
                    send(TEXT, 0, new Body().putString("News").putString("News").putString(NEWS));
                    break;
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
                case 12:
                    sendBattle();
                    break;
                case 3:
                    send(ITEM_SCREEN, 0, new Body().putShort(-2));
                    break;
                case 4:
                    send(ITEM_SCREEN, 1, new Body());
                    break;
                case 5:
                    send(ITEM_SCREEN, 2, new Body().putShort(1));
                    break;
                case 19:
                    send(ITEM_SCREEN, 0, new Body().putShort(-12));
                    break;
                case 20:
                    // The list opens while its stat pays for the first spell; then the stat
                    // drops, so that spell is too dear when picked (the client's message 123).
                    sendStats(-1);
                    send(ITEM_SCREEN, 0, new Body().putShort(-1));
                    sendStats(PAY_DRAINED);
                    break;
                case 6:
                case 7:
                    sendSkills(value == 7);
                    break;
                case 11:
                    send(PAYMENT, 0, new Body().putString(PAYMENT_INFO).putByte(PAYMENT_FLAGS)
                            .putInt(CRYSTALS).putString(PLAYER_NAME));
                    break;
                case 9:
                    sendOrder();
                    break;
                case 10:
                    Body inv = new Body().putByte(INVITES.length);
                    for (int i = 0; i < INVITES.length; i++) {
                        int[] e = INVITES[i];
                        inv.putShort(e[0]).putByte(e[1]).putByte(e[2]).putByte(e[3]).putString(INVITE_TEXTS[i])
                                .putInt(e[4]);
                    }
                    send(INVITATIONS, 0, inv);
                    break;
                case 8:
                    send(CHAT_OPEN, 0, new Body());
                    break;
                default:
                    break;
            }
        }

        /** 290: the market (ORDER_TABS, ORDER_GOODS); steps 1 / -1 up and down, 10 / -10 right and left. */
        void sendOrder() throws IOException {
            Body b = new Body().putInt(ORDER_FLAGS).putShort(ORDER_PAY_LABEL).putInt(ORDER_CAPACITY)
                    .putByte(1).putByte(-1).putByte(10).putByte(-10);
            for (int tab = 0; tab < 2; tab++) {
                String[] warnings = (String[]) ORDER_TABS[tab][0];
                b.putByte(warnings.length);
                for (String w : warnings) {
                    b.putString(w);
                }
                b.putShort((Integer) ORDER_TABS[tab][1]).putByte(1).putShort(0).putByte(1).putByte(1)
                        .putByte(ORDER_GOODS[tab].length);
                for (int i = 0; i < ORDER_GOODS[tab].length; i++) {
                    int[] g = ORDER_GOODS[tab][i];
                    // an item as 221: key, position, place, type 7, filter, icon, name, count, cost,
                    // owned, remaining, state, ranks (the weight), no stats
                    b.putByte(2).putInt(g[0]).putInt(0).putShort(-1).putByte(7).putByte(g[1]).putShort(g[2])
                            .putString(ORDER_NAMES[tab][i]).putInt(g[3]).putInt(g[4]).putByte(0).putInt(g[5])
                            .putByte(0).putByte(1).putShort(g[6]).putByte(0);
                }
            }
            send(ORDER, 0, b);
        }

        /** 25, 83, 59, 62, 85: logged as one line (see the top comment). */
        void logOrder(int cmd, byte[] body) throws IOException {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
            StringBuilder line = new StringBuilder();
            if (cmd == ORDER_PAY) {
                line.append("ORDER pay code=").append(in.readShort());
                while (in.available() >= 8) {
                    line.append(' ').append(in.readInt()).append(':').append(in.readInt());
                }
            } else if (cmd == ORDER_PENDING) {
                line.append("ORDER pending");
                while (in.available() >= 4) {
                    line.append(' ').append(in.readInt());
                }
            } else if (cmd == INVITE_ACCEPT) {
                line.append("INVITATION accept ").append(in.readInt());
            } else if (cmd == INVITE_SEND) {
                in.readByte();
                line.append("INVITATION send ").append(in.readInt());
            } else {
                line.append("INVITATION row ").append(in.readByte());
            }
            log(line.toString());
        }

        /** 270 then 271: the stats and the skills screen (free: its free mode). */
        void sendSkills(boolean free) throws IOException {
            Body stats = new Body();
            for (Object[][] list : new Object[][][] {PRIMARY, SECONDARY}) {
                stats.putByte(list.length);
                for (Object[] stat : list) {
                    stats.putByte((Integer) stat[0]).putString((String) stat[1]).putShort((Integer) stat[2]);
                }
            }
            send(STATS, 0, stats);
            Body b = new Body().putShort(free ? FREE_POINTS : SKILL_POINTS).putByte(SKILL_GROUPS.length);
            for (int[] group : SKILL_GROUPS) {
                b.putByte(group.length / 2);
                for (int i = 0; i < group.length; i += 2) {
                    b.putByte(group[i]).putShort(group[i + 1]);
                }
            }
            send(SKILLS, free ? 1 : 0, b);
        }

        /** 270: the player's stats, PAY_STAT at paid (-1: its own amount). */
        void sendStats(int paid) throws IOException {
            Body stats = new Body();
            for (Object[][] list : new Object[][][] {PRIMARY, SECONDARY}) {
                stats.putByte(list.length);
                for (Object[] stat : list) {
                    int amount = (Integer) stat[0] == PAY_STAT && paid >= 0 ? paid : (Integer) stat[2];
                    stats.putByte((Integer) stat[0]).putString((String) stat[1]).putShort(amount);
                }
            }
            send(STATS, 0, stats);
        }

        /** 221 / 0: the bag, then the equipped items. */
        void sendItems() throws IOException {
            Body b = new Body().putByte(BAG_PLACES);
            for (int equipped = 0; equipped < 2; equipped++) {
                putItems(b, equipped == 1);
            }
            send(ITEMS, 0, b);
        }

        /** 221 / 1: the equipped items, for the bag's equipped view. */
        void sendEquippedView() throws IOException {
            Body b = new Body();
            putItems(b, true);
            send(ITEMS, 1, b);
        }

        /** byte n, n x item: the bag items, or the equipped ones (bag place -1). */
        static void putItems(Body b, boolean equipped) throws IOException {
            int n = 0;
            for (int[] item : ITEMS_TABLE) {
                n += (item[2] < 0) == equipped ? 1 : 0;
            }
            b.putByte(n);
            for (int i = 0; i < ITEMS_TABLE.length; i++) {
                int[] t = ITEMS_TABLE[i];
                if ((t[2] < 0) != equipped) {
                    continue;
                }
                b.putInt(t[0]).putInt(t[1]).putShort(t[2]).putByte(t[3]).putByte(t[4]).putShort(t[5])
                        .putString(ITEM_NAMES[i]).putInt(t[6]).putInt(t[7]).putByte(t[8]).putInt(t[9])
                        .putByte(t[10]).putByte(2).putShort(t[11]).putShort(t[12]);
                b.putByte(t[13] == 0 ? 0 : 1);
                if (t[13] != 0) {
                    b.putByte(t[13]).putString(statName(t[13])).putShort(t[14]);
                }
            }
        }

        static String statName(int id) {
            for (Object[][] list : new Object[][][] {PRIMARY, SECONDARY}) {
                for (Object[] stat : list) {
                    if ((Integer) stat[0] == id) {
                        return (String) stat[1];
                    }
                }
            }
            return "?";
        }

        /** Positions this session gave to items equipped, and the type of each. */
        final java.util.Map<Integer, Integer> newPositions = new java.util.HashMap<>();
        int nextPosition = 300;

        /** 48 / 4: the item at position was equipped; 223 gives it a new position. */
        void equipped(int position) throws IOException {
            Integer type = newPositions.get(position);
            for (int[] t : ITEMS_TABLE) {
                if (type == null && t[1] == position) {
                    type = t[3];
                }
            }
            if (type == null || type < 1 || type > 6) {
                log("EQUIP unknown item position " + position);
                return;
            }
            int now = nextPosition++;
            newPositions.put(now, type);
            log("EQUIP item at " + position + " (type " + type + ") now at " + now);
            send(EQUIPPED, 0, new Body().putByte(type).putInt(now));
        }

        /** 53: logs the skills spent as "SKILLS id:+change ...". */
        void logSkills(byte[] body) throws IOException {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
            StringBuilder line = new StringBuilder("SKILLS");
            for (int n = in.readByte(), i = 0; i < n; i++) {
                int id = in.readShort();
                int change = in.readShort();
                line.append(' ').append(id).append(':').append(change >= 0 ? "+" : "").append(change);
            }
            log(line.toString());
        }

        /**
         * 203: the main menu from row first on (sub 0 for the first page, else 1): MENU_PAGE rows,
         * the last of them "More" when rows are left over.
         */
        void sendMenu(int first) throws IOException {
            first = Math.max(0, Math.min(first, MENU.length - 1));
            int count = Math.min(MENU.length - first, MENU_PAGE);
            boolean more = first + count < MENU.length;
            if (more) {
                count--;
            }
            Body b = new Body().putString("Menu").putString("Main menu").putByte(count + (more ? 1 : 0));
            for (int i = first; i < first + count; i++) {
                b.putString((String) MENU[i][0]).putInt((Integer) MENU[i][1]);
            }
            if (more) {
                b.putString("More").putInt(MORE + first + count);
            }
            send(MENU_SCREEN, first == 0 ? 0 : 1, b);
        }

        /** 207: the search form, a range (level), choices (race) and a text (name). */
        void sendSearchForm() throws IOException {
            Body b = new Body().putString("Search").putShort(SEARCH).putShort(0).putByte(3);
            b.putByte(1).putByte(SEARCH_LEVEL).putString("Level").putInt(1).putInt(10);
            b.putByte(2).putByte(SEARCH_RACE).putString("Race").putByte(RACES.length);
            for (int i = 0; i < RACES.length; i++) {
                b.putString(RACES[i]).putByte(i == 0 ? 1 : 0);
            }
            b.putByte(3).putByte(SEARCH_NAME).putString("Name").putString("");
            send(FORM, 0, b);
        }

        /**
         * 120: the search form's values, logged as one line: byte id then level: int min, int
         * max; race: byte n, n x byte option; name: string. Fields left out are not there.
         */
        static void logSearch(byte[] body) throws IOException {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
            StringBuilder line = new StringBuilder("SEARCH");
            while (in.available() > 0) {
                int id = in.readByte();
                if (id == SEARCH_LEVEL) {
                    line.append(" level=").append(in.readInt()).append('-').append(in.readInt());
                } else if (id == SEARCH_RACE) {
                    line.append(" race=[");
                    for (int n = in.readByte(), i = 0; i < n; i++) {
                        line.append(i > 0 ? "," : "").append(RACES[in.readByte()]);
                    }
                    line.append(']');
                } else if (id == SEARCH_NAME) {
                    byte[] name = new byte[in.readUnsignedShort()];
                    in.readFully(name);
                    line.append(" name=\"").append(new String(name, StandardCharsets.UTF_8)).append('"');
                } else {
                    line.append(" unknown field ").append(id);
                    break;
                }
            }
            log(line.toString());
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

        /**
         * 250: the player's army (column 1) against the other army (column 6), then its events
         * a second apart: group 1 moves, 65 is hit, a strip plays on 66, 66 is hit and removed.
         */
        void sendBattle() throws IOException {
            Body b = new Body().putByte(ARMY_GROUPS.length);
            for (int i = 0; i < ARMY_GROUPS.length; i++) {
                putGroup(b, ARMY_GROUPS[i], ARMY_NAMES[i], ARMY_NOTES[i], ARMY_MAGIC[i]);
                b.putByte(1 << 4 | (1 + 2 * i));
            }
            b.putByte(OTHER_GROUPS.length);
            for (int i = 0; i < OTHER_GROUPS.length; i++) {
                putGroup(b, OTHER_GROUPS[i], OTHER_NAMES[i], "", new String[0]);
                b.putByte(6 << 4 | (2 + 3 * i));
            }
            send(BATTLE, 0, b);
            pause();
            send(BATTLE_EVENT, 0, new Body().putByte(1).putByte(4)
                    .putBytes(new byte[] {0x11, 0x21, 0x31, 0x41}));
            pause();
            send(BATTLE_EVENT, 1, new Body().putByte(65).putShort(12));
            pause();
            send(BATTLE_EVENT, 2, new Body().putByte(0x65).putString("fight-slides_a.png"));
            pause();
            send(BATTLE_EVENT, 1, new Body().putByte(66).putShort(OTHER_GROUPS[1][5]));
        }

        static void pause() {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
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

    /**
     * The chat's small world for one session: two rooms with their messages and five players,
     * and Mail (room -1) with an inbox and the letters sent. What the player writes is added to
     * the chosen room and delivered back (284).
     */
    static final class ChatWorld {
        static final int[] ROOM_IDS = {1, 2, -1};
        static final String[] ROOM_NAMES = {"General", "Trade", "Mail"};
        static final String[] PLAYERS = {"Anna", "Boris", "Carla", "Dmitri", "Elsa"};
        static final int FIRST_PLAYER_ID = 2001;
        static final String[] ANSWERS = {"Hello!", "Welcome back.", "Anyone selling arrows?",
                "Meet at the east gate.", "Good luck out there."};
        static final int PAGE = 5;

        /** one message or letter: id, author, author's player id, text */
        static final class Entry {
            final int id, authorId;
            final String author, text;
            Entry(int id, String author, int authorId, String text) {
                this.id = id; this.author = author; this.authorId = authorId; this.text = text;
            }
        }

        final java.util.Map<Integer, java.util.List<Entry>> rooms = new java.util.HashMap<>();
        final java.util.List<Entry> inbox = new java.util.ArrayList<>();
        final java.util.List<Entry> sent = new java.util.ArrayList<>();
        int nextId = 1;
        int room;      // the chosen room, 0 for none
        int box = 1;   // Mail's list: 1 inbox, 2 sent
        int page;      // 0 the newest PAGE entries, 1 the ones before them, ...

        ChatWorld() {
            java.util.List<Entry> general = new java.util.ArrayList<>();
            String[] texts = {"Good morning!", "Who is going north today?", "I am, with two wagons.",
                    "Wolves on the road again.", "Take archers.", "The market opens at dawn.", "See you there."};
            for (int i = 0; i < texts.length; i++) {
                general.add(new Entry(nextId++, PLAYERS[i % PLAYERS.length], FIRST_PLAYER_ID + i % PLAYERS.length, texts[i]));
            }
            rooms.put(1, general);
            java.util.List<Entry> trade = new java.util.ArrayList<>();
            trade.add(new Entry(nextId++, "Boris", FIRST_PLAYER_ID + 1, "Selling iron, 5 gold a bar."));
            trade.add(new Entry(nextId++, "Elsa", FIRST_PLAYER_ID + 4, "Buying wool."));
            rooms.put(2, trade);
            inbox.add(new Entry(nextId++, "Anna", FIRST_PLAYER_ID, "Join our clan?"));
            inbox.add(new Entry(nextId++, "Dmitri", FIRST_PLAYER_ID + 3, "Thanks for the help yesterday."));
        }

        void handle(Session s, int cmd, int sub, byte[] body) throws IOException {
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(body));
            switch (cmd) {
                case CHAT_OPEN_CLOSE:
                    if (sub == 61) {
                        Body b = new Body().putByte(ROOM_IDS.length);
                        for (int i = 0; i < ROOM_IDS.length; i++) {
                            b.putInt(ROOM_IDS[i]).putString(ROOM_NAMES[i]);
                        }
                        s.send(CHAT_ROOMS, 0, b);
                    } else {
                        room = 0;
                    }
                    break;
                case CHAT_ROOM:
                    int id = in.readInt();
                    if (sub == 0) {
                        room = 0;
                        break;
                    }
                    room = id;
                    page = 0;
                    if (room == -1) {
                        s.send(CHAT_DETAILS, 0, new Body().putInt(inbox.size()).putInt(sent.size()));
                    } else {
                        s.send(CHAT_DETAILS, 0, new Body().putInt(messages().size()).putInt(PLAYERS.length));
                    }
                    break;
                case CHAT_LIST_REQUEST:
                    int type = in.readByte();
                    if (room == -1 && in.available() > 0) {
                        box = in.readByte();
                    }
                    page = type == 1 ? page + 1 : type == 2 ? Math.max(0, page - 1) : 0;
                    sendPage(s);
                    break;
                case CHAT_PLAYERS:
                    Body b = new Body().putByte(0).putByte(PLAYERS.length);
                    for (int i = 0; i < PLAYERS.length; i++) {
                        int player = FIRST_PLAYER_ID + i;
                        b.putString("\\id" + player + " " + PLAYERS[i]).putString("level " + (3 + i)).putInt(player);
                    }
                    s.send(CHAT_LIST, 0, b);
                    break;
                case CHAT_WRITE:
                    int mode = in.readByte();
                    int to = in.readInt();
                    byte[] text = new byte[in.readShort()];
                    in.readFully(text);
                    write(s, mode, to, new String(text, StandardCharsets.UTF_8));
                    break;
                case CHAT_MUTE:
                    log("CHAT mute");
                    break;
                case CHAT_IGNORE:
                    log("CHAT ignore " + in.readInt());
                    break;
                default:
                    break;
            }
        }

        /** The messages of the chosen room, or Mail's chosen box. */
        java.util.List<Entry> messages() {
            if (room == -1) {
                return box == 2 ? sent : inbox;
            }
            java.util.List<Entry> list = rooms.get(room);
            return list != null ? list : new java.util.ArrayList<Entry>();
        }

        /** 283 / 1: the page of the chosen room's messages (or Mail's box). */
        void sendPage(Session s) throws IOException {
            java.util.List<Entry> list = messages();
            page = Math.min(page, Math.max(0, (list.size() - 1) / PAGE));
            int end = list.size() - page * PAGE;
            int start = Math.max(0, end - PAGE);
            boolean own = room == -1 && box == 2;
            Body b = new Body().putByte((page > 0 ? 1 : 0) | (start > 0 ? 2 : 0) | (own ? 0 : 4)).putByte(end - start);
            for (int i = start; i < end; i++) {
                putEntry(b, list.get(i), true);
            }
            s.send(CHAT_LIST, 1, b);
        }

        /** 56: the text is added to the chosen room and delivered back (284). */
        void write(Session s, int mode, int to, String text) throws IOException {
            log("CHAT write room=" + room + " mode=" + mode + " id=" + to + " text=" + text);
            java.util.List<Entry> batch = new java.util.ArrayList<>();
            Entry own = new Entry(nextId++, PLAYER_NAME, PLAYER_ID, text);
            batch.add(own);
            if (room == -1) {
                sent.add(own);
            } else if (rooms.containsKey(room)) {
                rooms.get(room).add(own);
                for (int i = 0; i < PLAYERS.length; i++) {
                    Entry answer = new Entry(nextId++, PLAYERS[i], FIRST_PLAYER_ID + i, ANSWERS[i]);
                    rooms.get(room).add(answer);
                    batch.add(answer);
                }
            } else {
                return;
            }
            Body b = new Body().putByte(batch.size());
            for (Entry e : batch) {
                putEntry(b, e, room == -1);
            }
            s.send(CHAT_MESSAGES, 0, b);
        }

        /** An entry; for the message box with its "\id" markers, else plain. */
        static void putEntry(Body b, Entry e, boolean marked) throws IOException {
            String name = marked ? "\\id" + e.id + " " + e.author : e.author;
            String text = marked && e.authorId != PLAYER_ID ? "\\id" + e.authorId + " " + e.text : e.text;
            b.putString(name).putString(text).putInt(e.id);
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
