/*
 * Stand-in for the game's login server, which cannot be reached here. It listens on 127.0.0.1 on
 * a free port and speaks LoginClient's protocol as the client reads and writes it: frames of a
 * 16-bit little-endian length (counting the opcode), the opcode, the body; strings as BinaryReader
 * reads them.
 *
 * Known accounts: any login (3) whose account name and password are both non-empty. The client's
 * own logins send the language code and the theme name in those places, so they are known; an
 * empty name or password gets error 11 with a message.
 *
 * A known login gets the manifest (50) of the packs in the data folder: pack2 graphics, pack3 the
 * dictionary (id 40), pack5 the "ogg" sound pack, pack6 the map (listed only when the login's
 * platform byte is not the desktop's, 22). Each version comes from versions.properties there, each
 * size is the sum of the pack's files. A request (11 map, 12 graphics, 13 dictionary, 20 sound)
 * gets its pack: 40 begin, per file 41 and 42 chunks, 43 end. "MOTD received" (17) gets message 20,
 * which greets the world that the connect request (16) names; 16 gets the game-server address
 * (100): 127.0.0.1 and gamePort, sent once the client has said 17, so the hand-off follows the
 * downloads.
 */
package server;

import static app.ui.GameConnection.message;
import static app.ui.GameConnection.readFrame;

import app.ui.BinaryReader;
import app.ui.GameSettings;
import app.ui.PacketWriter;
import app.ui.SettingsStore;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import org.robolectric.RuntimeEnvironment;

public class LoginServer extends StandInServer {

    public static final int GRAPHICS = 2;
    public static final int DICTIONARY = 3;
    public static final int DICTIONARY_ID = 40;
    public static final int SOUND = 5;
    public static final int MAP = 6;
    public static final int DESKTOP = 22;
    public static final int CHUNK = 4096;

    public final File dataDir;
    public volatile int gamePort;

    public LoginServer(File dataDir, int gamePort) throws IOException {
        super("login server");
        this.dataDir = dataDir;
        this.gamePort = gamePort;
        listen();
    }

    /** The stand-in on the project's data folder, stubs/data/login. */
    public static LoginServer start(int gamePort) throws IOException {
        return new LoginServer(new File("stubs/data/login"), gamePort);
    }

    /**
     * Points the game's settings at this stand-in before the launcher starts: the server endpoint
     * (and the alternate one, until reply 100 sets it) in the "jtme_settings" preferences that
     * SettingsStore loads. The other stored settings stay.
     */
    public void pointSettings() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(SettingsStore.PREFERENCES, Context.MODE_PRIVATE);
        String stored = prefs.getString(SettingsStore.KEY, null);
        GameSettings settings = stored == null ? new GameSettings()
                : SettingsStore.json().fromJson(GameSettings.class, stored);
        settings.serverHost = "127.0.0.1";
        settings.serverPort = port;
        settings.serverHostAlt = "127.0.0.1";
        settings.serverPortAlt = gamePort;
        prefs.edit().putString(SettingsStore.KEY, SettingsStore.json().toJson(settings)).commit();
    }

    @Override
    protected void serve(DataInputStream in, OutputStream out) {
        boolean motdReceived = false;
        boolean addressWanted = false;
        int loginKey = 0;
        int platform = 0;
        int world = 0;
        try {
            while (true) {
                BinaryReader r = readFrame(in);
                int opcode = r.readUnsignedByte();
                switch (opcode) {
                    case 3: {
                        r.readUnsignedByte();
                        String account = r.readString();
                        platform = r.readUnsignedByte();
                        loginKey = r.readUnsignedShort();
                        r.readUnsignedByte();
                        String password = r.readString();
                        got("3 " + account);
                        if (account.isEmpty() || password.isEmpty()) {
                            PacketWriter w = message(11);
                            w.writeShort(3);
                            w.writeString("Unknown account or wrong password.");
                            send(out, w);
                        } else {
                            send(out, manifest(platform != DESKTOP));
                        }
                        break;
                    }
                    case 11:
                    case 13: {
                        int id = r.readUnsignedByte();
                        got(opcode + " " + id);
                        sendPack(out, opcode == 11 ? id : DICTIONARY);
                        break;
                    }
                    case 12: {
                        int id = r.readUnsignedByte();
                        got("12 " + id);
                        sendPack(out, id);
                        break;
                    }
                    case 20: {
                        got("20 " + r.readString());
                        sendPack(out, SOUND);
                        break;
                    }
                    case 16:
                    case 17: {
                        int key = r.readUnsignedShort();
                        got(opcode + " " + key);
                        if (opcode == 17) {
                            motdReceived = true;
                            PacketWriter w = message(20);
                            w.writeShort(0);
                            w.writeString("Welcome to world " + world + ".");
                            w.writeString("");
                            send(out, w);
                        } else {
                            addressWanted = true;
                            world = key;
                        }
                        if (motdReceived && addressWanted) {
                            addressWanted = false;
                            PacketWriter w = message(100);
                            if (loginKey > 228) {
                                w.writeByte(0);
                            }
                            w.writeShort(100);
                            w.writeString("127.0.0.1");
                            w.writeShort(gamePort);
                            if (platform != DESKTOP) {
                                w.writeByte(0);
                            }
                            send(out, w);
                        }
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

    public File packDir(int id) {
        return new File(dataDir, "pack" + id);
    }

    public int version(int id) throws IOException {
        Properties versions = new Properties();
        try (InputStream in = new FileInputStream(new File(dataDir, "versions.properties"))) {
            versions.load(in);
        }
        return Integer.parseInt(versions.getProperty("pack" + id, "1"));
    }

    /** The pack's files, paths relative to its folder, in a steady order. */
    public List<String> files(int id) throws IOException {
        List<String> names = new ArrayList<>();
        list(packDir(id), "", names);
        Collections.sort(names);
        return names;
    }

    private static void list(File dir, String prefix, List<String> into) {
        File[] kids = dir.listFiles();
        if (kids == null) {
            return;
        }
        for (File k : kids) {
            if (k.isDirectory()) {
                list(k, prefix + k.getName() + "/", into);
            } else if (!k.getName().startsWith(".")) {
                into.add(prefix + k.getName());
            }
        }
    }

    public int size(int id) throws IOException {
        long size = 0;
        for (String name : files(id)) {
            size += new File(packDir(id), name).length();
        }
        return (int) size;
    }

    private PacketWriter manifest(boolean withMaps) throws IOException {
        PacketWriter w = message(50);
        w.writeByte(1);
        w.writeByte(GRAPHICS);
        w.writeShort(version(GRAPHICS));
        w.writeInt(size(GRAPHICS));
        w.writeByte(0);
        w.writeByte(1);
        w.writeShort(version(DICTIONARY));
        w.writeInt(size(DICTIONARY));
        w.writeByte(DICTIONARY_ID);
        w.writeByte(0);
        w.writeByte(1);
        w.writeShort(version(SOUND));
        w.writeInt(size(SOUND));
        w.writeString("ogg");
        if (withMaps) {
            w.writeByte(1);
            w.writeShort(version(MAP));
            w.writeInt(size(MAP));
            w.writeByte(MAP);
        }
        return w;
    }

    private void sendPack(OutputStream out, int id) throws IOException {
        PacketWriter begin = message(40);
        begin.writeByte(id);
        begin.writeShort(version(id));
        begin.writeInt(size(id));
        begin.writeByte(0);
        begin.writeString("");
        send(out, begin);
        for (String name : files(id)) {
            PacketWriter file = message(41);
            file.writeString(name);
            send(out, file);
            byte[] data = Files.readAllBytes(new File(packDir(id), name).toPath());
            for (int at = 0; at < data.length; at += CHUNK) {
                byte[] chunk = Arrays.copyOfRange(data, at, Math.min(data.length, at + CHUNK));
                PacketWriter w = message(42);
                w.writeShort(chunk.length);
                w.writeBytes(chunk);
                send(out, w);
            }
        }
        send(out, message(43));
    }
}
