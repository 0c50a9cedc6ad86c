/*
 * Keeps one TCP connection to the game server. connect opens it off the calling thread, and open
 * replaces any earlier socket, starts a reader thread and sends the login. Outgoing calls build a
 * message with message(opcode), fill in its body, and write it as one length-prefixed frame under
 * send's lock. The reader thread loops over readFrame and handle; handle parses each body at once
 * and returns a Runnable that is posted to the render thread. Those calls reach the GameScreen
 * through world() and the entities through onEntity. The shared state is the socket, its output
 * stream, the screen and the pending outfit request.
 */
package app.ui;

import app.Game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector3;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The game connection: it connects to the address from the login server's hand-off (reply 100)
 * or the registration form, with the status view that reports on it, logs in, sends one message
 * per call and hands each incoming message to its entry point on the render thread; the opcode
 * table is at the message constants below.
 */
public class GameConnection {

    public StatusView statusView;
    public String host;
    public int port;
    /**
     * The current socket, null before open and after close; world() takes a non-null value to mean
     * connected.
     */
    public Socket socket;

    public void setStatusView(StatusView statusView) {
        this.statusView = statusView;
    }

    /** Opens the connection to the game server on a background thread. */
    public void connect(final String host, final int port) {
        // Stored before the thread starts, so they hold the last address even when connecting
        // fails.
        this.host = host;
        this.port = port;
        // Connecting can block for up to five seconds, so it runs here; a failure is only logged,
        // and is neither retried nor passed back to the caller.
        Thread thread = new Thread(() -> {
            try {
                open(host, port);
            } catch (IOException e) {
                Gdx.app.error("GameConnection", "Falha ao conectar a " + host + ":" + port, e);
            }
        }, "GameConnection-Connect");
        // Daemon, so a pending connect does not keep the program from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The game connection. Frames as LoginClient's: a 16-bit little-endian length
     * counting the opcode, the opcode, the body; strings as BinaryReader reads them. The game
     * server stand-in (stubs/java/server/GameServer.java) uses the same table.
     *
     * Client to server:
     *   1 login: string name, string password, u16 world (connect)
     *   2 move: u8 direction 0-3 (north, east, south, west)
     *   3 set outfit: 9 x u16 (setOutfit, then beginRequest and sendPending)
     *   4 leave shop: empty (beginRequest and sendPending with no outfit set)
     *   5 request screen: u16 a, u16 b
     *   6 dispatch: u16 a, u16 b
     *   7 logout: empty
     *   8 chat: u8 channel 0-3 (local, global, guild, private), string partner (private only,
     *     else empty), string text
     *   9 dialog choice: u8 choice, 1 to n, 0 farewell (DialogPanel's onChoose)
     * Server to client:
     *   20 entity appears: i32 uid, u16 typeId, string name, u8 team, u8 direction, u16 x, u16 y,
     *      u8 z, u16 flags, 4 x u16 part codes A-D, 5 x i32 colour codes E-I, u16 level,
     *      u16 sortLayer
     *   21 entity moves: i32 uid, u8 direction, u16 step ms
     *   22 entity turns: i32 uid, u8 direction
     *   23 entity acts: i32 uid, u8 action 10-13
     *   24 entity leaves: i32 uid
     *   25 entity health bar: i32 uid, u8 health percent (setHealthRatio)
     *   26 entity two bars: i32 uid, u8 health percent, u8 mana percent (setHealthRatios)
     *   27 entity bars with level icon: i32 uid, u8 percent, u8 percent, u16 level (setBarsWithIcon)
     *   28 entity overlay text: i32 uid, string text (setOverlayText)
     *   29 entity head icon: i32 uid, u8 shown (setHasHeadIcon)
     *   30 player appearance: u16 flags, u16 body, u16 hair, u16 top, u16 bottom, u16 accessory,
     *      4 x i32 colours, u16 extra
     *   31 player position: u16 x, u16 y, u8 z, u8 direction (also the answer to a refused move)
     *   32 player walk: u8 direction, u16 step ms (the answer to a move)
     *   33 player action: u8 action 10-13 (startTransition)
     *   34 player bubble: string sender, string text, u8 style 0-3 (setBubble)
     *   35 player icon: u8 shown (setShowIcon)
     *   40 experience: i32 xp, i32 xp of the next level
     *   41 gold and time: i32 gold, i32 seconds
     *   50 chat message: u8 channel 0-3, string "name: text"
     *   52 target banner: i32 uid, u8 health percent (0 hides the banner); the target gets its
     *      marker (setTargetMarker: red for a hostile, team 4, else white), the others lose theirs
     *   53 floating text: string text, u16 tile x, u16 tile y, i32 colour RGBA8888, u8 icon
     *      (an index of the symbol icons, 255 none)
     *   54 skill button: u8 button id 101-102, u16 icon id (0 resets), u8 busy
     *   55 skill bar: u8 button id 101-102, u8 bar type (1 and 4 timed, 5 progress), u16 ms or
     *      percent
     *   60 outfit shop: string title, u16 skill id (odd draws parts), u16 skill page, 4 x u16 the
     *      current parts (hair, head, body, misc), 5 x i32 the current colours 0xRRGGBB, then the
     *      part lists and the colour lists, each as u8 count and per list u8 length and that many
     *      i32 (parts: triples list id, unused, outfit id, the head's list before the hair's;
     *      colours: pairs list id, packed colour); an open shop is replaced
     *   61 NPC dialog: string title, u8 count and the body lines, u8 count and the choices (an open
     *      dialog is refilled)
     *   62 dialog end: empty (the open dialog slides out)
     *   63 item toast: u16 icon id, u8 icon type (4 an icon, else an item), string title,
     *      string info, string message
     *   64 upper popup: string text
     *   65 music: u16 the sound configuration's setting id (MusicPlayer.requestTrack)
     *   70 entity placed: i32 uid, u16 x, u16 y, u8 z (resetPosition)
     *   71 entity appearance: i32 uid, u16 typeId, 4 x u16 part codes A-D, 5 x i32 colour codes
     *      E-I (reconfigure)
     *   72 entity shown: i32 uid, u8 visible (setVisible)
     */
    public static final int LOGIN = 1, MOVE = 2, SET_OUTFIT = 3, LEAVE_SHOP = 4, REQUEST_SCREEN = 5,
            DISPATCH = 6, LOGOUT = 7;
    public static final int DIALOG_CHOICE = 9;
    /**
     * Server-to-client opcodes: each has a case in handle, and any other opcode is logged and
     * skipped.
     */
    public static final int ENTITY_APPEARS = 20, ENTITY_MOVES = 21, ENTITY_TURNS = 22,
            ENTITY_ACTS = 23, ENTITY_LEAVES = 24, ENTITY_HEALTH = 25, ENTITY_BARS = 26,
            ENTITY_LEVEL_BARS = 27, ENTITY_OVERLAY_TEXT = 28, ENTITY_HEAD_ICON = 29, PLAYER_APPEARANCE = 30,
            PLAYER_POSITION = 31, PLAYER_WALK = 32, PLAYER_ACTION = 33, PLAYER_BUBBLE = 34, PLAYER_ICON = 35,
            EXPERIENCE = 40, GOLD_TIME = 41;
    public static final int ENTITY_PLACED = 70, ENTITY_APPEARANCE = 71, ENTITY_SHOWN = 72;
    public static final int CHAT = 8;
    public static final int CHAT_MESSAGE = 50, TARGET = 52, FLOATING_TEXT = 53, SKILL_BUTTON = 54, SKILL_BAR = 55;
    public static final int OUTFIT_SHOP = 60, NPC_DIALOG = 61, DIALOG_END = 62, ITEM_TOAST = 63, UPPER_POPUP = 64, MUSIC = 65;

    public DataInputStream input;
    /**
     * Set by open; until then send refuses with an IOException.
     */
    public OutputStream output;
    /**
     * Each open starts a new reader; the previous reader ends when its socket is closed under it.
     */
    public Thread reader;
    /** The world view the incoming messages feed; made on the first message if none is shown. */
    public GameScreen screen;
    /**
     * When set, loginName and loginWorld use these instead of the settings.
     */
    public String playerName;
    public int playerWorld;
    /**
     * Outfit codes kept by setOutfit until beginRequest writes them; null means the next request
     * is leaving the shop.
     */
    public int[] pendingOutfit;
    /**
     * Built by beginRequest and held until sendPending writes it; null when nothing is waiting.
     */
    public PacketWriter pending;

    /** Opens the game server connection and logs in; the messages are read on a daemon thread. */
    public void open(String host, int port) throws IOException {
        // Any earlier connection is closed first, which also ends its reader thread.
        close();
        socket = new Socket();
        // A refusal or the 5000 ms timeout throws out of open; connect only logs it.
        socket.connect(new InetSocketAddress(host, port), 5000);
        input = new DataInputStream(socket.getInputStream());
        output = socket.getOutputStream();
        // The reader is tied to this socket rather than to the field, so after a reconnect an old
        // thread keeps reading only its own closed socket and then stops.
        final Socket current = socket;
        reader = new Thread(() -> readMessages(current), "GameConnection-Response");
        reader.setDaemon(true);
        // Started before the login goes out, so the first replies are read as soon as they arrive.
        reader.start();
        GameSettings settings = game().getSettings();
        String name = loginName();
        PacketWriter w = message(LOGIN);
        // Null values go out as empty strings.
        w.writeString(name == null ? "" : name);
        w.writeString(settings.getErrorText() == null ? "" : settings.getErrorText());
        w.writeShort(loginWorld());
        send(w);
    }

    /**
     * The character logging in: the one given; for a registration in progress (debug mode) the
     * name it stored; else the last name entered.
     */
    public String loginName() {
        GameSettings settings = game().getSettings();
        // Example: with no playerName and debug mode on, the settings' status text is used; with
        // debug mode off, the saved player name is used.
        return playerName != null ? playerName : settings.getDebugMode() ? settings.getStatusText() : settings.getPlayerName();
    }

    public int loginWorld() {
        // Paired with loginName: an explicit playerName brings its playerWorld; otherwise the
        // world comes from the settings' retry count.
        return playerName != null ? playerWorld : game().getSettings().getRetryCount();
    }

    public void close() {
        try {
            // An error on close is ignored, since the socket is dropped either way.
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
        // world() reads null as disconnected, and then opens no new GameScreen for late messages.
        socket = null;
    }

    public void move(int direction) throws IOException {
        // Unlike the callers that use trySend, a failed write is thrown to the caller here.
        PacketWriter w = message(MOVE);
        w.writeByte(direction);
        send(w);
    }

    public void setOutfit(int a, int b, int c, int d, int e, int f, int g, int h, int i) {
        // Only stored: nothing is sent until beginRequest and sendPending, and a second call
        // replaces the first.
        pendingOutfit = new int[]{a, b, c, d, e, f, g, h, i};
    }

    /** Starts the pending request: the outfit set before, or else leaving the shop. */
    public void beginRequest() {
        // The opcode depends on whether an outfit was stored: SET_OUTFIT with nine u16 codes, or
        // LEAVE_SHOP with an empty body. A request not yet sent is replaced.
        pending = message(pendingOutfit != null ? SET_OUTFIT : LEAVE_SHOP);
        if (pendingOutfit != null) for (int v : pendingOutfit) pending.writeShort(v);
        // Cleared so that a later beginRequest without setOutfit means leaving the shop.
        pendingOutfit = null;
    }

    public void sendPending() throws IOException {
        // Does nothing without a prior beginRequest. If send throws, pending is not cleared and
        // stays for another sendPending.
        if (pending != null) send(pending);
        pending = null;
    }

    public void requestScreen(int a, int b) {
        PacketWriter w = message(REQUEST_SCREEN);
        w.writeShort(a);
        w.writeShort(b);
        // Failures are logged, not thrown.
        trySend(w);
    }

    /** The NPC dialog's choice: 1 to n for the choices, 0 for farewell. */
    public void chooseDialog(int choice) {
        PacketWriter w = message(DIALOG_CHOICE);
        w.writeByte(choice);
        trySend(w);
    }

    public void dispatch(int a, int b) {
        PacketWriter w = message(DISPATCH);
        w.writeShort(a);
        w.writeShort(b);
        trySend(w);
    }

    public void logout() {
        // The logout goes out before the socket closes; a failed send is only logged, so close
        // still runs.
        trySend(message(LOGOUT));
        close();
    }

    /** Sends text on a chat channel (ChatChannel's order); partner names the private chat's. */
    public void sendChat(int channel, String partner, String text) {
        PacketWriter w = message(CHAT);
        w.writeByte(channel);
        // Channels other than private send an empty partner, and null becomes that empty string.
        w.writeString(partner == null ? "" : partner);
        w.writeString(text);
        trySend(w);
    }

    /** A status toast over the world view. */
    public void showStatus(String text) {
        // Without a screen, the status is dropped.
        if (screen != null) PopupMessage.show(screen.stage, text);
    }

    public static PacketWriter message(int opcode) {
        PacketWriter w = new PacketWriter();
        // Only the opcode is written here; callers append the body, and writeFrame adds the
        // length.
        w.writeByte(opcode);
        return w;
    }

    /**
     * Synchronized so that frames from the connect thread and the render thread never interleave
     * on the stream.
     */
    public synchronized void send(PacketWriter message) throws IOException {
        if (output == null) throw new IOException("not connected to the game server");
        writeFrame(output, message);
    }

    /** Writes one frame: the length counting the opcode, then the opcode and body. */
    public static void writeFrame(OutputStream out, PacketWriter message) throws IOException {
        byte[] payload = message.toByteArray();
        PacketWriter frame = new PacketWriter();
        // The length counts the opcode. A move to direction 2 is payload 02 02 with length 2,
        // giving frame 02 00 02 02, low byte first as readFrame reads it. A payload must stay
        // under 65536 bytes to fit.
        frame.writeShort(payload.length);
        frame.writeBytes(payload);
        // The whole frame goes out in one write and is then flushed, so it is not held in a
        // buffer.
        out.write(frame.toByteArray());
        out.flush();
    }

    public void trySend(PacketWriter message) {
        try {
            send(message);
        } catch (IOException e) {
            Gdx.app.error("GameConnection", "Falha ao enviar mensagem", e);
        }
    }

    public void readMessages(Socket current) {
        try {
            // Uses its own stream on the socket it was given, so a reconnect never hands it the
            // new socket's data.
            DataInputStream in = new DataInputStream(current.getInputStream());
            // The loop leaves only by exception: the end of the stream, or a socket closed by
            // close or open, throws an IOException, which ends the thread quietly.
            while (true) {
                // Blocks until a whole frame has arrived; the opcode is the payload's first byte.
                BinaryReader r = readFrame(in);
                // Parsing runs on this thread; only the returned call touches the screen.
                Runnable entry = handle(r.readUnsignedByte(), r);
                // An unknown opcode yields null, and nothing is posted.
                if (entry != null) Gdx.app.postRunnable(entry);
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** Reads one frame: a reader at its opcode. */
    public static BinaryReader readFrame(DataInputStream in) throws IOException {
        // Low byte first: bytes 05 01 give 5 | 1 << 8 = 261, so a length runs from 0 to 65535.
        int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
        byte[] payload = new byte[length];
        // Blocks until the whole payload is in; a stream that ends early throws EOFException.
        in.readFully(payload);
        // Offset 0 is the opcode, which readMessages reads before calling handle.
        return new BinaryReader(payload, 0);
    }

    /** Reads one message and returns the call of its entry point, to run on the render thread. */
    public Runnable handle(int opcode, BinaryReader r) {
        // Each case reads its whole body now, on the reader thread, into locals that the returned
        // lambda captures. The lambda runs later on the render thread and never touches the
        // reader.
        switch (opcode) {
            case ENTITY_APPEARS: {
                int uid = r.readInt(), typeId = r.readUnsignedShort();
                String name = r.readString();
                int team = r.readUnsignedByte(), dir = r.readUnsignedByte();
                TilePos pos = new TilePos(r.readUnsignedShort(), r.readUnsignedShort(), r.readUnsignedByte());
                int flags = r.readUnsignedShort();
                // Part codes A-D go to indices 0-3 and colour codes E-I to 4-8, the order
                // WorldEntity's constructor takes.
                int[] c = new int[9];
                for (int i = 0; i < 4; i++) c[i] = r.readUnsignedShort();
                for (int i = 4; i < 9; i++) c[i] = r.readInt();
                int level = r.readUnsignedShort(), sortLayer = r.readUnsignedShort();
                // An entity already under that uid is replaced, and the cell size is read when the
                // call runs.
                return () -> world().entities.put(uid, new WorldEntity(uid, typeId, name, team, dir, pos,
                        game().getSettings().getCellSize(), flags, c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7], c[8],
                        level, sortLayer));
            }
            case ENTITY_MOVES: {
                int uid = r.readInt(), dir = r.readUnsignedByte(), ms = r.readUnsignedShort();
                // The step arrives in ms and is passed in seconds: 250 becomes 0.25.
                return onEntity(uid, e -> e.startMove(dir, game().getSettings().getCellSize(), ms / 1000f));
            }
            case ENTITY_TURNS: {
                int uid = r.readInt(), dir = r.readUnsignedByte();
                return onEntity(uid, e -> e.setStance(dir));
            }
            case ENTITY_ACTS: {
                int uid = r.readInt(), action = r.readUnsignedByte();
                return onEntity(uid, e -> e.playAction(action));
            }
            case ENTITY_LEAVES: {
                int uid = r.readInt();
                // Not routed through onEntity, since removing needs no entity in hand.
                return () -> world().entities.remove(uid);
            }
            case ENTITY_HEALTH: {
                int uid = r.readInt(), percent = r.readUnsignedByte();
                // The percent becomes a ratio: 75 gives 0.75.
                return onEntity(uid, e -> e.setHealthRatio(percent / 100f));
            }
            case ENTITY_BARS: {
                int uid = r.readInt(), a = r.readUnsignedByte(), b = r.readUnsignedByte();
                return onEntity(uid, e -> e.setHealthRatios(a / 100f, b / 100f));
            }
            case ENTITY_LEVEL_BARS: {
                int uid = r.readInt(), a = r.readUnsignedByte(), b = r.readUnsignedByte(), level = r.readUnsignedShort();
                return onEntity(uid, e -> e.setBarsWithIcon(a / 100f, b / 100f, level));
            }
            case ENTITY_OVERLAY_TEXT: {
                int uid = r.readInt();
                String text = r.readString();
                return onEntity(uid, e -> e.setOverlayText(text));
            }
            case ENTITY_HEAD_ICON: {
                int uid = r.readInt(), shown = r.readUnsignedByte();
                // Any non-zero byte counts as shown.
                return onEntity(uid, e -> e.setHasHeadIcon(shown != 0));
            }
            case ENTITY_PLACED: {
                int uid = r.readInt();
                TilePos pos = new TilePos(r.readUnsignedShort(), r.readUnsignedShort(), r.readUnsignedByte());
                return onEntity(uid, e -> e.resetPosition(pos, game().getSettings().getCellSize()));
            }
            case ENTITY_APPEARANCE: {
                int uid = r.readInt(), typeId = r.readUnsignedShort();
                int[] c = new int[9];
                for (int i = 0; i < 4; i++) c[i] = r.readUnsignedShort();
                for (int i = 4; i < 9; i++) c[i] = r.readInt();
                return onEntity(uid, e -> e.reconfigure(typeId, c[0], c[1], c[2], c[3], c[4], c[5], c[6], c[7], c[8]));
            }
            case ENTITY_SHOWN: {
                int uid = r.readInt(), visible = r.readUnsignedByte();
                return onEntity(uid, e -> e.setVisible(visible != 0));
            }
            case PLAYER_APPEARANCE: {
                // Six u16 values (flags, body, hair, top, bottom, accessory), four i32 colours,
                // then the u16 extra, in setAppearance's argument order.
                int[] v = new int[11];
                for (int i = 0; i < 6; i++) v[i] = r.readUnsignedShort();
                for (int i = 6; i < 10; i++) v[i] = r.readInt();
                v[10] = r.readUnsignedShort();
                return () -> world().player.setAppearance(v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9], v[10]);
            }
            case PLAYER_POSITION: {
                int x = r.readUnsignedShort(), y = r.readUnsignedShort(), z = r.readUnsignedByte(), dir = r.readUnsignedByte();
                // Player messages go straight to world(), with no uid lookup.
                return () -> world().placePlayer(x, y, z, dir);
            }
            case PLAYER_WALK: {
                int dir = r.readUnsignedByte(), ms = r.readUnsignedShort();
                return () -> world().walkPlayer(dir, ms);
            }
            case PLAYER_ACTION: {
                int action = r.readUnsignedByte();
                return () -> world().player.startTransition(action);
            }
            case PLAYER_BUBBLE: {
                String sender = r.readString(), text = r.readString();
                int style = r.readUnsignedByte();
                return () -> world().player.setBubble(sender, text, style);
            }
            case PLAYER_ICON: {
                int shown = r.readUnsignedByte();
                return () -> world().player.setShowIcon(shown != 0);
            }
            case EXPERIENCE: {
                int xp = r.readInt(), next = r.readInt();
                return () -> world().experience(xp, next);
            }
            case GOLD_TIME: {
                int gold = r.readInt(), seconds = r.readInt();
                return () -> world().gold(gold, seconds);
            }
            case CHAT_MESSAGE: {
                int channel = r.readUnsignedByte();
                String text = r.readString();
                return () -> {
                    ChatPanel chat = world().chatPanel;
                    // 1 is global, 2 guild and 3 private; 0 and any other value land in local
                    // chat.
                    if (channel == 1) chat.addGlobalMessage(text);
                    else if (channel == 2) chat.addGuildMessage(text);
                    else if (channel == 3) chat.addPrivateMessage(text);
                    else chat.addLocalMessage(text);
                };
            }
            case TARGET: {
                int uid = r.readInt(), percent = r.readUnsignedByte();
                return () -> {
                    for (WorldEntity e : world().entities.values()) {
                        // Example: for uid 7 at 40 percent, entity 7 gets marker 3 if it is on
                        // team 4, else 1, and every other entity gets 0. A percent of 0 clears
                        // every marker, the target's included.
                        e.setTargetMarker(e.getUid() != uid || percent == 0 ? 0 : e.getTeam() == 4 ? 3 : 1);
                    }
                    // Called whatever the percent, so 0 is passed on as a ratio of 0.
                    world().chatPanel.updateProgress(uid, percent / 100f);
                };
            }
            case FLOATING_TEXT: {
                String text = r.readString();
                int x = r.readUnsignedShort(), y = r.readUnsignedShort(), rgba = r.readInt(), icon = r.readUnsignedByte();
                return () -> {
                    GameScreen world = world();
                    int cell = game().getSettings().getCellSize();
                    // project answers from the bottom left, as the stage counts.
                    Vector3 at = world.camera.project(new Vector3(x * cell + cell / 2f, y * cell, 0f));
                    // rgba is RGBA8888, the layout that libGDX's Color(int) constructor reads.
                    world.chatPanel.showFloatingTextWithIcon(text, at.x, at.y, new Color(rgba),
                            icon < Assets.symbolRegions.length ? Assets.symbolRegions[icon] : null);
                };
            }
            case SKILL_BUTTON: {
                int id = r.readUnsignedByte(), icon = r.readUnsignedShort(), busy = r.readUnsignedByte();
                return () -> world().chatPanel.skillBar.updateButton(id, icon, busy);
            }
            case SKILL_BAR: {
                int id = r.readUnsignedByte(), type = r.readUnsignedByte(), value = r.readUnsignedShort();
                return () -> world().chatPanel.skillBar.showSkillBar(id, type, value);
            }
            case OUTFIT_SHOP: {
                String title = r.readString();
                int skillId = r.readUnsignedShort(), skillPage = r.readUnsignedShort();
                int[] v = new int[9];
                for (int i = 0; i < 4; i++) v[i] = r.readUnsignedShort();
                for (int i = 4; i < 9; i++) v[i] = r.readInt();
                // Parts are read before colours; reading them in the other order would shift every
                // later value.
                List<int[]> parts = intLists(r), colours = intLists(r);
                return () -> {
                    // The shop shown before goes at once, so the new one keeps the keyboard focus.
                    if (OutfitShop.instance != null) OutfitShop.instance.clearUi(world().stage);
                    OutfitShop.create(world().stage, game().getSettings(), title, skillId, skillPage, v[0], v[1], v[2], v[3],
                            v[4], v[5], v[6], v[7], v[8], parts, colours, this);
                };
            }
            case NPC_DIALOG: {
                String title = r.readString();
                List<String> lines = strings(r), choices = strings(r);
                return () -> {
                    if (DialogPanel.current != null) {
                        // An open dialog is refilled in place; a new panel is shown only when none
                        // is open.
                        DialogPanel.current.update(title, lines, choices);
                        return;
                    }
                    // A one-element array lets the close callback refer to the panel that show
                    // returns, since a lambda can capture only effectively final locals.
                    DialogPanel[] open = new DialogPanel[1];
                    // Choices go back to the server through chooseDialog; the close callback only
                    // dismisses the panel and sends nothing.
                    open[0] = DialogPanel.show(world().stage, game().getSettings(), title, lines, choices,
                            () -> open[0].dismiss(), this::chooseDialog, null);
                };
            }
            case DIALOG_END:
                return () -> {
                    // With no dialog open, nothing happens.
                    if (DialogPanel.current != null) DialogPanel.current.dismiss();
                };
            case ITEM_TOAST: {
                int icon = r.readUnsignedShort(), type = r.readUnsignedByte();
                String title = r.readString(), info = r.readString(), text = r.readString();
                return () -> PopupHelper.showPopup(world().stage, icon, type, title, info, text, game().getSettings());
            }
            case UPPER_POPUP: {
                String text = r.readString();
                return () -> UpperPopupMessage.showPopup(world().stage, text);
            }
            case MUSIC: {
                int id = r.readUnsignedShort();
                return () -> Sfx.music.requestTrack(id);
            }
            default:
                // The frame was already consumed whole by its length, so skipping an unknown body
                // keeps the stream in step.
                Gdx.app.log("GameConnection", "Mensagem desconhecida " + opcode);
                return null;
        }
    }

    /** The call of an entity's entry point, on the entity with that uid if it is still there. */
    public Runnable onEntity(int uid, Consumer<WorldEntity> call) {
        return () -> {
            // The lookup runs on the render thread when the call executes, so an entity that left
            // after the message was parsed is skipped.
            WorldEntity e = world().entities.get(uid);
            if (e != null) call.accept(e);
        };
    }

    /** Lists of ints as the outfit shop message sends them: u8 count, per list u8 length and its i32s. */
    public static List<int[]> intLists(BinaryReader r) {
        List<int[]> lists = new ArrayList<>();
        // Example: the bytes 02, then 03 and three i32, then 00 give two lists, one of three
        // values and one empty; a count of 0 gives an empty list.
        for (int n = r.readUnsignedByte(); n > 0; n--) {
            int[] list = new int[r.readUnsignedByte()];
            for (int i = 0; i < list.length; i++) list[i] = r.readInt();
            lists.add(list);
        }
        return lists;
    }

    /** u8 count and that many strings. */
    public static List<String> strings(BinaryReader r) {
        List<String> list = new ArrayList<>();
        // A count of 0 gives an empty list.
        for (int n = r.readUnsignedByte(); n > 0; n--) list.add(r.readString());
        return list;
    }

    /**
     * The game screen the messages feed, shown first if another screen is up while connected; a
     * message that arrives after leaving goes to the screen left.
     */
    public GameScreen world() {
        // Opens a GameScreen when none is known or another screen is shown, but only while a
        // socket exists; each such call makes a new one, given this connection.
        if ((screen == null || game().getScreen() != screen) && socket != null) {
            game().setScreen(new GameScreen(game(), loginName(), loginWorld(), this, null));
        }
        // The field is not assigned here; it is returned as it stands after setScreen.
        return screen;
    }

    /** The game, LibGDX's application listener. */
    public Game game() {
        // Read on every call rather than stored.
        return (Game) Gdx.app.getApplicationListener();
    }
}
