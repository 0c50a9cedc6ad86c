package app.ui;

import app.ui.cb;
import app.ui.gb;
import app.ui.hp;
import app.ui.io;
import app.ui.m1;
import app.ui.ro;
import app.ui.u1;
import app.ui.w5;
import app.ui.zq;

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
         * The source rectangle and texture index are kept next to the region so the frame can be
         * written to the cache.
         */
        public final ro region;
        public final int offsetX, offsetY;
        public final int textureIndex, srcX, srcY, srcWidth, srcHeight;

        public Frame(ro region, int offsetX, int offsetY, int textureIndex,
              int srcX, int srcY, int srcWidth, int srcHeight) {
            this.region = region; this.offsetX = offsetX; this.offsetY = offsetY;
            this.textureIndex = textureIndex; this.srcX = srcX; this.srcY = srcY;
            this.srcWidth = srcWidth; this.srcHeight = srcHeight;
        }
    }

    /**
     * Flat form of an animation for the cache. Each per-frame array has one entry per frame, in
     * frame order.
     */
    public static class AnimationRecord {
        public int key; public boolean reversed, pingPong; public int layer; public boolean hasTint;
        public float tintRed, tintGreen, tintBlue, tintAlpha;
        public int[] textureIndices, srcXs, srcYs, srcWidths, srcHeights, offsetXs, offsetYs;
        public float[] frameTimes; public boolean[] flips; public String[] transforms;
    }

    /**
     * setKey holds the combined (pid << 8) | key id, not the raw XML key.
     */
    public static class SetGroup { public int setKey; public List<AnimationRecord> sets; }

    // ── Campos ────────────────────────────────────────────────────────────────

    public static final java.util.regex.Pattern digitPattern = java.util.regex.Pattern.compile("\\d+");

    public final u1 assets;
    public final String basePath;
    public final int canvasWidth;
    public final Map<Integer, MobSet> setsById = new HashMap<>();
    public final Set<String>          loadedPaths = new HashSet<>();
    public final List<String>         texturePaths = new ArrayList<>();
    public final Map<String, Integer> textureIndex = new HashMap<>();

    public MobLoader(u1 assets, String basePath, int canvasWidth) {
        this.assets = assets; this.basePath = basePath; this.canvasWidth = canvasWidth;
    }

    /**
     * For example, with texture.F() 256, x 0, width 32 and inset 0.1, u runs from 0.1/256 ≈
     * 0.00039 to 31.9/256 ≈ 0.1246.
     */
    public static ro uvRegion(io texture, int x, int y, int width, int height, float inset) {
        ro region = new ro(texture, x, y, width, height);
        float invWidth = 1.0f / texture.F();
        float invHeight = 1.0f / texture.C();
        // Encolhe as coordenadas UV em "inset" texels de cada lado
        region.k((x + inset) * invWidth, (y + inset) * invHeight,
            (x + width - inset) * invWidth, (y + height - inset) * invHeight);
        return region;
    }

    public static String pathOf(w5 file) { return file.e().getAbsolutePath(); }

    /**
     * Finds the entity XMLs, then loads from the cache or parses the XML and writes a new cache.
     */
    public void rebuild() {
        w5 entDir = cb.e.f(basePath);

        // Descobre XMLs de entidades pela estrutura de diretórios
        List<w5> xmlFiles = new ArrayList<>();
        // Only directories whose name starts with "pack" are read, and inside them only xml files
        // whose name digitPattern matches in full (for example "12" but not "12a").
        for (w5 packDir : entDir.i())
            if (packDir.f() && packDir.n().startsWith("pack"))
                for (w5 f : packDir.j("xml"))
                    if (digitPattern.matcher(f.o()).matches())
                        xmlFiles.add(f);
        // Sorting by absolute path keeps the file order the same on every run. Texture indices are
        // assigned in this order, and the same list goes to the cache reader and writer.
        xmlFiles.sort(java.util.Comparator.comparing(MobLoader::pathOf));

        File cacheFile = new File(entDir.e(), "assets_data.dat");
        // When the cache loads, the method returns here and no XML is parsed.
        if (loadCache(cacheFile, xmlFiles)) return;

        // Parse XMLs
        zq p = new zq();
        List<zq.a> roots = new ArrayList<>();
        List<Integer>    pids  = new ArrayList<>();

        for (w5 f : xmlFiles) {
            try {
                String xml = f.w("UTF-8");
                // Drops a leading UTF-8 byte order mark so the parser sees the root element first.
                if (!xml.isEmpty() && xml.charAt(0) == '\uFEFF') xml = xml.substring(1);
                zq.a root = p.p(xml);
                // Files without an "ent" element are skipped before any of their textures are
                // queued.
                if (root.f("ent") == null) continue;
                int pid = root.l("pid");
                // This throws when a texture file is missing, and the catch below then drops the
                // whole file. Paths queued before the throw stay in loadedPaths and textureIndex.
                collectTextures(root, pid);
                roots.add(root); pids.add(pid);
            } catch (Exception e) {
                cb.a.e("MobLoader", "Falha ao parsear XML: " + e.getMessage());
            }
        }

        // Runs after every file's textures are queued and before parseFrames fetches them with
        // assets.n.
        assets.l();

        List<SetGroup> allSets = new ArrayList<>();
        for (int i = 0; i < roots.size(); i++) {
            int pid = pids.get(i);
            try {
                Map<Integer, Frame> frames = parseFrames(roots.get(i), pid);
                parseSets(roots.get(i).f("ent"), frames, pid, allSets);
            } catch (Exception e) {
                cb.a.e("MobLoader", "Falha ao construir mobs pack=" + pid + ": " + e.getMessage());
            }
        }

        saveCache(cacheFile, xmlFiles, allSets);
    }

    public MobSet getSet(int setId) { return setsById.get(setId); }

    public void releaseTextures(u1 assets) {
        // Uses the assets passed in, not the field. textureIndex and texturePaths are not cleared
        // here.
        for (String path : loadedPaths)
            if (assets.D(path, io.class)) assets.M(path);
        loadedPaths.clear();
        setsById.clear();
    }

    // ── Cache binário ─────────────────────────────────────────────────────────

    public final boolean loadCache(File cacheFile, List<w5> xmlFiles) {
        // A null reader means there is no usable cache for version 1 and this file list, so the
        // caller falls back to parsing the XML.
        DataInputStream in = CacheStreams.readerFor(CacheFiles.resolve(cacheFile, "mobs"), 1, xmlFiles);
        if (in == null) return false;
        try {
            int pathCount = in.readInt();
            String[] paths = new String[pathCount];
            for (int i = 0; i < pathCount; i++) paths[i] = in.readUTF();

            // add returns false for a path already present, so each path is queued only once.
            for (String p : paths) if (loadedPaths.add(p)) assets.E(p, io.class);
            assets.l();

            io[] textures = new io[pathCount];
            for (int i = 0; i < pathCount; i++) textures[i] = assets.n(paths[i], io.class);

            int setCount = in.readInt();
            // Sets are built in a local map and merged only at the end. A corrupt cache therefore
            // leaves setsById unchanged.
            Map<Integer, MobSet> local = new HashMap<>(setCount * 2);
            for (int s = 0; s < setCount; s++) {
                int setId = in.readInt();
                int animationCount = in.readInt();
                Map<Integer, MobSet.MobAnimation> animations = new HashMap<>();
                for (int k = 0; k < animationCount; k++) {
                    int key = in.readInt();
                    boolean reversed = in.readBoolean();
                    boolean pingPong = in.readBoolean();
                    int layer = in.readInt();
                    Color tint = in.readBoolean()
                        ? new Color(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat())
                        : null;
                    int frameCount = in.readInt();
                    ro[] regions = new ro[frameCount];
                    hp[] offsets = new hp[frameCount];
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
                        // Uses the same 0.1 inset as parseFrames so cached regions match parsed
                        // ones. The source rectangle is saved unflipped, so the flip is applied
                        // again here.
                        ro region = uvRegion(textures[texture], srcX, srcY, srcWidth, srcHeight, 0.1f);
                        if (flip) region.a(true, false);
                        regions[i] = region;
                        offsets[i] = new hp(offsetX, offsetY);
                        frameTimes[i] = frameTime;
                        transforms[i] = transform;
                    }
                    animations.put(key, new MobSet.MobAnimation(regions, frameTimes, offsets, transforms,
                        reversed, pingPong, layer, tint));
                }
                local.put(setId, new MobSet(setId, animations));
            }
            setsById.putAll(local);
            in.close();
            return true;
        } catch (Exception e) {
            cb.a.c("MobLoader", "Seção de mobs corrompida, refazendo parse do XML", e);
            try { in.close(); } catch (Exception ex) {}
            return false;
        }
    }

    // ── Parsing XML ───────────────────────────────────────────────────────────

    public final Map<Integer, Frame> parseFrames(zq.a root, int pid) {
        Map<Integer, Frame> frames = new HashMap<>();
        zq.a res = root.f("res");
        if (res == null) return frames;

        for (zq.a tx : res.h("tx")) {
            String fileAttr = tx.c("f");
            w5 file = PackResolver.findTexture(basePath, fileAttr, pid);
            if (file == null) continue;
            String path = file.e().getAbsolutePath();
            io texture = assets.n(path, io.class);
            // -1 marks a texture path that collectTextures did not index.
            Integer ti = textureIndex.get(path);

            for (zq.a entry : tx.h("e")) {
                int id = entry.l("i");
                String[] p = entry.c("p").split(",");
                int srcX = Integer.parseInt(p[0]), srcY = Integer.parseInt(p[1]);
                int w = Integer.parseInt(p[2]),    h = Integer.parseInt(p[3]);
                ro region = uvRegion(texture, srcX, srcY, w, h, 0.1f);
                String[] o = entry.d("o", "0,0").split(",");
                frames.put(id, new Frame(region, Integer.parseInt(o[0]), Integer.parseInt(o[1]),
                    ti != null ? ti : -1, srcX, srcY, w, h));
            }
        }
        return frames;
    }

    public final void parseSets(zq.a ent, Map<Integer, Frame> frames, int pid, List<SetGroup> collect) {
        for (zq.a set : ent.h("c")) {
            int setKey = set.l("k");
            Map<Integer, MobSet.MobAnimation> moduleMap = new HashMap<>();
            // Serializable records are only built when a collect list is given.
            List<AnimationRecord> records = collect != null ? new ArrayList<>() : null;

            for (zq.a module : set.h("m")) {
                int moduleKey = module.l("k");
                // With no "l" attribute the default "1,0" applies, so reversed is true and
                // pingPong is false.
                String[] loopAttr = module.d("l", "1,0").split(",");
                boolean reversed = "1".equals(loopAttr[0]);
                boolean pingPong = loopAttr.length > 1 && "1".equals(loopAttr[1]);

                // The tint comes from the set, not the module, so every module of a set gets the
                // same layer and colour. Field 0 is the layer, and fields 1–4 are divided by 255,
                // so 255 gives 1.0 and 128 gives about 0.502.
                zq.a lgElement = set.f("lg");
                int tintLayer = 0;
                Color tint = null;
                if (lgElement != null) {
                    String[] rgb = lgElement.c("v").split(",");
                    tintLayer = Integer.parseInt(rgb[0]);
                    tint = new Color(
                        Integer.parseInt(rgb[1]) / 255f, Integer.parseInt(rgb[2]) / 255f,
                        Integer.parseInt(rgb[3]) / 255f, Integer.parseInt(rgb[4]) / 255f);
                }

                m1<ro>     regionList  = new m1<>();
                m1<hp>     offsetList  = new m1<>();
                m1<Float>  frameTimes  = new m1<>();
                m1<String> transforms  = new m1<>();

                m1<Boolean> flipList   = new m1<>();
                m1<Frame>   frameList  = new m1<>();

                for (zq.a frameRef : module.h("d")) {
                    Frame frame = frames.get(frameRef.l("i"));
                    if (frame == null) continue;

                    ro region = new ro(frame.region);
                    int draw_x = frame.offsetX;

                    String tr = frameRef.d("t", "0,0,0,0,0");
                    String[] parts = tr.split(",");
                    // Flip is the second field of "t". The default "0,0,0,0,0" means no flip.
                    boolean flip = parts.length > 1 && "1".equals(parts[1]);
                    if (flip) {
                        region.a(true, false);
                        // Mirrors the x offset inside the canvas. With canvasWidth 200, region.c()
                        // 40 and offsetX 30, draw_x becomes 130.
                        draw_x = canvasWidth - region.c() - draw_x;
                    }

                    regionList.a(region);
                    offsetList.a(new hp(draw_x, frame.offsetY));
                    // Every frame gets the same fixed time of 0.1.
                    frameTimes.a(0.1f);
                    transforms.a(tr);
                    frameList.a(frame);
                    flipList.a(flip);
                }

                ro[] r = regionList.y(ro.class);
                float[] ft = new float[frameTimes.b];
                for (int i = 0; i < frameTimes.b; i++) ft[i] = frameTimes.i(i);
                hp[] off = new hp[offsetList.b];
                for (int i = 0; i < offsetList.b; i++) off[i] = offsetList.i(i);
                String[] trans = transforms.y(String.class);

                moduleMap.put(moduleKey, new MobSet.MobAnimation(r, ft, off, trans, reversed, pingPong, tintLayer, tint));

                if (records != null) {
                    AnimationRecord rec = new AnimationRecord();
                    rec.key = moduleKey; rec.reversed = reversed; rec.pingPong = pingPong;
                    rec.layer = tintLayer; rec.hasTint = tint != null;
                    if (tint != null) { rec.tintRed = tint.r; rec.tintGreen = tint.g; rec.tintBlue = tint.b; rec.tintAlpha = tint.a; }
                    int fc = frameList.b;
                    rec.textureIndices = new int[fc]; rec.srcXs = new int[fc]; rec.srcYs = new int[fc];
                    rec.srcWidths = new int[fc]; rec.srcHeights = new int[fc];
                    rec.offsetXs = new int[fc]; rec.offsetYs = new int[fc];
                    rec.frameTimes = ft; rec.flips = new boolean[fc]; rec.transforms = trans;
                    for (int i = 0; i < fc; i++) {
                        Frame f = frameList.i(i);
                        rec.textureIndices[i] = f.textureIndex; rec.srcXs[i] = f.srcX; rec.srcYs[i] = f.srcY;
                        rec.srcWidths[i] = f.srcWidth; rec.srcHeights[i] = f.srcHeight;
                        // Offsets are saved after mirroring, so loading the cache uses them as
                        // stored.
                        rec.offsetXs[i] = (int)off[i].a; rec.offsetYs[i] = (int)off[i].b;
                        rec.flips[i] = flipList.i(i);
                    }
                    records.add(rec);
                }
            }

            // setKey must fit in 0–255, or its bits overlap the pid bits. For example, pid 3 and
            // setKey 5 give 3·256 + 5 = 773.
            int id = (pid << 8) | setKey;
            setsById.put(id, new MobSet(id, moduleMap));
            if (collect != null) {
                SetGroup g = new SetGroup(); g.setKey = id; g.sets = records;
                collect.add(g);
            }
        }
    }

    public final void collectTextures(zq.a root, int pid) {
        zq.a res = root.f("res");
        if (res == null) return;
        for (zq.a tx : res.h("tx")) {
            String filename = tx.c("f");
            w5 file = PackResolver.findTexture(basePath, filename, pid);
            if (file == null)
                throw new gb("Texture não encontrada: file=\"" + filename + "\" pack=" + pid + " base=" + basePath);
            String path = file.e().getAbsolutePath();
            if (loadedPaths.add(path)) assets.E(path, io.class);
            if (!textureIndex.containsKey(path)) { textureIndex.put(path, texturePaths.size()); texturePaths.add(path); }
        }
    }

    // ── Cache write ───────────────────────────────────────────────────────────

    public final void saveCache(File cacheFile, List<w5> xmlFiles, List<SetGroup> allSets) {
        try {
            CacheStreams.CacheWriter out = CacheStreams.newWriter(1, xmlFiles);
            out.writeInt(texturePaths.size());
            for (String path : texturePaths) out.writeUTF(path);
            out.writeInt(allSets.size());
            for (SetGroup setGroup : allSets) {
                out.writeInt(setGroup.setKey); out.writeInt(setGroup.sets.size());
                for (AnimationRecord rec : setGroup.sets) {
                    out.writeInt(rec.key); out.writeBoolean(rec.reversed); out.writeBoolean(rec.pingPong);
                    out.writeInt(rec.layer); out.writeBoolean(rec.hasTint);
                    if (rec.hasTint) { out.writeFloat(rec.tintRed); out.writeFloat(rec.tintGreen); out.writeFloat(rec.tintBlue); out.writeFloat(rec.tintAlpha); }
                    int fc = rec.textureIndices.length; out.writeInt(fc);
                    for (int i = 0; i < fc; i++) {
                        out.writeInt(rec.textureIndices[i]); out.writeInt(rec.srcXs[i]); out.writeInt(rec.srcYs[i]);
                        out.writeInt(rec.srcWidths[i]); out.writeInt(rec.srcHeights[i]);
                        out.writeInt(rec.offsetXs[i]); out.writeInt(rec.offsetYs[i]);
                        out.writeFloat(rec.frameTimes[i]); out.writeBoolean(rec.flips[i]);
                        String transform = rec.transforms[i];
                        // writeUTF cannot take null, so a missing transform is written as the
                        // parser's default string.
                        out.writeUTF(transform != null ? transform : "0,0,0,0,0");
                    }
                }
            }
            CacheFiles.write(cacheFile, "mobs", out.toBytes());
        } catch (Exception e) {
            cb.a.c("MobLoader", "Falha ao gravar cache de mobs (não crítico)", e);
        }
    }

}
