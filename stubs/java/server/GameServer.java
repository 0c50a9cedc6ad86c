/*
 * Stand-in for the game's game server (the world server the login server hands over to with reply
 * 100), which cannot be reached here. It listens on 127.0.0.1 on a free port and speaks
 * DepotService's protocol (LoginClient's framing: a 16-bit little-endian length counting the
 * opcode, the opcode, the body; strings as BinaryReader reads them) with the opcode table in
 * DepotService's Javadoc.
 *
 * Any login (1) with a non-empty name is accepted: the player gets an appearance (30) and a place
 * on the small map of the login server's map pack (stubs/data/login/pack6/game_data.dat, 31), and
 * three entities appear (20): a creature, a merchant in an outfit (team 3, yellow name) and a
 * GM (team 1, "GM-" name). A move (2) onto a tile that is on the map, holds no wall (515), no
 * hazard (516, 2586) unless a ladder (517) is there too, and no entity is answered with the walk
 * (32), else with the unchanged position (31). Each step earns 10 experience (40) and every second
 * step one gold (41, with the seconds since login); the creature then steps back and forth (21).
 * The target banner (52) shows the creature at 80% while the player stands next to it, else hides.
 * A chat message (8) comes back on its channel (50) as "name: text"; a dispatch (6) of 141 buys a
 * potion for one gold (41), one of 101 or 102 (a skill) answers its skill button busy (54) and a
 * cooldown bar of 1.5 s (55); a bought potion comes with its item toast (63, item 141 of the graphics
 * pack's itm section).
 * The HUD's more button (dispatch 0 13) and the shop's swap (request screen 0 111, 5) open the outfit
 * shop (60) with the graphics pack's outfits (readme.txt: hair 517 518, tops 515 516 as heads,
 * bottoms 513 514 as bodies, accessory 519 as misc) under list ids 1-7 and five colours under list
 * ids 1-5; a set outfit (3) turns those list ids into outfit ids and colours and sends the player's
 * new appearance (30, outfit flag set). Walking next to the merchant opens its dialog (61); a choice
 * (9) answers with the next text, farewell (0) ends it (62) with an upper popup (64).
 * The world's ambient music is the sound pack's setting 10 (65, sent after the login).
 * Other requests (leave shop 4, logout 7) are only recorded.
 */
package server;

import app.ui.BinaryReader;
import app.ui.NativeMap;
import app.ui.PacketWriter;

import com.badlogic.gdx.utils.IntArray;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;

public class GameServer extends StandInServer {
    public static final int WALL = 515;
    public static final int[] HAZARDS = {516, 2586};
    public static final int LADDER = 517;
    public static final int STEP_MS = 300;
    public static final int MERCHANT_X = 6, MERCHANT_Y = 3;
    /** The outfit of each part list id (0 none). */
    public static final int[] OUTFITS = {0, 517, 518, 515, 516, 513, 514, 519};
    /** The colour 0xRRGGBB of each colour list id (0 white). */
    public static final int[] COLOURS = {0xFFFFFF, 0xFFFFFF, 0xC03030, 0x30A040, 0x3050C0, 0x805020};
    /** The merchant's dialog: per step its lines and choices, and the step each choice leads to. */
    public static final String[][] DIALOG_LINES = {{"Welcome, traveller.", "Outfits and potions, fair prices."},
            {"I am Beren, merchant of this town."}, {"A wolf prowls to the east.", "Mind your step."}};
    public static final String[][] DIALOG_CHOICES = {{"Who are you?", "Any news?"}, {"Any news?"}, {}};
    public static final int[][] DIALOG_NEXT = {{1, 2}, {2}, {}};

    public final NativeMap map;

    public GameServer(File mapFile) throws IOException {
        super("game server");
        map = new NativeMap(Files.readAllBytes(mapFile.toPath()));
        listen();
    }

    /** The stand-in on the login server's map pack in the project's data folder. */
    public static GameServer start() throws IOException {
        return new GameServer(new File("stubs/data/login/pack6/game_data.dat"));
    }

    @Override
    protected void serve(Socket client) {
        int x = 3, y = 3, z = 7;
        int steps = 0;
        long loginAt = System.currentTimeMillis();
        int mobX = 8, mobY = 2, mobDir = 1;
        // The HUD's part: the player's name for the chat echo, the gold spent on potions.
        String playerName = "";
        int spent = 0;
        // The outfit on file (hair, top, bottom, accessory; four colours), worn once one is saved.
        int[] outfit = {517, 515, 513, 0};
        int[] colours = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
        int dialogStep = -1;
        try (Socket s = client) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int length = in.readUnsignedByte() | in.readUnsignedByte() << 8;
                byte[] payload = new byte[length];
                in.readFully(payload);
                BinaryReader r = new BinaryReader(payload, 0);
                int opcode = r.readUnsignedByte();
                switch (opcode) {
                    case 1: {
                        String name = r.readString();
                        r.readString();
                        int world = r.readUnsignedShort();
                        got("1 " + name + " " + world);
                        if (name.isEmpty()) break;
                        playerName = name;
                        PacketWriter w = message(30);
                        for (int v : new int[]{0, 513, 0, 0, 0, 0}) w.writeShort(v);
                        for (int c : new int[]{0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF}) w.writeInt(c);
                        w.writeShort(0);
                        send(out, w);
                        send(out, position(x, y, z, 2));
                        send(out, entity(1001, 514, "Wolf", 4, 3, mobX, mobY, z, 0, 0, 0, 0, 0, 5, 300));
                        send(out, entity(1002, 0, "Merchant", 3, 2, 6, 3, z, 1, 513, 515, 517, 0, 1, 700));
                        send(out, entity(1003, 0, "GM-Ana", 1, 1, 2, 7, z, 1, 514, 516, 518, 0, 1, 700));
                        send(out, experience(0, 100));
                        send(out, gold(0, 0));
                        PacketWriter music = message(65);
                        music.writeShort(10);
                        send(out, music);
                        break;
                    }
                    case 2: {
                        int dir = r.readUnsignedByte();
                        got("2 " + dir);
                        int nx = x + (dir == 1 ? 1 : dir == 3 ? -1 : 0);
                        int ny = y + (dir == 2 ? 1 : dir == 0 ? -1 : 0);
                        if (!free(nx, ny, z) || (nx == mobX && ny == mobY) || (nx == 6 && ny == 3) || (nx == 2 && ny == 7)) {
                            send(out, position(x, y, z, dir));
                            break;
                        }
                        boolean wasNext = nextToMerchant(x, y);
                        x = nx;
                        y = ny;
                        steps++;
                        PacketWriter w = message(32);
                        w.writeByte(dir);
                        w.writeShort(STEP_MS);
                        send(out, w);
                        send(out, experience(steps * 10, (steps * 10 / 100 + 1) * 100));
                        send(out, gold(steps / 2 - spent, (int) ((System.currentTimeMillis() - loginAt) / 1000)));
                        int mx = mobX + (mobDir == 1 ? 1 : -1);
                        if (free(mx, mobY, z) && !(mx == x && mobY == y)) {
                            mobX = mx;
                            PacketWriter m = message(21);
                            m.writeInt(1001);
                            m.writeByte(mobDir);
                            m.writeShort(STEP_MS);
                            send(out, m);
                        }
                        mobDir = mobDir == 1 ? 3 : 1;
                        // The target banner follows the creature while the player stands next to it.
                        PacketWriter t = message(52);
                        t.writeInt(1001);
                        t.writeByte(Math.abs(mobX - x) + Math.abs(mobY - y) == 1 ? 80 : 0);
                        send(out, t);
                        if (!wasNext && nextToMerchant(x, y)) {
                            dialogStep = 0;
                            send(out, dialog(dialogStep));
                        }
                        break;
                    }
                    case 6: {
                        int a = r.readUnsignedShort(), b = r.readUnsignedShort();
                        got("6 " + a + " " + b);
                        if (b == 141 && steps / 2 - spent >= 1) {
                            // A potion costs one gold.
                            spent++;
                            send(out, gold(steps / 2 - spent, (int) ((System.currentTimeMillis() - loginAt) / 1000)));
                            PacketWriter toast = message(63);
                            toast.writeShort(141);
                            toast.writeByte(1);
                            toast.writeString("Health potion");
                            toast.writeString("x1");
                            toast.writeString("You bought a health potion.");
                            send(out, toast);
                        } else if (b == 13) {
                            send(out, shop(outfit, colours));
                        } else if (b == 101 || b == 102) {
                            // A skill: its icon, busy, and a cooldown bar of 1.5 s.
                            PacketWriter icon = message(54);
                            icon.writeByte(b);
                            icon.writeShort(7);
                            icon.writeByte(1);
                            send(out, icon);
                            PacketWriter bar = message(55);
                            bar.writeByte(b);
                            bar.writeByte(1);
                            bar.writeShort(1500);
                            send(out, bar);
                        }
                        break;
                    }
                    case 8: {
                        int channel = r.readUnsignedByte();
                        String partner = r.readString();
                        String text = r.readString();
                        got("8 " + channel + " " + partner + " " + text);
                        // The message comes back on its channel.
                        PacketWriter w = message(50);
                        w.writeByte(channel);
                        w.writeString(playerName + ": " + text);
                        send(out, w);
                        break;
                    }
                    case 3: {
                        int[] ids = new int[9];
                        StringBuilder line = new StringBuilder("3");
                        for (int i = 0; i < 9; i++) {
                            ids[i] = r.readUnsignedShort();
                            line.append(' ').append(ids[i]);
                        }
                        got(line.toString());
                        // Hair, head (the top), body (the bottom), misc (the accessory); their colours.
                        for (int i = 0; i < 4; i++) {
                            outfit[i] = ids[i] < OUTFITS.length ? OUTFITS[ids[i]] : 0;
                            colours[i] = ids[4 + i] < COLOURS.length ? COLOURS[ids[4 + i]] : 0xFFFFFF;
                        }
                        PacketWriter w = message(30);
                        for (int v : new int[]{1, 513, outfit[0], outfit[1], outfit[2], outfit[3]}) w.writeShort(v);
                        for (int c : colours) w.writeInt(c);
                        w.writeShort(0);
                        send(out, w);
                        break;
                    }
                    case 5: {
                        int a = r.readUnsignedShort(), b = r.readUnsignedShort();
                        got("5 " + a + " " + b);
                        if (b == 111) send(out, shop(outfit, colours));
                        break;
                    }
                    case 9: {
                        int choice = r.readUnsignedByte();
                        got("9 " + choice);
                        if (dialogStep < 0) break;
                        if (choice == 0 || choice > DIALOG_NEXT[dialogStep].length) {
                            dialogStep = -1;
                            send(out, message(62));
                            PacketWriter w = message(64);
                            w.writeString("The merchant waves goodbye.");
                            send(out, w);
                            break;
                        }
                        dialogStep = DIALOG_NEXT[dialogStep][choice - 1];
                        send(out, dialog(dialogStep));
                        break;
                    }
                    default:
                        got(opcode + "");
                }
            }
        } catch (IOException e) {
            // the client closed the connection
        }
    }

    private static boolean nextToMerchant(int x, int y) {
        return Math.abs(x - MERCHANT_X) + Math.abs(y - MERCHANT_Y) == 1;
    }

    /** The outfit shop on the outfit on file: the part lists head first, then five colour lists. */
    private static PacketWriter shop(int[] outfit, int[] colours) {
        PacketWriter w = message(60);
        w.writeString("Outfits");
        w.writeShort(1);
        w.writeShort(513);
        // Current hair, head, body, misc, as the shop's categories name them.
        for (int v : outfit) w.writeShort(v);
        for (int c : colours) w.writeInt(c);
        w.writeInt(0xFFFFFF);
        int[][] parts = {{3, 4}, {1, 2}, {5, 6}, {7}};
        w.writeByte(parts.length);
        for (int[] list : parts) {
            w.writeByte(list.length * 3);
            for (int id : list) {
                w.writeInt(id);
                w.writeInt(0);
                w.writeInt(OUTFITS[id]);
            }
        }
        w.writeByte(5);
        for (int n = 0; n < 5; n++) {
            w.writeByte((COLOURS.length - 1) * 2);
            for (int id = 1; id < COLOURS.length; id++) {
                int rgb = COLOURS[id];
                w.writeInt(id);
                // Packed as the shop reads it: blue, green, red in the upper three bytes, alpha low.
                w.writeInt((rgb & 0xFF) << 24 | (rgb >> 8 & 0xFF) << 16 | (rgb >> 16 & 0xFF) << 8 | 0xFF);
            }
        }
        return w;
    }

    private static PacketWriter dialog(int step) {
        PacketWriter w = message(61);
        w.writeString("Merchant");
        w.writeByte(DIALOG_LINES[step].length);
        for (String line : DIALOG_LINES[step]) w.writeString(line);
        w.writeByte(DIALOG_CHOICES[step].length);
        for (String choice : DIALOG_CHOICES[step]) w.writeString(choice);
        return w;
    }

    /** On the map, with no wall, and no hazard unless a ladder climbs over it. */
    public boolean free(int x, int y, int z) {
        IntArray ids = map.getTileIds(x, y, z);
        if (ids == null || ids.contains(WALL)) return false;
        if (ids.contains(LADDER)) return true;
        for (int h : HAZARDS) if (ids.contains(h)) return false;
        return true;
    }

    private static PacketWriter position(int x, int y, int z, int dir) {
        PacketWriter w = message(31);
        w.writeShort(x);
        w.writeShort(y);
        w.writeByte(z);
        w.writeByte(dir);
        return w;
    }

    private static PacketWriter entity(int uid, int typeId, String name, int team, int dir, int x, int y, int z,
                                       int flags, int a, int b, int c, int d, int level, int sortLayer) {
        PacketWriter w = message(20);
        w.writeInt(uid);
        w.writeShort(typeId);
        w.writeString(name);
        w.writeByte(team);
        w.writeByte(dir);
        w.writeShort(x);
        w.writeShort(y);
        w.writeByte(z);
        w.writeShort(flags);
        for (int part : new int[]{a, b, c, d}) w.writeShort(part);
        for (int colour : new int[]{0xC08040, 0x4060C0, 0xFFFFFF, 0x808080, 0xFFFFFF}) w.writeInt(colour);
        w.writeShort(level);
        w.writeShort(sortLayer);
        return w;
    }

    private static PacketWriter experience(int xp, int next) {
        PacketWriter w = message(40);
        w.writeInt(xp);
        w.writeInt(next);
        return w;
    }

    private static PacketWriter gold(int gold, int seconds) {
        PacketWriter w = message(41);
        w.writeInt(gold);
        w.writeInt(seconds);
        return w;
    }
}
