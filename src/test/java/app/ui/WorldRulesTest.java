/*
 * Checks world rules on a Robolectric device: MovementChecker over a hand-built NativeMap and tile
 * definitions, and WorldEntity step interpolation and name colours. It also covers PlayerSprite's
 * state after an action, how GameConnection frames outgoing messages and applies incoming ones,
 * and HuntSession's counters. Some tests put static state into Assets (tileLoader, nativeMap) and
 * clear the map at the end. Game screens are built directly with a plain GameConnection and set as
 * the game's current screen.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.Game;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.utils.IntArray;

import device.Device;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jtme.local.HuntSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The world's rules: movement checks, step interpolation, name colours, opcodes, hunt counting. */
@RunWith(RobolectricTestRunner.class)
public class WorldRulesTest {

    private static GameScreen screen(Device device) {
        // The screen is installed as current; the movement test takes its movementChecker from it.
        GameScreen screen = new GameScreen((Game) device.game(), "Hero", 1, new GameConnection(), null);
        device.game().setScreen(screen);
        return screen;
    }

    private static TileDefinition tile(int key, boolean solid, boolean climbable, boolean hazard) {
        // Only key, solid, climbable and hazard vary; every other field is null, zero, false or
        // white.
        return new TileDefinition(key, null, null, null, null, null, solid, 0, climbable, hazard, false, 0, Color.WHITE, false);
    }

    private static void put(NativeMap map, int x, int... ids) {
        // Every column sits at y 0, floor 7; the ids form the stack of tiles at that x, in order.
        map.tiles.put(NativeMap.key(x, 0, 7), new IntArray(ids));
    }

    @Test
    public void movementCheckerLooksAtSolidThenClimbableThenHazard() {
        Device device = new Device(System.out);
        device.waitMillis(3800);
        // Reuses a tileLoader left by an earlier test or makes one with an empty path; ids 1 to 4
        // are overwritten either way.
        if (Assets.tileLoader == null) Assets.tileLoader = new TileLoader(Assets.getAssetManager(), "");
        Assets.tileLoader.tiles.put(1, tile(1, false, false, false));
        Assets.tileLoader.tiles.put(2, tile(2, true, false, false));
        Assets.tileLoader.tiles.put(3, tile(3, false, true, false));
        Assets.tileLoader.tiles.put(4, tile(4, false, false, true));
        NativeMap map = new NativeMap(new byte[4]);
        // x 1 ground; x 2 ground and solid; x 3 ground and hazard; x 4 ground, hazard and
        // climbable; x 5 solid and hazard.
        put(map, 1, 1);
        put(map, 2, 1, 2);
        put(map, 3, 1, 4);
        put(map, 4, 1, 4, 3);
        put(map, 5, 2, 4);
        Assets.nativeMap = map;
        MovementChecker checker = screen(device).movementChecker;
        TilePos at = new TilePos(0, 0, 7);
        // Direction 101 targets x + 1: from x 8 it fails because x 9 has no tile.
        assertTrue(checker.canMove(at.set(0, 0, 7), (byte) 101));
        assertNull(checker.world.getTileAt(9, 0, 7));
        assertFalse(checker.canMove(at.set(8, 0, 7), (byte) 101));
        // A solid id answers first: canMove lets it through, the game screen refuses it by isSolid.
        assertTrue(checker.canMove(at.set(1, 0, 7), (byte) 101) && checker.isSolid(at, (byte) 101));
        // Hazard alone refuses the move, while x 4's climbable and x 5's solid id let canMove pass
        // despite their hazard: solid is checked before climbable, and climbable before hazard.
        assertFalse(checker.canMove(at.set(2, 0, 7), (byte) 101));
        assertTrue(checker.canMove(at.set(3, 0, 7), (byte) 101) && checker.canClimb(at, (byte) 101));
        assertTrue(checker.canMove(at.set(4, 0, 7), (byte) 101));
        // Direction 100 lowers y by 1; 7 is not a direction, so the position comes back unchanged.
        assertEquals(-1, checker.offsetPosition(at.set(3, 0, 7), (byte) 100).y);
        assertEquals(at, checker.offsetPosition(at, (byte) 7));
        // Cleared so later tests in the JVM do not see this map.
        Assets.nativeMap = null;
    }

    @Test
    public void aStepInterpolatesThePositionThenShowsTheStance() {
        WorldEntity e = new WorldEntity(7, 0, "Ana", 1, 2, new TilePos(2, 3, 7), 64f, 1,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0);
        // Tile (2, 3) with tiles of 64 px; frameA starts at 3.
        assertEquals(3, e.frameA);
        // Direction 1 raises x over 0.5 s; frameB shows 9 while walking.
        e.startMove(1, 64f, 0.5f);
        assertEquals(9, e.frameB);
        e.update(0.25f);
        // Halfway, posX = 2 * 64 + 32 = 160, while the tile x stays 2 until the step ends.
        assertEquals(160f, e.posX, 0.01f);
        assertEquals(2, e.getPosition().x);
        e.update(0.25f);
        assertEquals(192f, e.posX, 0.01f);
        assertEquals(3, e.getPosition().x);
        // At the end posX = 3 * 64 = 192, the tile becomes 3 and frameB changes to 5.
        assertEquals(5, e.frameB);
        e.startMove(0, 64f, 0.5f);
        e.update(1f);
        // Direction 0 lowers y from 3 to 2; an update longer than the step ends it, with frameB 2.
        assertEquals(2, e.getPosition().y);
        assertEquals(2, e.frameB);
    }

    @Test
    public void aWalkThatEndsDuringAnActionLeavesThePlayerStanding() {
        PlayerSprite player = new PlayerSprite(null);
        player.setAppearance(1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        // The loop is started and stopped before any update, so after half a second the sprite is
        // not holding and currentState reads 5.
        player.startTransition(11);
        player.startLoop(1);
        player.stopLoop();
        player.update(0.5f);
        assertFalse(player.holding);
        assertEquals(5, player.currentState);
    }

    /** Keeps the colour of the last glyphs drawn: the name itself, after its black outline. */
    static class ColourBatch extends SpriteBatch {
        /**
         * A SpriteBatch vertex is x, y, colour, u, v, so offset + 2 is the packed colour of the
         * first vertex; the outline is drawn before the name, so the last draw's colour is the
         * name's.
         */
        float colour;
        int drawn;

        @Override
        public void draw(Texture texture, float[] vertices, int offset, int count) {
            colour = vertices[offset + 2];
            drawn++;
            super.draw(texture, vertices, offset, count);
        }
    }

    private static float nameColour(ColourBatch batch, GameSettings settings, String name, int team) {
        WorldEntity e = new WorldEntity(1, 0, name, team, 2, new TilePos(0, 0, 7), 64f, 1,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0);
        batch.drawn = 0;
        batch.begin();
        e.drawName(batch, settings, 1f);
        batch.end();
        // -1 stands for no draw call at all.
        return batch.drawn == 0 ? -1f : batch.colour;
    }

    @Test
    public void namesAreColouredByTeam() {
        Device device = new Device(System.out);
        device.waitMillis(3800);
        GameSettings settings = ((Game) device.game()).getSettings();
        ColourBatch batch = new ColourBatch();
        // Team 1 is green, but a "gm-" prefix makes it red and "PM-" blue; team 3 is yellow, 4
        // red, 6 green, 0 white and 2 draws nothing.
        assertEquals(Color.GREEN.toFloatBits(), nameColour(batch, settings, "Ana", 1), 0f);
        assertEquals(Color.RED.toFloatBits(), nameColour(batch, settings, "gm-Ana", 1), 0f);
        assertEquals(Color.BLUE.toFloatBits(), nameColour(batch, settings, "PM-Ana", 1), 0f);
        assertEquals(Color.YELLOW.toFloatBits(), nameColour(batch, settings, "Ana", 3), 0f);
        assertEquals(Color.RED.toFloatBits(), nameColour(batch, settings, "Ana", 4), 0f);
        assertEquals(Color.GREEN.toFloatBits(), nameColour(batch, settings, "Ana", 6), 0f);
        assertEquals(Color.WHITE.toFloatBits(), nameColour(batch, settings, "Ana", 0), 0f);
        assertEquals(-1f, nameColour(batch, settings, "Ana", 2), 0f);
        // Without levels shown, an entity with no name draws no label.
        settings.setShowCreatureLevels(false);
        assertEquals(-1f, nameColour(batch, settings, null, 1), 0f);
    }

    @Test
    public void messagesGoOutFramedAndComeInToTheirEntryPoints() throws Exception {
        Device device = new Device(System.out);
        device.waitMillis(3800);
        GameConnection connection = new GameConnection();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes go to a byte buffer so the frames can be read back.
        connection.output = out;
        connection.move(3);
        connection.requestScreen(0, 111);
        ByteBuffer sent = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN);
        // Each frame starts with a little-endian short length covering the opcode and payload: 2
        // for MOVE (opcode and one byte), 5 for REQUEST_SCREEN (opcode and two shorts).
        assertEquals(2, sent.getShort());
        assertEquals(GameConnection.MOVE, sent.get());
        assertEquals(3, sent.get());
        assertEquals(5, sent.getShort());
        assertEquals(GameConnection.REQUEST_SCREEN, sent.get());
        assertEquals(0, sent.getShort());
        assertEquals(111, sent.getShort());

        GameScreen screen = screen(device);
        connection.screen = screen;
        // The fields are written in the order the ENTITY_APPEARS handler reads them. Per the
        // asserts, 42 keys the entity, 514 is typeId and 4 the team; 5 becomes frameA and 6 the y.
        // The last of the four shorts (3) is colorCodeD, the last of the five ints (0x102034)
        // colorCodeI, then 9 is combatLevel and 300 the sort layer.
        PacketWriter w = new PacketWriter();
        w.writeInt(42);
        w.writeShort(514);
        w.writeString("Wolf");
        w.writeByte(4);
        w.writeByte(1);
        w.writeShort(5);
        w.writeShort(6);
        w.writeByte(7);
        w.writeShort(0);
        for (int i = 0; i < 4; i++) w.writeShort(i);
        for (int i = 0; i < 5; i++) w.writeInt(0x102030 + i);
        w.writeShort(9);
        w.writeShort(300);
        // handle returns a Runnable that applies the message; running it here applies it on the
        // test thread.
        connection.handle(GameConnection.ENTITY_APPEARS, new BinaryReader(w.toByteArray(), 0)).run();
        WorldEntity wolf = screen.entities.get(42);
        assertEquals("Wolf", wolf.getName());
        assertEquals(514, wolf.typeId);
        assertEquals(4, wolf.getTeam());
        assertEquals(5, wolf.frameA);
        assertEquals(6, wolf.getPosition().y);
        assertEquals(3, wolf.colorCodeD);
        assertEquals(0x102034, wolf.colorCodeI);
        assertEquals(9, wolf.combatLevel);
        assertEquals(300, wolf.getSortLayer());

        w = new PacketWriter();
        w.writeInt(250);
        w.writeInt(400);
        // EXPERIENCE carries the current xp, then the next threshold.
        connection.handle(GameConnection.EXPERIENCE, new BinaryReader(w.toByteArray(), 0)).run();
        assertEquals(250, screen.xp);
        assertEquals(400, screen.nextXp);
    }

    @Test
    public void huntCountsIncreasesOnlyOutsidePausesWithATenSecondFloorAndAHeldRate() {
        HuntSession hunt = new HuntSession();
        // Starts from xp 1000, gold 50 and time 0.
        hunt.begin(1000, 2000, 50, 0);
        hunt.experience(1100, 2000);
        hunt.experience(900, 2000);
        hunt.experience(950, 2000);
        // 1000 to 1100 adds 100; the drop to 900 adds nothing and the rise to 950 adds 50, giving
        // 150.
        assertEquals(150, hunt.xp);
        hunt.balance(40);
        hunt.balance(45);
        // The drop from 50 to 40 adds nothing, and 40 to 45 adds 5.
        assertEquals(5, hunt.gold);
        hunt.pause(20_000);
        hunt.experience(5000, 6000);
        // While paused, the xp rise to 5000 is not counted.
        assertEquals(150, hunt.xp);
        assertEquals(20_000, hunt.time(50_000));
        hunt.pause(50_000);
        // A second pause call resumes: 20 000 counted before the pause, plus 60 000 - 50 000,
        // gives 30 000.
        assertEquals(30_000, hunt.time(60_000));
        HuntSession fresh = new HuntSession();
        fresh.begin(0, 0, 0, 0);
        // Rate per hour with elapsed time floored at 10 s: 500 * 3 600 000 / 10 000 = 180 000, and
        // with 20 s, 500 * 3 600 000 / 20 000 = 90 000.
        assertEquals(180_000, fresh.rate(500, 4_000));
        assertEquals(90_000, fresh.rate(500, 20_000));
        HuntSession.RateDisplay shown = new HuntSession.RateDisplay();
        shown.reset(0);
        // The first value shows at once; at 3000 the shown 100 is still held, and by 5000 the 60
        // replaces it.
        assertEquals(100, shown.update(100, 1000));
        assertEquals(100, shown.update(60, 3000));
        assertEquals(60, shown.update(60, 5000));
    }
}
