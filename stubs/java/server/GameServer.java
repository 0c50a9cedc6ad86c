/*
 * Stand-in for the game's game server (the world server the login server hands over to with reply
 * 100), which cannot be reached here. It listens on 127.0.0.1 on a free port and speaks
 * GameConnection's protocol (LoginClient's framing: a 16-bit little-endian length counting the
 * opcode, the opcode, the body; strings as BinaryReader reads them) with the opcode table in
 * GameConnection's Javadoc.
 *
 * Any login (1) with a non-empty name is accepted: the player gets an appearance (30) and a place
 * on the small map of the login server's map pack (stubs/data/login/pack6/game_data.dat, 31), and
 * three entities appear (20): a creature, a merchant in an outfit (team 3, yellow name) and a
 * GM (team 1, "GM-" name). A move (2) onto a tile that is on the map, holds no wall (515), no
 * hazard (516, 2586) unless a ladder (517) is there too, and no entity is answered with the walk
 * (32), else with the unchanged position (31). Each step earns 10 experience (40) and every second
 * step one gold (41, with the seconds since login); the creature then steps back and forth (21).
 * Each step shows its experience as floating text over the player (53). The creature turns (22)
 * when its step is blocked and attacks (23) while the player stands next to it; the target banner
 * (52) shows it with its health while the player stands next to it, else hides. The merchant
 * shows bars with its level icon (27) and greets a player who comes next to it (28); the GM
 * shows health and mana (26) and her head icon (29), and hides (72) while the player stands
 * within three tiles of her.
 * A chat message (8) comes back on its channel (50) as "name: text"; a dispatch (6) of 141 buys a
 * potion for one gold (41). Skill 101 (attack) shows its icon busy (54, the graphics pack's skill
 * icon 513) with a cooldown bar of 1.5 s (55), plays the player's action (33) and, next to the
 * creature, takes a third of its health (25, with the damage as floating text); below half it
 * turns red (71), at none it leaves (24) and the player gains 50 experience. Skill 102 (defense,
 * icon 514) channels: the player's icon shows (35) and a progress bar (55, type 5) fills over
 * 1.2 s, then the button and the icon clear. A creature left hurt while the player is more than
 * four tiles away goes back to its den whole (70, 71, 25). A local chat message shows in the
 * player's bubble (34). A bought potion comes with its item toast (63, item 141 of the graphics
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

import static app.ui.GameConnection.message;
import static app.ui.GameConnection.readFrame;

import app.ui.BinaryReader;
import app.ui.NativeMap;
import app.ui.PacketWriter;

import com.badlogic.gdx.utils.IntArray;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

public class GameServer extends StandInServer {
    public static final int WALL = 515;
    public static final int[] HAZARDS = {516, 2586};
    public static final int LADDER = 517;
    public static final int STEP_MS = 300;
    public static final int MERCHANT_X = 6, MERCHANT_Y = 3, GM_X = 2, GM_Y = 7, DEN_X = 8, DEN_Y = 2;
    public static final int WOLF = 1001, MERCHANT = 1002, GM = 1003;
    /** The creature's colour codes E-I, and when it is enraged. */
    public static final int[] WOLF_COLOURS = {0xC08040, 0x4060C0, 0xFFFFFF, 0x808080, 0xFFFFFF};
    public static final int[] ENRAGED_COLOURS = {0xC03030, 0xC03030, 0xFFFFFF, 0x808080, 0xFFFFFF};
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
    protected void serve(DataInputStream in, OutputStream out) {
        int x = 3, y = 3, z = 7;
        int steps = 0, bonus = 0;
        long loginAt = System.currentTimeMillis();
        int mobX = DEN_X, mobY = DEN_Y, mobDir = 1, mobHealth = 100;
        int facing = 2;
        // The HUD's part: the player's name for the chat echo, the gold spent on potions.
        String playerName = "";
        int spent = 0;
        // The outfit on file (hair, top, bottom, accessory; four colours), worn once one is saved.
        int[] outfit = {517, 515, 513, 0};
        int[] colours = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
        int dialogStep = -1;
        try {
            while (true) {
                BinaryReader r = readFrame(in);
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
                        send(out, entity(WOLF, 514, "Wolf", 4, 3, mobX, mobY, z, 0, 0, 0, 0, 0, 5, 300));
                        send(out, entity(MERCHANT, 0, "Merchant", 3, 2, MERCHANT_X, MERCHANT_Y, z, 1, 513, 515, 517, 0, 1, 700));
                        send(out, entity(GM, 0, "GM-Ana", 1, 1, GM_X, GM_Y, z, 1, 514, 516, 518, 0, 1, 700));
                        send(out, entityValues(27, MERCHANT, 1, 100, 1, 30, 2, 1));
                        send(out, entityValues(26, GM, 1, 100, 1, 60));
                        send(out, entityValues(29, GM, 1, 1));
                        send(out, experience(0));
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
                        facing = dir;
                        if (!free(nx, ny, z) || (mobHealth > 0 && nx == mobX && ny == mobY) || (nx == MERCHANT_X && ny == MERCHANT_Y)
                                || (nx == GM_X && ny == GM_Y)) {
                            send(out, position(x, y, z, dir));
                            break;
                        }
                        boolean wasNext = nextToMerchant(x, y), gmWasNear = near(x, y, GM_X, GM_Y, 3);
                        x = nx;
                        y = ny;
                        steps++;
                        PacketWriter w = message(32);
                        w.writeByte(dir);
                        w.writeShort(STEP_MS);
                        send(out, w);
                        send(out, experience(steps * 10 + bonus));
                        send(out, gold(steps / 2 - spent, (int) ((System.currentTimeMillis() - loginAt) / 1000)));
                        send(out, floatingText("+10 XP", x, y, 0x40E040FF));
                        if (mobHealth > 0 && mobHealth < 100 && !near(x, y, mobX, mobY, 4)) {
                            // Left alone, the hurt creature goes back to its den whole.
                            mobX = DEN_X;
                            mobY = DEN_Y;
                            mobHealth = 100;
                            PacketWriter placed = message(70);
                            placed.writeInt(WOLF);
                            placed.writeShort(mobX);
                            placed.writeShort(mobY);
                            placed.writeByte(z);
                            send(out, placed);
                            send(out, wolfAppearance(WOLF_COLOURS));
                            send(out, entityValues(25, WOLF, 1, mobHealth));
                        } else if (mobHealth > 0) {
                            int mx = mobX + (mobDir == 1 ? 1 : -1);
                            boolean blocked = !free(mx, mobY, z) || (mx == x && mobY == y);
                            if (!blocked) {
                                mobX = mx;
                                send(out, entityValues(21, WOLF, 1, mobDir, 2, STEP_MS));
                            }
                            // Blocked, it turns round to the way it tried; it tries the other way next.
                            if (blocked) send(out, entityValues(22, WOLF, 1, mobDir));
                            mobDir = mobDir == 1 ? 3 : 1;
                        }
                        boolean nextToWolf = mobHealth > 0 && near(x, y, mobX, mobY, 1);
                        if (nextToWolf) {
                            // It attacks towards the player.
                            int toward = x > mobX ? 1 : x < mobX ? 3 : y > mobY ? 2 : 0;
                            send(out, entityValues(23, WOLF, 1, 10 + toward));
                        }
                        // The target banner follows the creature while the player stands next to it.
                        send(out, entityValues(52, WOLF, 1, nextToWolf ? mobHealth : 0));
                        if (gmWasNear != near(x, y, GM_X, GM_Y, 3)) {
                            send(out, entityValues(72, GM, 1, gmWasNear ? 1 : 0));
                        }
                        if (!wasNext && nextToMerchant(x, y)) {
                            send(out, overlayText(MERCHANT, "Hello, " + playerName + "!"));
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
                        } else if (b == 101) {
                            // The attack: its icon, busy, a cooldown bar of 1.5 s and the player's action.
                            send(out, entityValues(54, 0, 1, b, 2, 513, 1, 1));
                            send(out, entityValues(55, 0, 1, b, 1, 1, 2, 1500));
                            send(out, entityValues(33, 0, 1, 10 + facing));
                            if (mobHealth > 0 && near(x, y, mobX, mobY, 1)) {
                                int damage = Math.min(mobHealth, 34);
                                boolean wasWhole = mobHealth >= 50;
                                mobHealth -= damage;
                                send(out, floatingText("-" + damage, mobX, mobY, 0xE04040FF));
                                if (mobHealth == 0) {
                                    send(out, entityValues(24, WOLF));
                                    send(out, entityValues(52, WOLF, 1, 0));
                                    bonus += 50;
                                    send(out, experience(steps * 10 + bonus));
                                } else {
                                    send(out, entityValues(25, WOLF, 1, mobHealth));
                                    send(out, entityValues(52, WOLF, 1, mobHealth));
                                    if (wasWhole && mobHealth < 50) send(out, wolfAppearance(ENRAGED_COLOURS));
                                }
                            }
                        } else if (b == 102) {
                            // The defense channels: the player's icon and a progress bar that fills.
                            send(out, entityValues(54, 0, 1, b, 2, 514, 1, 1));
                            send(out, entityValues(35, 0, 1, 1));
                            Thread channel = new Thread(() -> {
                                try {
                                    for (int percent = 0; percent <= 100; percent += 25) {
                                        send(out, entityValues(55, 0, 1, b, 1, 5, 2, percent));
                                        Thread.sleep(300);
                                    }
                                    send(out, entityValues(54, 0, 1, b, 2, 514, 1, 0));
                                    send(out, entityValues(35, 0, 1, 0));
                                } catch (IOException | InterruptedException e) {
                                    // the client left
                                }
                            }, "game server skill");
                            channel.setDaemon(true);
                            channel.start();
                        }
                        break;
                    }
                    case 8: {
                        int channel = r.readUnsignedByte();
                        String partner = r.readString();
                        String text = r.readString();
                        got("8 " + channel + " " + partner + " " + text);
                        // The message comes back on its channel; a local one shows in the player's bubble.
                        PacketWriter w = message(50);
                        w.writeByte(channel);
                        w.writeString(playerName + ": " + text);
                        send(out, w);
                        if (channel == 0) {
                            PacketWriter bubble = message(34);
                            bubble.writeString(playerName);
                            bubble.writeString(text);
                            bubble.writeByte(0);
                            send(out, bubble);
                        }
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
        return near(x, y, MERCHANT_X, MERCHANT_Y, 1);
    }

    /** At most that many steps apart. */
    private static boolean near(int x, int y, int ox, int oy, int steps) {
        return Math.abs(x - ox) + Math.abs(y - oy) <= steps;
    }

    /**
     * A message of an entity's values: the opcode, the uid as i32 (none for the player's and the
     * HUD's messages, uid 0), then the values, given as pairs of size in bytes (1 or 2) and value.
     */
    private static PacketWriter entityValues(int opcode, int uid, int... sizedValues) {
        PacketWriter w = message(opcode);
        if (uid != 0) w.writeInt(uid);
        for (int i = 0; i + 1 < sizedValues.length; i += 2) {
            if (sizedValues[i] == 1) w.writeByte(sizedValues[i + 1]);
            else w.writeShort(sizedValues[i + 1]);
        }
        return w;
    }

    private static PacketWriter wolfAppearance(int[] colours) {
        PacketWriter w = message(71);
        w.writeInt(WOLF);
        w.writeShort(514);
        for (int i = 0; i < 4; i++) w.writeShort(0);
        for (int colour : colours) w.writeInt(colour);
        return w;
    }

    private static PacketWriter overlayText(int uid, String text) {
        PacketWriter w = message(28);
        w.writeInt(uid);
        w.writeString(text);
        return w;
    }

    private static PacketWriter floatingText(String text, int x, int y, int rgba) {
        PacketWriter w = message(53);
        w.writeString(text);
        w.writeShort(x);
        w.writeShort(y);
        w.writeInt(rgba);
        w.writeByte(255);
        return w;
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
        return entityValues(31, 0, 2, x, 2, y, 1, z, 1, dir);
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

    /** The experience and that of the next level, every 100. */
    private static PacketWriter experience(int xp) {
        PacketWriter w = message(40);
        w.writeInt(xp);
        w.writeInt((xp / 100 + 1) * 100);
        return w;
    }

    private static PacketWriter gold(int gold, int seconds) {
        PacketWriter w = message(41);
        w.writeInt(gold);
        w.writeInt(seconds);
        return w;
    }
}
