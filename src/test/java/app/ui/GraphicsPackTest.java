/*
 * Writes a 64x32 sheet and three pack files into the external JTME folder, then runs the seven
 * graphics loaders over them. The tests check the models they build, their frame timings and the
 * cache file: each loader writes its own section after parsing XML. A later load reads that
 * section instead of parsing, but only when the list of source files and their modification times
 * still match. Loaders and the AssetManager are static, so the @After hook clears them between
 * tests.
 */
package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.Game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.PixmapIO;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

import device.Device;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The graphics packs: the seven loaders on pack data written into the external game folder, and their cache. */
@RunWith(RobolectricTestRunner.class)
public class GraphicsPackTest {

    /**
     * Pack 1's data: two 32x32 regions of sheet.png, the second with a y offset of -8, and one
     * section for each loader. Every expected value in the tests below is derived from these
     * attributes.
     */
    static final String XML = "<d pid=\"1\">"
            + "<res><tx f=\"sheet.png\"><e i=\"1\" p=\"0,0,32,32\"/><e i=\"2\" p=\"32,0,32,32\" o=\"0,-8\"/></tx></res>"
            + "<blk><u k=\"5\" fl=\"1\"><d i=\"1\"/></u><u k=\"6\" fl=\"6\"><d i=\"1\" w=\"100\"/><d i=\"2\" w=\"100,200\"/>"
            + "<d i=\"1\" w=\"50-250\"/><d i=\"2\"/><lg v=\"1,255,0,0,255\"/></u></blk>"
            + "<ent><c k=\"1\"><lg v=\"1,255,255,255,255\"/><m k=\"2\"><d i=\"1\"/><d i=\"2\" t=\"0,1,0,0,0\"/></m></c></ent>"
            + "<gar><w k=\"1\"><lp k=\"0,1,2\"><d i=\"1\"/></lp><lp k=\"1,1,2\"><d i=\"2\" t=\"0,1,0,0,0\" m=\"3\"/></lp>"
            + "<lp k=\"0,3,2\"><d i=\"2\"/></lp></w></gar>"
            + "<sub><b k=\"1\"><lg v=\"1,0,255,0,255\"/><d i=\"1\" w=\"100,200\"/><d i=\"2\"/></b></sub>"
            + "<fx><v k=\"1\"><d i=\"1\"/><d i=\"2\" w=\"80-90\"/></v></fx>"
            + "<lum><s k=\"1\"><d i=\"1\" w=\"200\"/><d i=\"2\"/></s></lum>"
            + "<sig><n k=\"81\"><m><d i=\"1\" w=\"300,400\"/></m><lg v=\"1,255,0,0,255\"/></n></sig>"
            + "</d>";
    /** A higher pack's sub-outfit and effect win over pack1's; the others have no section here. */
    static final String HIGHER = "<d><res><tx f=\"pack1/sheet.png\"><e i=\"1\" p=\"32,0,32,32\"/></tx></res>"
            + "<sub><b k=\"1\"><d i=\"1\" w=\"50\"/></b></sub><fx><v k=\"1\"><d i=\"1\" w=\"40\"/></v></fx></d>";
    /** A file whose texture is missing is skipped. */
    static final String MISSING = "<d pid=\"8\"><res><tx f=\"nothere.png\"><e i=\"1\" p=\"0,0,8,8\"/></tx></res>"
            + "<blk><u k=\"7\"><d i=\"1\"/></u></blk><sig><n k=\"7\"><m><d i=\"1\"/></m></n></sig>"
            + "<ent><c k=\"7\"><m k=\"2\"><d i=\"1\"/></m></c></ent><gar><w k=\"7\"><lp k=\"0,1,2\"><d i=\"1\"/></lp></w></gar>"
            + "<sub><b k=\"7\"><d i=\"1\"/></b></sub><fx><v k=\"7\"><d i=\"1\"/></v></fx><lum><s k=\"7\"><d i=\"1\"/></s></lum></d>";

    private Device device;
    private File base;
    private File cache;

    /**
     * The splash wait lets the game load its own assets first. The cache is deleted, so the first
     * load in each test parses the XML and writes every section.
     */
    private void boot() {
        device = new Device(System.out);
        device.waitMillis(3800);
        FileHandle dir = Gdx.files.external("JTME");
        dir.mkdirs();
        base = dir.file().getAbsoluteFile();
        cache = new File(base, "assets_data.dat");
        cache.delete();
        // Left half red, right half blue, so regions 1 and 2 differ.
        Pixmap sheet = new Pixmap(64, 32, Pixmap.Format.RGBA8888);
        sheet.setColor(Color.RED);
        sheet.fillRectangle(0, 0, 32, 32);
        sheet.setColor(Color.BLUE);
        sheet.fillRectangle(32, 0, 32, 32);
        PixmapIO.writePNG(Gdx.files.absolute(base + "/pack1/sheet.png"), sheet);
        sheet.dispose();
        Gdx.files.absolute(base + "/pack1/1.xml").writeString(XML, false, "UTF-8");
        Gdx.files.absolute(base + "/pack9/1.xml").writeString(HIGHER, false, "UTF-8");
        Gdx.files.absolute(base + "/pack8/2.xml").writeString(MISSING, false, "UTF-8");
    }

    /** The loaders are statics; the next test's splash loads its own graphics again. */
    @After
    public void forgetLoadedGroups() {
        Assets.clearLoadedGroups();
    }

    private void reloadGraphics() {
        GameSettings settings = ((Game) device.game()).getSettings();
        // Runs every loader step in LoaderStep.all() order with the game's current settings.
        for (Assets.LoaderStep step : Assets.LoaderStep.all()) Assets.reloadStep(step, settings);
    }

    private String sheetPath() {
        return new File(base, "pack1/sheet.png").getAbsolutePath();
    }

    /**
     * Compares texture identity and all four UV coordinates within 1e-6.
     */
    private static void assertRegion(TextureRegion expected, TextureRegion actual) {
        assertEquals(expected.getTexture(), actual.getTexture());
        assertArrayEquals(new float[]{expected.getU(), expected.getV(), expected.getU2(), expected.getV2()},
                new float[]{actual.getU(), actual.getV(), actual.getU2(), actual.getV2()}, 1e-6f);
    }

    /**
     * Compares every field of two frame sets, regions by texture and UVs.
     */
    private static void assertFrames(WeightedFrames expected, WeightedFrames actual) {
        assertEquals(expected.id, actual.id);
        assertEquals(expected.frames.length, actual.frames.length);
        for (int i = 0; i < expected.frames.length; i++) assertRegion(expected.frames[i], actual.frames[i]);
        assertArrayEquals(expected.durations, actual.durations, 0f);
        assertArrayEquals(expected.xs, actual.xs);
        assertArrayEquals(expected.ys, actual.ys);
        assertEquals(expected.lightSetId, actual.lightSetId);
        assertEquals(expected.tint, actual.tint);
    }

    @Test
    public void reloadStepBuildsEveryModelThenTheCacheServesTheNextStart() {
        boot();
        reloadGraphics();
        AssetManager am = Assets.getAssetManager();
        assertTrue(am.isLoaded(sheetPath()));

        // Keys: tiles and icons k | pid << 8, mobs and outfits pid << 8 | k, the others raw k.
        TileDefinition solid = Assets.tileLoader.getTile(261);
        // Tile 261 has fl="1" and is solid only; tile 262 has fl="6" and is climbable and a hazard
        // but not solid.
        assertTrue(solid.isSolid());
        assertFalse(solid.isClimbable() || solid.isHazard());
        TileDefinition tile = Assets.tileLoader.getTile(262);
        assertTrue(tile.isClimbable() && tile.isHazard() && !tile.isSolid());
        // Four d entries give four regions. Entry 2 carries the -8 offset, so offsetY reads 0, -8,
        // 0, -8.
        assertEquals(4, tile.regions.length);
        assertEquals(1, tile.lightSetId);
        // The first number of the light attribute is the light set id, and the rest give the
        // colour red.
        assertEquals(Color.RED, tile.color);
        assertArrayEquals(new int[]{0, -8, 0, -8}, tile.offsetY);
        // The raw key 5 without its pack bits finds nothing.
        assertNull(Assets.tileLoader.getTile(5));
        // The file whose texture is missing is skipped.
        assertNull(Assets.tileLoader.getTile(7 | 8 << 8));
        assertNull(Assets.iconLoader.getIcon(7 | 8 << 8));
        assertNull(Assets.mobLoader.getSet(8 << 8 | 7));
        assertNull(Assets.outfitLoader.getOutfit(8 << 8 | 7));
        assertNull(Assets.subOutfitLoader.getOutfit(7));
        assertNull(Assets.effectLoader.getEffect(7));
        assertNull(Assets.lightLoader.getLightSet(7));

        // Mob k=1 in pack 1 gives 1 << 8 | 1 = 257.
        MobSet mob = Assets.mobLoader.getSet(257);
        MobSet.MobAnimation anim = mob.animations.get(2);
        assertEquals(2, anim.regions.length);
        assertFalse(anim.regions[0].isFlipX());
        assertTrue(anim.regions[1].isFlipX());
        // The flipped frame's x offset is mirrored in the cell (64 - 32 - 0).
        assertEquals(32f, anim.offsets[1].x, 0f);
        assertEquals(1, anim.getLightSetId());

        // The layers keyed 0,1,2 and 1,1,2 fill slot 0 at depths 0 and 1. The second of them is
        // flipped and carries variant 3. Slot 1 stays an empty gap, and the third layer gives the
        // group its third slot.
        OutfitSet.Group group = Assets.outfitLoader.getOutfit(257).animations.get(2);
        assertEquals(3, group.regions.length);
        assertEquals(2, group.regions[0].length);
        assertArrayEquals(new int[]{0, 1}, group.depths[0]);
        assertArrayEquals(new int[]{0, 3}, group.variants[0]);
        assertTrue(group.regions[0][1].isFlipX());
        assertEquals(0, group.regions[1].length);

        // Sub-outfit and effect 1 come from pack9, which outranks pack1.
        assertEquals(1, Assets.subOutfitLoader.getOutfit(1).frames.length);
        // Pack 9's w="50" gives 0.05 s, and its effect's w="40" gives 0.04 s.
        assertEquals(0.05f, Assets.subOutfitLoader.getOutfit(1).durations[0], 1e-6f);
        assertEquals(0.04f, Assets.effectLoader.getEffect(1).durations[0], 1e-6f);
        // Pack 1's light set 1 has two frames.
        assertEquals(2, Assets.lightLoader.getLightSet(1).frames.length);
        assertNotNull(Assets.iconLoader.getIcon(337));

        // After the XML pass the cache file holds all seven sections.
        for (String section : new String[]{"tiles", "mobs", "outfits", "suboutfits", "effects", "lights", "icons"}) {
            assertNotNull(section, CacheFiles.read(cache, section));
        }

        // A second start: every loader reads its section, so no XML texture table is built.
        WeightedFrames icon = Assets.iconLoader.getIcon(337);
        LightSet light = Assets.lightLoader.getLightSet(1);
        // The sheet's reference count before the second load.
        int held = am.getReferenceCount(sheetPath());
        reloadGraphics();
        // Each step released its old loader's hold before the new loader took one.
        assertEquals(held, am.getReferenceCount(sheetPath()));
        // An empty texture path list shows that the loader was filled from its cache section
        // rather than from the XML.
        assertTrue(Assets.tileLoader.paths.isEmpty());
        assertTrue(Assets.mobLoader.texturePaths.isEmpty());
        assertTrue(Assets.outfitLoader.textureList.isEmpty());
        assertTrue(Assets.subOutfitLoader.texturePaths.isEmpty());
        assertTrue(Assets.effectLoader.texturePaths.isEmpty());
        assertTrue(Assets.lightLoader.texturePaths.isEmpty());
        assertTrue(Assets.iconLoader.texturePathOrder.isEmpty());
        assertFrames(icon, Assets.iconLoader.getIcon(337));
        assertFrames(light, Assets.lightLoader.getLightSet(1));
        assertTrue(Assets.tileLoader.getTile(261).isSolid());
        assertTrue(Assets.mobLoader.getSet(257).animations.get(2).regions[1].isFlipX());
        assertEquals(32f, Assets.mobLoader.getSet(257).animations.get(2).offsets[1].x, 0f);
        assertEquals(0.05f, Assets.subOutfitLoader.getOutfit(1).durations[0], 1e-6f);
        assertEquals(3, Assets.outfitLoader.getOutfit(257).animations.get(2).regions.length);

        // Unload releases the loader's hold on the sheet.
        Assets.tileLoader.unloadTiles(am);
        // Unloading the tile loader drops exactly one reference to the sheet.
        assertEquals(held - 1, am.getReferenceCount(sheetPath()));
        assertNull(Assets.tileLoader.getTile(261));
    }

    @Test
    public void eachSectionRoundTripsAndAChangedOrDamagedSourceFallsBackToXml() throws Exception {
        boot();
        AssetManager am = Assets.getAssetManager();
        String b = base.getAbsolutePath();
        // Each loader is built directly and loaded from XML, since boot removed the cache; each
        // writes its section.
        TileLoader tiles = new TileLoader(am, b);
        tiles.load();
        MobLoader mobs = new MobLoader(am, b, 64);
        mobs.rebuild();
        OutfitLoader outfits = new OutfitLoader(am, b, 64, 64);
        outfits.load();
        SubOutfitLoader subs = new SubOutfitLoader(am, b);
        subs.load();
        EffectLoader effects = new EffectLoader(am, b);
        effects.loadEffects();
        LightLoader lights = new LightLoader(am, b);
        lights.load();
        IconLoader icons = new IconLoader(am, b);
        icons.loadPacks();

        // One order fits every loader here: by path (tiles, mobs, outfits, lights, icons) and by pack
        // number, then file number (sub-outfits, effects).
        FileHandle xml = Gdx.files.absolute(b + "/pack1/1.xml");
        // A source list holding only pack 1's file, which differs from the three files on disk.
        List<FileHandle> sources = new ArrayList<>(Arrays.asList(xml));
        // The three files in path order, which is the list the writes recorded.
        FileHandle[] byPath = {Gdx.files.absolute(b + "/pack1/1.xml"), Gdx.files.absolute(b + "/pack8/2.xml"),
                Gdx.files.absolute(b + "/pack9/1.xml")};

        // Read back equal.
        TileLoader tiles2 = new TileLoader(am, b);
        assertTrue(tiles2.loadCache(cache, Arrays.asList(byPath)));
        TileDefinition t = tiles.getTile(262), t2 = tiles2.getTile(262);
        assertArrayEquals(t.minDelays, t2.minDelays, 0f);
        assertArrayEquals(t.maxDelays, t2.maxDelays, 0f);
        assertArrayEquals(t.offsetY, t2.offsetY);
        assertEquals(t.color, t2.color);
        assertEquals(t.hazard, t2.hazard);
        for (int i = 0; i < t.regions.length; i++) assertRegion(t.regions[i], t2.regions[i]);
        MobLoader mobs2 = new MobLoader(am, b, 64);
        assertTrue(mobs2.loadCache(cache, Arrays.asList(byPath)));
        MobSet.MobAnimation m = mobs.getSet(257).animations.get(2), m2 = mobs2.getSet(257).animations.get(2);
        for (int i = 0; i < 2; i++) assertRegion(m.regions[i], m2.regions[i]);
        assertArrayEquals(m.times, m2.times, 0f);
        assertArrayEquals(m.offsets, m2.offsets);
        assertArrayEquals(m.transforms, m2.transforms);
        assertEquals(m.tint, m2.tint);
        OutfitLoader outfits2 = new OutfitLoader(am, b, 64, 64);
        assertTrue(outfits2.loadCache(cache, Arrays.asList(byPath)));
        OutfitSet.Group g = outfits.getOutfit(257).animations.get(2), g2 = outfits2.getOutfit(257).animations.get(2);
        assertArrayEquals(g.durations, g2.durations, 0f);
        assertArrayEquals(g.depths, g2.depths);
        assertArrayEquals(g.variants, g2.variants);
        assertArrayEquals(g.transforms, g2.transforms);
        assertArrayEquals(g.positions[0], g2.positions[0]);
        for (int i = 0; i < 2; i++) assertRegion(g.regions[0][i], g2.regions[0][i]);
        SubOutfitLoader subs2 = new SubOutfitLoader(am, b);
        assertTrue(subs2.readCache(cache, Arrays.asList(byPath)));
        assertFrames(subs.getOutfit(1), subs2.getOutfit(1));
        EffectLoader effects2 = new EffectLoader(am, b);
        assertTrue(effects2.readCache(cache, Arrays.asList(byPath)));
        assertFrames(effects.getEffect(1), effects2.getEffect(1));
        LightLoader lights2 = new LightLoader(am, b);
        assertTrue(lights2.loadCache(cache, Arrays.asList(byPath)));
        assertFrames(lights.getLightSet(1), lights2.getLightSet(1));
        IconLoader icons2 = new IconLoader(am, b);
        assertTrue(icons2.loadFromCache(cache, Arrays.asList(byPath)));
        assertFrames(icons.getIcon(337), icons2.getIcon(337));

        // A changed source list is rejected.
        assertFalse(new TileLoader(am, b).loadCache(cache, sources));
        assertFalse(new MobLoader(am, b, 64).loadCache(cache, sources));
        assertFalse(new OutfitLoader(am, b, 64, 64).loadCache(cache, sources));
        assertFalse(new SubOutfitLoader(am, b).readCache(cache, sources));
        assertFalse(new EffectLoader(am, b).readCache(cache, sources));
        assertFalse(new LightLoader(am, b).loadCache(cache, sources));
        assertFalse(new IconLoader(am, b).loadFromCache(cache, sources));

        // A damaged section falls back to XML, and the XML pass writes it whole again.
        String[] sections = {"tiles", "mobs", "outfits", "suboutfits", "effects", "lights", "icons"};
        for (String section : sections) {
            byte[] bytes = CacheFiles.read(cache, section);
            // Cuts the last three bytes of every section, so no section reads whole.
            CacheFiles.write(cache, section, Arrays.copyOf(bytes, bytes.length - 3));
        }
        // With its section damaged, the loader parses the XML again, which fills its path list and
        // rewrites the section.
        TileLoader tiles3 = new TileLoader(am, b);
        tiles3.load();
        assertFalse(tiles3.paths.isEmpty());
        assertNotNull(tiles3.getTile(262));
        MobLoader mobs3 = new MobLoader(am, b, 64);
        mobs3.rebuild();
        assertFalse(mobs3.texturePaths.isEmpty());
        assertNotNull(mobs3.getSet(257));
        OutfitLoader outfits3 = new OutfitLoader(am, b, 64, 64);
        outfits3.load();
        assertFalse(outfits3.textureList.isEmpty());
        assertNotNull(outfits3.getOutfit(257));
        SubOutfitLoader subs3 = new SubOutfitLoader(am, b);
        subs3.load();
        assertFalse(subs3.texturePaths.isEmpty());
        assertNotNull(subs3.getOutfit(1));
        EffectLoader effects3 = new EffectLoader(am, b);
        effects3.loadEffects();
        assertFalse(effects3.texturePaths.isEmpty());
        assertNotNull(effects3.getEffect(1));
        LightLoader lights3 = new LightLoader(am, b);
        lights3.load();
        assertFalse(lights3.texturePaths.isEmpty());
        assertNotNull(lights3.getLightSet(1));
        IconLoader icons3 = new IconLoader(am, b);
        icons3.loadPacks();
        assertFalse(icons3.texturePathOrder.isEmpty());
        assertNotNull(icons3.getIcon(337));
        // After the XML pass the rewritten sections read back with the correct source list.
        assertTrue(new TileLoader(am, b).loadCache(cache, Arrays.asList(byPath)));
        assertTrue(new SubOutfitLoader(am, b).readCache(cache, Arrays.asList(byPath)));
        // Three stray bytes are not a readable section, so no reader is returned.
        assertNull(CacheStreams.readerFor(new byte[]{1, 2, 3}, 1, sources));
        assertNull(CacheFiles.read(cache, "nosuchsection"));

        // A changed XML (its time) makes the loader parse again.
        assertTrue(xml.file().setLastModified(xml.lastModified() - 5000));
        // The earlier time no longer matches the recorded one, so the cache is refused.
        assertFalse(new TileLoader(am, b).loadCache(cache, Arrays.asList(byPath)));
        TileLoader reparsed = new TileLoader(am, b);
        reparsed.load();
        assertFalse(reparsed.paths.isEmpty());
        assertTrue(reparsed.getTile(261).isSolid());
    }

    @Test
    public void frameTimingRules() {
        boot();
        reloadGraphics();
        // Tiles keep a delay range per frame ("a", "a,b", "a-b", default 150 ms); one frame gets 0.
        TileDefinition tile = Assets.tileLoader.getTile(262);
        // Frame by frame, w="100" gives 0.1 to 0.1 s, w="100,200" gives 0.1 to 0.2 s, w="50-250"
        // gives 0.05 to 0.25 s, and no w gives the default 0.15 s for both.
        assertArrayEquals(new float[]{0.1f, 0.1f, 0.05f, 0.15f}, tile.minDelays, 1e-6f);
        assertArrayEquals(new float[]{0.1f, 0.2f, 0.25f, 0.15f}, tile.maxDelays, 1e-6f);
        // Tile 261 has a single frame, so its one delay is 0.
        assertArrayEquals(new float[]{0f}, Assets.tileLoader.getTile(261).minDelays, 0f);
        // Mob frames last 0.1 s each whatever "w" says.
        assertArrayEquals(new float[]{0.1f, 0.1f}, Assets.mobLoader.getSet(257).animations.get(2).times, 0f);
        // Outfit frames: 0.1 s for a filled layer, 0 for a gap.
        assertArrayEquals(new float[]{0.1f, 0f, 0.1f}, Assets.outfitLoader.getOutfit(257).animations.get(2).durations, 0f);
        // Lights, icons: the first value of a range, 150 ms by default.
        assertArrayEquals(new float[]{0.2f, 0.15f}, Assets.lightLoader.getLightSet(1).durations, 1e-6f);
        WeightedFrames icon = Assets.iconLoader.getIcon(337);
        // Icon 81 takes the first value of w="300,400", 0.3 s, and its light attribute sets light
        // set 1 and a red tint.
        assertArrayEquals(new float[]{0.3f}, icon.durations, 1e-6f);
        assertEquals(1, icon.getLightSetId());
        assertEquals(Color.RED, icon.getTint());

        // Looped lookup: {0.1, 0.2, 0.3} at 0.75 s wraps to 0.15 s, inside frame 1.
        TextureRegion[] three = {new TextureRegion(), new TextureRegion(), new TextureRegion()};
        // The durations add up to 0.6 s. 0.75 mod 0.6 = 0.15, which is past frame 0's 0.1 s and so
        // falls in frame 1.
        WeightedFrames frames = new WeightedFrames(1, three, new float[]{0.1f, 0.2f, 0.3f}, new int[]{0, 1, 2}, new int[]{0, 0, 0}, 0, null);
        assertEquals(three[1], frames.getKeyFrame(0.75f));
        // At 0.5 s the time is past 0.1 + 0.2 = 0.3, so frame 2 is current and its x is 2.
        assertEquals(2f, frames.getKeyPoint(0.5f).x, 0f);
        assertEquals(0.6f, frames.getTotalDuration(), 1e-6f);
        // Mob and outfit animations: looping wraps, one-shot stays on the last frame, ping-pong
        // runs back to the second frame.
        float[] times = {0.1f, 0.1f, 0.1f};
        // A looping cycle lasts 0.3 s, so 0.31 s wraps to 0.01 s, which is in frame 0.
        assertEquals(0, MobSet.frameIndex(times, true, false, 0.31f));
        // A one-shot animation past its end stays on frame 2, the last.
        assertEquals(2, MobSet.frameIndex(times, false, false, 5f));
        // Ping-pong plays frames 0, 1, 2, 1, four slots of 0.1 s, so its cycle is 0.4 s. At 0.35 s
        // it is in the fourth slot, which is frame 1.
        assertEquals(1, MobSet.frameIndex(times, true, true, 0.35f));
        assertEquals(0.4f, MobSet.duration(times, true), 1e-6f);
    }
}
