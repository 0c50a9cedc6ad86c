/*
 * Loads mob animation sets from entity XML files with all-digit names inside the "pack*"
 * subdirectories of basePath, or from the "mobs" section of a binary cache file when that section
 * can be read. rebuild drives the work: it finds and sorts the XML files and tries loadCache. On a
 * miss it parses each file and queues its textures through collectTextures, blocks on the
 * AssetManager, builds frames with parseFrames and animations with parseSets, and then writes the
 * cache with saveCache. Both paths fill setsById, and loadedPaths records every queued texture so
 * releaseTextures can unload it. texturePaths and textureIndex give each texture a position that
 * the cached frame records refer to.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.XmlReader;

import com.badlogic.gdx.graphics.Color;

import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Carrega animações de mobs a partir dos XMLs de entidades.
 * Descobre os packs existentes pela estrutura de diretórios.
 * Lê do cache binário quando possível.
 **/
public class MobLoader {

    // ── Estruturas internas ───────────────────────────────────────────────────

    public static class Frame {
        /**
         * region is built by uvRegion with a 0.1-texel inset; offsetX/offsetY come from the "o"
         * attribute. textureIndex is the path's position in texturePaths, or -1 when the path was
         * not indexed. The raw source rectangle is kept so parseSets can copy exact pixel numbers
         * into cache records.
         */
        public final TextureRegion region;
        public final int offsetX, offsetY;
        public final int textureIndex, srcX, srcY, srcWidth, srcHeight;

        public Frame(TextureRegion region, int offsetX, int offsetY, int textureIndex,
              int srcX, int srcY, int srcWidth, int srcHeight) {
            this.region = region; this.offsetX = offsetX; this.offsetY = offsetY;
            this.textureIndex = textureIndex; this.srcX = srcX; this.srcY = srcY;
            this.srcWidth = srcWidth; this.srcHeight = srcHeight;
        }
    }

    /**
     * One animation flattened into parallel per-frame arrays, all fc long, in the exact order
     * saveCache writes them and loadCache reads them back. offsetXs holds the x offset after flip
     * mirroring, and frameTimes and transforms are the same arrays handed to the MobAnimation.
     */
    public static class AnimationRecord {
        public int key; public boolean loop, pingPong; public int lightSetId; public boolean hasTint;
        public float tintRed, tintGreen, tintBlue, tintAlpha;
        public int[] textureIndices, srcXs, srcYs, srcWidths, srcHeights, offsetXs, offsetYs;
        public float[] frameTimes; public boolean[] flips; public String[] transforms;
    }

    /**
     * setKey holds the combined id (pid << 8) | set key, not the raw "k" attribute; sets lists the
     * modules in XML order.
     */
    public static class SetGroup { public int setKey; public List<AnimationRecord> sets; }

    // ── Campos ────────────────────────────────────────────────────────────────

    public static final java.util.regex.Pattern digitPattern = java.util.regex.Pattern.compile("\\d+");

    public final AssetManager assets;
    public final String basePath;
    public final int canvasWidth;
    /**
     * Filled either by loadCache or by parseSets, and emptied by releaseTextures.
     */
    public final Map<Integer, MobSet> setsById = new HashMap<>();
    /**
     * Absolute paths already passed to assets.load; because add returns false for a repeat, each
     * path is queued at most once.
     */
    public final Set<String>          loadedPaths = new HashSet<>();
    /**
     * A path's index is its position in this list. saveCache writes the paths in this order and
     * loadCache rebuilds its textures array in the same order, so the cached texture indices still
     * resolve.
     */
    public final List<String>         texturePaths = new ArrayList<>();
    public final Map<String, Integer> textureIndex = new HashMap<>();

    /**
     * canvasWidth is the width that flipped frames are mirrored within (see parseSets).
     */
    public MobLoader(AssetManager assets, String basePath, int canvasWidth) {
        this.assets = assets; this.basePath = basePath; this.canvasWidth = canvasWidth;
    }

    /**
     * For example, with texture.getWidth() 256, x 0, width 32 and inset 0.1, u runs from 0.1/256 ≈
     * 0.00039 to 31.9/256 ≈ 0.1246.
     */
    public static TextureRegion uvRegion(Texture texture, int x, int y, int width, int height, float inset) {
        // After this call the region has pixel bounds; setRegion then replaces only the UVs.
        // libGDX rounds the region size back from the UVs, so a 31.8-texel span still reports
        // width 32, which the flip mirroring in parseSets relies on.
        TextureRegion region = new TextureRegion(texture, x, y, width, height);
        float invWidth = 1.0f / texture.getWidth();
        float invHeight = 1.0f / texture.getHeight();
        // Encolhe as coordenadas UV em "inset" texels de cada lado
        region.setRegion((x + inset) * invWidth, (y + inset) * invHeight,
            (x + width - inset) * invWidth, (y + height - inset) * invHeight);
        return region;
    }

    /**
     * Used as the sort key so the file order, and with it the texture indices and set order, is
     * the same on every run.
     */
    public static String pathOf(FileHandle file) { return file.file().getAbsolutePath(); }

    public void rebuild() {
        FileHandle entDir = Gdx.files.absolute(basePath);

        // Descobre XMLs de entidades pela estrutura de diretórios
        List<FileHandle> xmlFiles = new ArrayList<>();
        // Only directories named "pack…" are scanned, and only .xml files whose whole base name is
        // digits, so "12.xml" is taken and "12a.xml" is not.
        for (FileHandle packDir : entDir.list())
            if (packDir.isDirectory() && packDir.name().startsWith("pack"))
                for (FileHandle f : packDir.list("xml"))
                    if (digitPattern.matcher(f.nameWithoutExtension()).matches())
                        xmlFiles.add(f);
        // The comparison is by string, so ".../10.xml" sorts before ".../2.xml".
        xmlFiles.sort(java.util.Comparator.comparing(MobLoader::pathOf));

        // The cache sits beside the pack directories and is checked against the sorted file list.
        File cacheFile = new File(entDir.file(), "assets_data.dat");
        // A cache hit returns at once, so no XML is parsed and the cache is not rewritten.
        if (loadCache(cacheFile, xmlFiles)) return;

        // Parse XMLs
        XmlReader p = new XmlReader();
        // roots and pids are parallel: index i in both refers to the same file.
        List<XmlReader.Element> roots = new ArrayList<>();
        List<Integer>    pids  = new ArrayList<>();

        for (FileHandle f : xmlFiles) {
            try {
                String xml = f.readString("UTF-8");
                // Drops a leading byte-order mark so the parser sees the root element first.
                if (!xml.isEmpty() && xml.charAt(0) == '\uFEFF') xml = xml.substring(1);
                XmlReader.Element root = p.parse(xml);
                // Files without an "ent" child are skipped before any texture is queued. A missing
                // "pid" or an unknown texture throws into the catch, and that file is then left
                // out of roots; textures queued before the throw stay queued.
                if (root.getChildByName("ent") == null) continue;
                int pid = root.getIntAttribute("pid");
                collectTextures(root, pid);
                roots.add(root); pids.add(pid);
            } catch (Exception e) {
                Gdx.app.error("MobLoader", "Falha ao parsear XML: " + e.getMessage());
            }
        }

        // Runs after every file's textures are queued and before parseFrames fetches them with
        // assets.get.
        assets.finishLoading();

        // Collects the cache records for every set that is built.
        List<SetGroup> allSets = new ArrayList<>();
        for (int i = 0; i < roots.size(); i++) {
            int pid = pids.get(i);
            try {
                Map<Integer, Frame> frames = parseFrames(roots.get(i), pid);
                // A failure here drops only this file's remaining sets; sets already put into
                // setsById for it stay there.
                parseSets(roots.get(i).getChildByName("ent"), frames, pid, allSets);
            } catch (Exception e) {
                Gdx.app.error("MobLoader", "Falha ao construir mobs pack=" + pid + ": " + e.getMessage());
            }
        }

        // The cache is written even when some files were skipped, so it holds only the sets that
        // were built.
        saveCache(cacheFile, xmlFiles, allSets);
    }

    /**
     * Returns null for an id that was never loaded.
     */
    public MobSet getSet(int setId) { return setsById.get(setId); }

    /**
     * Unloads through the AssetManager passed in, and only paths it still reports as loaded.
     * Clearing loadedPaths lets a later rebuild queue the same textures again.
     */
    public void releaseTextures(AssetManager assets) {
        for (String path : loadedPaths)
            if (assets.isLoaded(path, Texture.class)) assets.unload(path);
        loadedPaths.clear();
        setsById.clear();
    }

    // ── Cache binário ─────────────────────────────────────────────────────────

    public final boolean loadCache(File cacheFile, List<FileHandle> xmlFiles) {
        // A null reader means the cache cannot be used, and rebuild then parses the XML.
        DataInputStream in = CacheStreams.readerFor(CacheFiles.read(cacheFile, "mobs"), 1, xmlFiles);
        if (in == null) return false;
        try {
            // The read order must match saveCache field for field: the path count and paths, then
            // the set count, and for each set its id, animation count and animation fields, then
            // the per-frame fields.
            int pathCount = in.readInt();
            String[] paths = new String[pathCount];
            for (int i = 0; i < pathCount; i++) paths[i] = in.readUTF();

            // Textures are loaded synchronously before any set is read, because every region needs
            // its Texture object.
            for (String p : paths) if (loadedPaths.add(p)) assets.load(p, Texture.class);
            assets.finishLoading();

            Texture[] textures = new Texture[pathCount];
            for (int i = 0; i < pathCount; i++) textures[i] = assets.get(paths[i], Texture.class);

            int setCount = in.readInt();
            // Sets are built into a local map and merged only after the whole section reads, so a
            // corrupt section adds no partial sets to setsById.
            Map<Integer, MobSet> local = new HashMap<>(setCount * 2);
            for (int s = 0; s < setCount; s++) {
                int setId = in.readInt();
                int animationCount = in.readInt();
                Map<Integer, MobSet.MobAnimation> animations = new HashMap<>();
                for (int k = 0; k < animationCount; k++) {
                    int key = in.readInt();
                    boolean loop = in.readBoolean();
                    boolean pingPong = in.readBoolean();
                    int lightSetId = in.readInt();
                    Color tint = in.readBoolean()
                        ? new Color(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat())
                        : null;
                    int frameCount = in.readInt();
                    TextureRegion[] regions = new TextureRegion[frameCount];
                    Vector2[] offsets = new Vector2[frameCount];
                    float[] frameTimes = new float[frameCount];
                    String[] transforms = new String[frameCount];
                    for (int i = 0; i < frameCount; i++) {
                        int texture = in.readInt();
                        int srcX = in.readInt(), srcY = in.readInt();
                        int srcWidth = in.readInt(), srcHeight = in.readInt();
                        int offsetX = in.readInt(), offsetY = in.readInt();
                        float frameTime = in.readFloat();
                        boolean flip = in.readBoolean();
                        String transform = in.readUTF();
                        // The stored texture index selects from textures, which holds the cached
                        // paths in saveCache's order.
                        TextureRegion region = uvRegion(textures[texture], srcX, srcY, srcWidth, srcHeight, 0.1f);
                        // Only the region is flipped here; the stored x offset was mirrored before
                        // it was cached, so the canvas mirroring is not applied again.
                        if (flip) region.flip(true, false);
                        regions[i] = region;
                        offsets[i] = new Vector2(offsetX, offsetY);
                        frameTimes[i] = frameTime;
                        transforms[i] = transform;
                    }
                    animations.put(key, new MobSet.MobAnimation(regions, frameTimes, offsets, transforms,
                        loop, pingPong, lightSetId, tint));
                }
                local.put(setId, new MobSet(setId, animations));
            }
            setsById.putAll(local);
            Gdx.app.log("MobLoader", "Mobs lidos do cache: " + local.size());
            in.close();
            return true;
        } catch (Exception e) {
            // Any read, index or load failure closes the stream and returns false, so rebuild
            // falls back to parsing the XML.
            Gdx.app.error("MobLoader", "Seção de mobs corrompida, refazendo parse do XML", e);
            try { in.close(); } catch (Exception ex) {}
            return false;
        }
    }

    // ── Parsing XML ───────────────────────────────────────────────────────────

    public final Map<Integer, Frame> parseFrames(XmlReader.Element root, int pid) {
        // Requires that collectTextures queued these textures and that finishLoading ran, because
        // assets.get is called for each one.
        Map<Integer, Frame> frames = new HashMap<>();
        XmlReader.Element res = root.getChildByName("res");
        if (res == null) return frames;

        for (XmlReader.Element tx : res.getChildrenByName("tx")) {
            String fileAttr = tx.getAttribute("f");
            FileHandle file = AssetLocator.findTexture(basePath, fileAttr, pid);
            // collectTextures throws for the same lookup, so a missing file normally never gets
            // this far.
            if (file == null) continue;
            String path = file.file().getAbsolutePath();
            Texture texture = assets.get(path, Texture.class);
            Integer ti = textureIndex.get(path);

            for (XmlReader.Element entry : tx.getChildrenByName("e")) {
                // Frames are keyed by "i" across all tx elements, so a later entry with the same
                // id replaces an earlier one.
                int id = entry.getIntAttribute("i");
                // "p" is "x,y,w,h" in pixels; fewer fields or non-numbers throw, which rebuild
                // catches per file.
                String[] p = entry.getAttribute("p").split(",");
                int srcX = Integer.parseInt(p[0]), srcY = Integer.parseInt(p[1]);
                int w = Integer.parseInt(p[2]),    h = Integer.parseInt(p[3]);
                TextureRegion region = uvRegion(texture, srcX, srcY, w, h, 0.1f);
                String[] o = entry.getAttribute("o", "0,0").split(",");
                frames.put(id, new Frame(region, Integer.parseInt(o[0]), Integer.parseInt(o[1]),
                    ti != null ? ti : -1, srcX, srcY, w, h));
            }
        }
        return frames;
    }

    /**
     * When collect is null, only setsById is filled and no cache records are built.
     */
    public final void parseSets(XmlReader.Element ent, Map<Integer, Frame> frames, int pid, List<SetGroup> collect) {
        for (XmlReader.Element set : ent.getChildrenByName("c")) {
            int setKey = set.getIntAttribute("k");
            Map<Integer, MobSet.MobAnimation> moduleMap = new HashMap<>();
            List<AnimationRecord> records = collect != null ? new ArrayList<>() : null;

            for (XmlReader.Element module : set.getChildrenByName("m")) {
                int moduleKey = module.getIntAttribute("k");
                // With no "l" attribute the default "1,0" applies, so loop is true and
                // pingPong is false.
                String[] loopAttr = module.getAttribute("l", "1,0").split(",");
                // Loop is on only when the first field is exactly "1".
                boolean loop = "1".equals(loopAttr[0]);
                boolean pingPong = loopAttr.length > 1 && "1".equals(loopAttr[1]);

                // The tint comes from the set, not the module, so every module of a set gets the
                // same light set id and colour. Field 0 is the id, and fields 1–4 are divided by 255,
                // so 255 gives 1.0 and 128 gives about 0.502.
                XmlReader.Element lgElement = set.getChildByName("lg");
                int lightSetId = 0;
                Color tint = null;
                if (lgElement != null) {
                    String[] rgb = lgElement.getAttribute("v").split(",");
                    lightSetId = Integer.parseInt(rgb[0]);
                    tint = new Color(
                        Integer.parseInt(rgb[1]) / 255f, Integer.parseInt(rgb[2]) / 255f,
                        Integer.parseInt(rgb[3]) / 255f, Integer.parseInt(rgb[4]) / 255f);
                }

                Array<TextureRegion>     regionList  = new Array<>();
                Array<Vector2>     offsetList  = new Array<>();
                Array<Float>  frameTimes  = new Array<>();
                Array<String> transforms  = new Array<>();

                Array<Boolean> flipList   = new Array<>();
                Array<Frame>   frameList  = new Array<>();

                // Frame references whose id has no parsed frame are skipped without notice, so a
                // module can end up with no frames.
                for (XmlReader.Element frameRef : module.getChildrenByName("d")) {
                    Frame frame = frames.get(frameRef.getIntAttribute("i"));
                    if (frame == null) continue;

                    // Copies the region so that flipping does not change the shared Frame region
                    // used by other modules.
                    TextureRegion region = new TextureRegion(frame.region);
                    int draw_x = frame.offsetX;

                    // Only field 1 of "t" is examined here (the flip flag); the whole string is
                    // kept as the frame's transform.
                    String tr = frameRef.getAttribute("t", "0,0,0,0,0");
                    String[] parts = tr.split(",");
                    boolean flip = parts.length > 1 && "1".equals(parts[1]);
                    if (flip) {
                        region.flip(true, false);
                        // Mirrors the x offset inside the canvas. With canvasWidth 200, region width
                        // 40 and offsetX 30, draw_x becomes 130.
                        draw_x = canvasWidth - region.getRegionWidth() - draw_x;
                    }

                    regionList.add(region);
                    offsetList.add(new Vector2(draw_x, frame.offsetY));
                    // Frames parsed from XML always get a time of 0.1; only cached data can carry
                    // other values.
                    frameTimes.add(0.1f);
                    transforms.add(tr);
                    frameList.add(frame);
                    flipList.add(flip);
                }

                TextureRegion[] r = regionList.toArray(TextureRegion.class);
                float[] ft = new float[frameTimes.size];
                // Unboxes the Float array into the primitive array that MobAnimation takes.
                for (int i = 0; i < frameTimes.size; i++) ft[i] = frameTimes.get(i);
                Vector2[] off = new Vector2[offsetList.size];
                for (int i = 0; i < offsetList.size; i++) off[i] = offsetList.get(i);
                String[] trans = transforms.toArray(String.class);

                moduleMap.put(moduleKey, new MobSet.MobAnimation(r, ft, off, trans, loop, pingPong, lightSetId, tint));

                if (records != null) {
                    AnimationRecord rec = new AnimationRecord();
                    rec.key = moduleKey; rec.loop = loop; rec.pingPong = pingPong;
                    rec.lightSetId = lightSetId; rec.hasTint = tint != null;
                    if (tint != null) { rec.tintRed = tint.r; rec.tintGreen = tint.g; rec.tintBlue = tint.b; rec.tintAlpha = tint.a; }
                    int fc = frameList.size;
                    rec.textureIndices = new int[fc]; rec.srcXs = new int[fc]; rec.srcYs = new int[fc];
                    rec.srcWidths = new int[fc]; rec.srcHeights = new int[fc];
                    rec.offsetXs = new int[fc]; rec.offsetYs = new int[fc];
                    // rec.frameTimes and rec.transforms share the arrays already given to the
                    // MobAnimation.
                    rec.frameTimes = ft; rec.flips = new boolean[fc]; rec.transforms = trans;
                    for (int i = 0; i < fc; i++) {
                        Frame f = frameList.get(i);
                        rec.textureIndices[i] = f.textureIndex; rec.srcXs[i] = f.srcX; rec.srcYs[i] = f.srcY;
                        rec.srcWidths[i] = f.srcWidth; rec.srcHeights[i] = f.srcHeight;
                        // Stores the offset after mirroring, so the cached value matches what was
                        // drawn.
                        rec.offsetXs[i] = (int)off[i].x; rec.offsetYs[i] = (int)off[i].y;
                        rec.flips[i] = flipList.get(i);
                    }
                    records.add(rec);
                }
            }

            // pid sits above the low 8 bits that hold setKey; pid 3 and set key 5 give 768 | 5 =
            // 773.
            int id = (pid << 8) | setKey;
            // A later set with the same id replaces the earlier one.
            setsById.put(id, new MobSet(id, moduleMap));
            if (collect != null) {
                SetGroup g = new SetGroup(); g.setKey = id; g.sets = records;
                collect.add(g);
            }
        }
    }

    /**
     * Throws when a texture file cannot be found, which makes rebuild skip the whole XML file.
     */
    public final void collectTextures(XmlReader.Element root, int pid) {
        XmlReader.Element res = root.getChildByName("res");
        if (res == null) return;
        for (XmlReader.Element tx : res.getChildrenByName("tx")) {
            String filename = tx.getAttribute("f");
            FileHandle file = AssetLocator.findTexture(basePath, filename, pid);
            if (file == null)
                throw new GdxRuntimeException("Texture não encontrada: file=\"" + filename + "\" pack=" + pid + " base=" + basePath);
            String path = file.file().getAbsolutePath();
            if (loadedPaths.add(path)) assets.load(path, Texture.class);
            // A new path is appended and indexed at the current list size, so the first texture
            // gets 0, the next new one 1, and a repeated path keeps its first index.
            if (!textureIndex.containsKey(path)) { textureIndex.put(path, texturePaths.size()); texturePaths.add(path); }
        }
    }

    // ── Cache write ───────────────────────────────────────────────────────────

    public final void saveCache(File cacheFile, List<FileHandle> xmlFiles, List<SetGroup> allSets) {
        try {
            // The arguments match those loadCache passes to CacheStreams.readerFor.
            CacheStreams.CacheWriter out = CacheStreams.newWriter(1, xmlFiles);
            // Every indexed path is written, since frame records refer to textures by these
            // positions.
            out.writeInt(texturePaths.size());
            for (String path : texturePaths) out.writeUTF(path);
            out.writeInt(allSets.size());
            for (SetGroup setGroup : allSets) {
                out.writeInt(setGroup.setKey); out.writeInt(setGroup.sets.size());
                for (AnimationRecord rec : setGroup.sets) {
                    out.writeInt(rec.key); out.writeBoolean(rec.loop); out.writeBoolean(rec.pingPong);
                    out.writeInt(rec.lightSetId); out.writeBoolean(rec.hasTint);
                    if (rec.hasTint) { out.writeFloat(rec.tintRed); out.writeFloat(rec.tintGreen); out.writeFloat(rec.tintBlue); out.writeFloat(rec.tintAlpha); }
                    int fc = rec.textureIndices.length; out.writeInt(fc);
                    for (int i = 0; i < fc; i++) {
                        out.writeInt(rec.textureIndices[i]); out.writeInt(rec.srcXs[i]); out.writeInt(rec.srcYs[i]);
                        out.writeInt(rec.srcWidths[i]); out.writeInt(rec.srcHeights[i]);
                        out.writeInt(rec.offsetXs[i]); out.writeInt(rec.offsetYs[i]);
                        out.writeFloat(rec.frameTimes[i]); out.writeBoolean(rec.flips[i]);
                        String transform = rec.transforms[i];
                        // A null transform is written as the same default "0,0,0,0,0" that
                        // parseSets uses.
                        out.writeUTF(transform != null ? transform : "0,0,0,0,0");
                    }
                }
            }
            // The bytes reach the file only after everything is serialized; any exception is
            // logged and nothing is written.
            CacheFiles.write(cacheFile, "mobs", out.toBytes());
        } catch (Exception e) {
            Gdx.app.error("MobLoader", "Falha ao gravar cache de mobs (não crítico)", e);
        }
    }

}
