/*
 * Checks the login client's pack download on its own, without a server. Framed responses are fed
 * straight into `LoginClient.readResponses`, and the test then inspects what lands on disk, the
 * recorded versions and the bytes the client wrote back. Every call to `Gdx.files` is redirected
 * into a per-test temporary folder, so no test sees another's packs.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.badlogic.gdx.Files;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoginRulesTest {

    /**
     * JUnit makes a fresh folder before each test and deletes it afterwards, so each test starts
     * with no packs and no marker files.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LoginClient client;
    private ByteArrayOutputStream sent;

    @Before
    public void client() {
        File root = folder.getRoot();
        // Each `Files` method returns a handle for its first argument resolved under the temp
        // folder, whichever method was called; only calls whose first argument is a path string
        // are supported.
        Gdx.files = (Files) Proxy.newProxyInstance(Files.class.getClassLoader(), new Class<?>[] {Files.class},
                (proxy, method, args) -> new FileHandle(new File(root, (String) args[0])));
        // The client gets no game, so only the reader and the pack bookkeeping run; `output` is
        // replaced next so its answers can be compared byte for byte.
        client = new LoginClient(new GameSettings(), null);
        sent = new ByteArrayOutputStream();
        client.output = new DataOutputStream(sent);
    }

    /**
     * The length field counts the opcode byte and the body, so a body of n bytes is framed as
     * length n + 1, then the opcode, then the body.
     */
    private static byte[] frame(int opcode, PacketWriter body) {
        byte[] payload = body.toByteArray();
        PacketWriter w = new PacketWriter();
        w.writeShort(payload.length + 1);
        w.writeByte(opcode);
        w.writeBytes(payload);
        return w.toByteArray();
    }

    /** The client's reader loop over the frames, as if they came from the server. */
    private void receive(byte[]... frames) throws Exception {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        for (byte[] f : frames) {
            all.write(f);
        }
        // A new input stream on each call means each `receive` replays only its own frames,
        // starting from the first byte.
        client.input = new DataInputStream(new ByteArrayInputStream(all.toByteArray()));
        client.readResponses();
    }

    /**
     * The short written after the id is the version that the client records; the first test
     * expects 7 under "pack2" and `packUpToDate(2, 7, 5)` to hold.
     */
    private static PacketWriter packBegin(int id, int size) {
        PacketWriter w = new PacketWriter();
        w.writeByte(id);
        w.writeShort(7);
        w.writeInt(size);
        w.writeByte(0);
        w.writeString("");
        return w;
    }

    private static PacketWriter file(String path) {
        PacketWriter w = new PacketWriter();
        w.writeString(path);
        return w;
    }

    private static PacketWriter chunk(byte[] data) {
        PacketWriter w = new PacketWriter();
        w.writeShort(data.length);
        w.writeBytes(data);
        return w;
    }

    @Test
    public void aPackIsSwappedInOnlyWhenItsSizeMatches() throws Exception {
        File pack = new File(folder.getRoot(), "JTME/pack2");
        // Frames 40 to 43 carry, in order, the pack's start, a file path, that file's data and the
        // pack's end; five bytes match the announced size of 5.
        receive(frame(40, packBegin(2, 5)), frame(41, file("a/b.xml")), frame(42, chunk("12345".getBytes())), frame(43, new PacketWriter()));
        assertEquals("12345", new String(java.nio.file.Files.readAllBytes(new File(pack, "a/b.xml").toPath())));
        assertTrue(new File(pack, ".complete").exists());
        assertEquals("7", client.packProps.getProperty("pack2"));
        assertTrue(client.packUpToDate(2, 7, 5));
        assertArrayEquals(new byte[] {2, 0, 18, 0, 3, 0, 17, 0, 0}, sent.toByteArray());

        // Announced size 9 but only 4 bytes arrive: the staging folder is removed and the earlier
        // "12345" survives, so a short download never replaces a complete pack.
        receive(frame(40, packBegin(2, 9)), frame(41, file("a/b.xml")), frame(42, chunk("1234".getBytes())), frame(43, new PacketWriter()));
        assertFalse(new File(folder.getRoot(), "JTME/pack2.tmp").exists());
        assertEquals("12345", new String(java.nio.file.Files.readAllBytes(new File(pack, "a/b.xml").toPath())));
    }

    @Test
    public void aPathLeavingThePackFolderIsSkipped() throws Exception {
        // No end frame is sent, yet nothing is written above the temp folder, under JTME or into
        // the staging folder.
        receive(frame(40, packBegin(2, 5)), frame(41, file("../../evil.txt")), frame(42, chunk("12345".getBytes())));
        assertFalse(new File(folder.getRoot(), "evil.txt").exists());
        assertFalse(new File(folder.getRoot(), "JTME/evil.txt").exists());
        assertFalse(new File(folder.getRoot(), "JTME/pack2.tmp").exists());
    }

    @Test
    public void aPackIsUpToDateWithItsMarkerSizeAndRecordedVersion() throws Exception {
        File pack = new File(folder.getRoot(), "JTME/pack2");
        pack.mkdirs();
        java.nio.file.Files.write(new File(pack, "x.xml").toPath(), new byte[10]);
        client.packProps.setProperty("pack2", "3");
        // The file size and the recorded version already match, but without the `.complete` marker
        // the pack still counts as stale.
        assertFalse(client.packUpToDate(2, 3, 10));
        client.markComplete(pack);
        assertTrue(client.packUpToDate(2, 3, 10));
        // After the marker, any differing version, size or pack id makes the pack stale again.
        assertFalse(client.packUpToDate(2, 4, 10));
        assertFalse(client.packUpToDate(2, 3, 11));
        assertFalse(client.packUpToDate(9, 3, 10));
    }
}
