/*
 * Loads animated sprite effects from numbered pack directories under a base folder, either from a
 * binary cache or by parsing numbered XML files. loadEffects lists pack directories and
 * digit-named XML files in ascending order, then tries readCache; if that fails it parses every
 * XML, and parseTextures resolves each texture and queues it in the AssetManager. Only after
 * finishLoading can buildRegions cut regions from the loaded textures and buildEffects turn them
 * into LightSet entries, where an effect from a lower pack never replaces one from a higher pack.
 * writeCache then stores the texture path list and the collected EffectData in the layout
 * readCache reads back.
 */
package app.ui;

import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.utils.XmlReader.Element;
import com.badlogic.gdx.assets.loaders.TextureLoader.TextureParameter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EffectLoader {

    public final AssetManager assets;
    public final String baseDir;
    /**
     * Effect id to the LightSet currently stored; filled by buildEffects or by readCache.
     */
    public final java.util.Map<Integer, LightSet> effectsById = new HashMap<>();

    /**
     * Returns null for an id that neither a pack nor the cache supplied.
     */
    public LightSet getEffect(int effectId) {
        return effectsById.get(effectId);
    }
    /**
     * Pack number that supplied each stored effect; buildEffects checks it so that a lower pack
     * never replaces an effect from a higher one. Only buildEffects fills it, and only
     * unloadEffects clears it.
     */
    public final java.util.Map<Integer, Integer> effectPackById = new HashMap<>();
    /**
     * Absolute texture paths already queued in the AssetManager; add() returning false prevents a
     * second load of the same path, and unloadEffects unloads exactly these.
     */
    public final Set<String> loadedPaths = new HashSet<>();

    /**
     * Distinct texture paths in first-seen order; a path's position here is the texIndex kept in
     * EffectData, and writeCache writes the paths in this order.
     */
    public final List<String> texturePaths   = new ArrayList<>();
    /**
     * Path to its position in texturePaths, so a path gets one index however many tx elements use
     * it.
     */
    public final Map<String, Integer> texturePathIndex = new HashMap<>();

    public EffectLoader(AssetManager assets, String baseDir) {
        this.assets = assets;
        // Backslashes become slashes because resolveTexture joins paths with '/'.
        this.baseDir = baseDir.replace('\\', '/');
    }
    
    /**
     * Used with matches(), so the whole name must be digits: "12" passes, "12a" does not.
     */
    public static final Pattern DIGITS_PATTERN =
            Pattern.compile("\\d+");
    /**
     * Accepts "pack3/fx.png", "./pack3/fx.png" or "../pack3/fx.png"; group 1 is the pack number
     * and group 2 the path inside that pack.
     */
    public static final Pattern PACK_PATH_PATTERN =
            Pattern.compile("^(?:\\.?\\./)?pack(\\d+)/(.+)$");

    // Creates a region whose UVs are pulled inwards by the given inset to avoid sampling neighbouring texels.
    public static TextureRegion createRegion(Texture texture, int x, int y, int width, int height, float inset) {
        TextureRegion region = new TextureRegion(texture, x, y, width, height);
        float invWidth = 1.0F / texture.getWidth();
        float invHeight = 1.0F / texture.getHeight();
        // The float UVs replace the integer ones: on a 64-wide texture with x = 0, width = 16 and
        // inset 0.1, u runs from 0.1/64 to 15.9/64.
        region.setRegion((x + inset) * invWidth, (y + inset) * invHeight,
                (x + width - inset) * invWidth, (y + height - inset) * invHeight);
        return region;
    }

    /**
     * Removes every "pack" from the directory name and parses what is left: "pack12" gives 12,
     * while "packA" gives 0 and so sorts first.
     */
    public static int packNumber(FileHandle dir) {
        try {
            return Integer.parseInt(dir.name().replace("pack", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Digit-only names compare by value, so "9" comes before "10"; any other name gets
     * Integer.MAX_VALUE and sorts after all numeric ones.
     */
    public static int comparePackFiles(FileHandle a, FileHandle b) {
        String na = a.nameWithoutExtension(), nb = b.nameWithoutExtension();
        int ia = DIGITS_PATTERN.matcher(na).matches()
                ? Integer.parseInt(na) : Integer.MAX_VALUE;
        int ib = DIGITS_PATTERN.matcher(nb).matches()
                ? Integer.parseInt(nb) : Integer.MAX_VALUE;
        return Integer.compare(ia, ib);
    }

    // Scale factor encoded in the file name suffix (".4.png", ".2.png", ".1.png").
    public static int scaleOf(String fileName) {
        if (fileName.endsWith(".4.png")) {
            return 4;
        }
        if (fileName.endsWith(".2.png")) {
            return 2;
        }
        if (fileName.endsWith(".1.png")) {
            return 1;
        }
        // Names without one of these suffixes, a plain ".png" included, count as scale 1.
        return 1;
    }

    /**
     * Actual over requested, with zero or negative read as 1: a tx naming "fx.4.png" that resolves
     * to "fx.2.png" gives 2/4 = 0.5, halving the XML coordinates; naming "fx.png" and finding
     * "fx.4.png" gives 4.
     */
    public static float scaleRatio(int requestedScale, int actualScale) {
        return (float) (actualScale <= 0 ? 1 : actualScale) / (requestedScale <= 0 ? 1 : requestedScale);
    }
    
    public void loadEffects() {
        FileHandle baseDirHandle = Gdx.files.absolute(baseDir);

        List<FileHandle> packDirs = new ArrayList<>();
        for (FileHandle entry : baseDirHandle.list()) {
            // Only directories whose names start with "pack" are scanned; plain files there are
            // ignored.
            if (entry.isDirectory() && entry.name().startsWith("pack")) {
                packDirs.add(entry);
            }
        }
        // Ascending pack order matters: buildEffects lets an equal or higher pack replace an
        // effect, so later packs win.
        packDirs.sort(Comparator.comparingInt(EffectLoader::packNumber));

        List<FileHandle> allXmls = new ArrayList<>();
        for (FileHandle dir : packDirs) {
            FileHandle[] files = dir.list("xml");
            Arrays.sort(files, EffectLoader::comparePackFiles);
            for (FileHandle f : files) {
                // Files whose names are not all digits are skipped.
                if (!DIGITS_PATTERN.matcher(f.nameWithoutExtension()).matches()) {
                    continue;
                }
                allXmls.add(f);
            }
        }

        File cacheFile = new File(baseDirHandle.file(), "assets_data.dat");
        // On success the effects are already in effectsById and no XML is parsed or cached again.
        if (readCache(cacheFile, allXmls)) {
            return;
        }

        XmlReader xmlReader = new XmlReader();

        List<PackSource> packSources = new ArrayList<>();
        for (FileHandle xmlFile : allXmls) {
            int packIndex = packNumber(xmlFile.parent());

            try {
                String content = xmlFile.readString("UTF-8");
                // Drops a leading byte-order mark so that the parser sees the root tag first.
                if (!content.isEmpty() && content.charAt(0) == '\uFEFF') {
                    content = content.substring(1);
                }

                XmlReader.Element xml = xmlReader.parse(content);
                // Files without an fx child are dropped before any of their textures are queued.
                if (xml.getChildByName("fx") == null) {
                    continue;
                }

                // pid defaults to the directory's pack number; parseTextures uses it as a second
                // pack to search.
                int pid = xml.getIntAttribute("pid", packIndex);

                List<TextureRef> texRefs = parseTextures(xml, packIndex, pid);

                packSources.add(new PackSource(xml, texRefs, packIndex, pid));

            } catch (Exception e) {
                // A parse error or missing texture skips only this file; the others still load.
                Gdx.app.error("EffectLoader", "Erro ao parsear " + xmlFile.path(), e);
            }
        }

        // Blocks until every texture queued by parseTextures is loaded, since buildRegions fetches
        // them with assets.get.
        assets.finishLoading();

        // Insertion order keeps cache records in build order; replacing an id keeps its first
        // position.
        java.util.Map<Integer, EffectData> effectDataMap = new LinkedHashMap<>();

        for (PackSource packSource : packSources) {
            try {
                // Region ids are local to one XML, so each pack source gets its own region map.
                java.util.Map<Integer, EffectRegion> effectRegions = buildRegions(packSource.xml, packSource.textures);

                buildEffects(packSource.xml.getChildByName("fx"), effectRegions, packSource.packIndex, effectDataMap);

            } catch (Exception e) {
                Gdx.app.error("EffectLoader", "Erro ao construir effects pack=" + packSource.packIndex, e);
            }
        }

        // Reached only on the parse path, so the cache is rewritten after every full parse.
        writeCache(cacheFile, allXmls, effectDataMap);
    }
    
    
    /**
     * Cuts one region per e element of each tx in res, keyed by its i attribute, and a later e
     * with the same i replaces an earlier one. The nth tx uses the nth TextureRef, which holds
     * because parseTextures walks the same tx children in the same order.
     */
    public final java.util.Map<Integer, EffectRegion> buildRegions(Element xml,
                                                                List<TextureRef> textures) {
        java.util.Map<Integer, EffectRegion> regions = new HashMap<>();
        Element resEl = xml.getChildByName("res");
        if (resEl == null) return regions;

        int texCount = 0;
        for (Element texEl : resEl.getChildrenByName("tx")) {
            TextureRef ref = textures.get(texCount++);
            Texture tex = assets.get(ref.path, Texture.class);
            // Set on every tx, so a texture shared by several tx elements is given the same
            // settings again.
            tex.setFilter(TextureFilter.Nearest, TextureFilter.Nearest);
            tex.setWrap(TextureWrap.ClampToEdge, TextureWrap.ClampToEdge);

            float s = ref.scale;

            for (Element eEl : texEl.getChildrenByName("e")) {
                int i = eEl.getIntAttribute("i");

                String[] p = eEl.getAttribute("p").split(",");
                int px = Integer.parseInt(p[0]);
                int py = Integer.parseInt(p[1]);
                int pw = Integer.parseInt(p[2]);
                int ph = Integer.parseInt(p[3]);

                // With p = "10,20,16,16" and s = 0.5 this yields 5, 10, 8, 8; Math.round rounds
                // halves up, so px = 3 gives 2.
                int srcX = Math.round(px * s);
                int srcY = Math.round(py * s);
                int srcW = Math.round(pw * s);
                int srcH = Math.round(ph * s);

                TextureRegion region = createRegion(tex, srcX, srcY, srcW, srcH, 0.1F);

                // The offset attribute is optional and is scaled by the same ratio as the
                // rectangle.
                String[] o = eEl.getAttribute("o", "0,0").split(",");
                int ox = Integer.parseInt(o[0]);
                int oy = Integer.parseInt(o[1]);

                int scaledOx = Math.round(ox * s);
                int scaledOy = Math.round(oy * s);

                // Besides the region, the scaled rectangle and texture index are kept so the cache
                // can rebuild the region without the XML.
                regions.put(i, new EffectRegion(region, scaledOx, scaledOy,
                        ref.index, srcX, srcY, srcW, srcH));
            }
        }

        return regions;
    }
    
    /**
     * Turns each v element of fx into one effect keyed by its k attribute, with frames listed by d
     * children pointing at region ids. Each stored effect also gets an EffectData record in
     * batchInto for the cache.
     */
    public final void buildEffects(Element fx,
                              java.util.Map<Integer, EffectRegion> regions,
                              int currentPack,
                              java.util.Map<Integer, EffectData> batchInto) {
        for (Element v : fx.getChildrenByName("v")) {
            int effectId = v.getIntAttribute("k");

            Array<TextureRegion> frames = new Array<>();
            Array<Point> offsets = new Array<>();
            Array<Float> durations = new Array<>();
            Array<EffectRegion> regionRefs = new Array<>();

            for (Element d : v.getChildrenByName("d")) {
                int i = d.getIntAttribute("i");
                EffectRegion entry = regions.get(i);
                // A d pointing at an unknown region is dropped along with its timing, so frames,
                // offsets and durations stay the same length.
                if (entry == null) {
                    continue;
                }

                frames.add(entry.region);
                offsets.add(new Point(entry.offsetX, entry.offsetY));
                regionRefs.add(entry);

                // Milliseconds, defaulting to 150; "120,80" gives 120 and "90-200" gives 90, then
                // 120 becomes 0.12 seconds. A non-numeric value throws and ends this whole call,
                // keeping effects already stored.
                String dur = d.getAttribute("w", "150");
                int dur_ms;
                if (dur.contains(",")) {
                    dur_ms = Integer.parseInt(dur.split(",")[0]);
                } else if (dur.contains("-")) {
                    dur_ms = Integer.parseInt(dur.split("-")[0]);
                } else {
                    dur_ms = Integer.parseInt(dur);
                }
                durations.add(dur_ms / 1000f);
            }

            // An effect with no resolvable frames is skipped before the pack check, so it never
            // replaces an existing one.
            if (frames.size == 0) {
                continue;
            }

            TextureRegion[] regsArr = frames.toArray(TextureRegion.class);
            float[] dursArr = new float[durations.size];
            for (int i = 0; i < durations.size; i++) {
                dursArr[i] = durations.get(i);
            }
            int[] xArr = new int[offsets.size];
            int[] yArr = new int[offsets.size];
            for (int i = 0; i < offsets.size; i++) {
                xArr[i] = (int) offsets.get(i).x;
                yArr[i] = (int) offsets.get(i).y;
            }

            // An effect already defined by a higher pack is kept.
            Integer existingPack = effectPackById.get(effectId);
            // An equal pack replaces, so within one pack a later XML file wins; since only
            // unloadEffects clears effectPackById, this also holds across repeated loadEffects
            // calls.
            if (existingPack != null && currentPack < existingPack) {
                continue;
            }
            if (existingPack != null) {
                Gdx.app.log("EffectLoader", "Substituindo effect si=" + effectId + " do pack " + existingPack + " pelo pack " + currentPack);
            }
            effectsById.put(effectId, new LightSet(effectId, regsArr, dursArr, xArr, yArr));
            effectPackById.put(effectId, currentPack);

            // Mirrors the stored LightSet as plain numbers for writeCache.
            EffectData ed = new EffectData();
            ed.effectId  = effectId;
            ed.texIndex  = new int[regionRefs.size];
            ed.srcX      = new int[regionRefs.size];
            ed.srcY      = new int[regionRefs.size];
            ed.srcW      = new int[regionRefs.size];
            ed.srcH      = new int[regionRefs.size];
            // The offset arrays are shared with the LightSet just stored, not copied.
            ed.offsetsX  = xArr;
            ed.offsetsY  = yArr;
            for (int i = 0; i < regionRefs.size; i++) {
                EffectRegion er = regionRefs.get(i);
                ed.texIndex[i] = er.texIndex;
                ed.srcX[i]     = er.srcX;
                ed.srcY[i]     = er.srcY;
                ed.srcW[i]     = er.srcW;
                ed.srcH[i]     = er.srcH;
            }
            // Like the offsets, this is the same array the LightSet holds.
            ed.frameDurations = dursArr;
            // Overwrites any record an earlier pack gave this id.
            batchInto.put(effectId, ed);
        }
    }
    
    /**
     * Unloads each path this loader queued, if still loaded in the given manager, then drops all
     * effects and pack ownership; texturePaths and texturePathIndex are kept, so indices handed
     * out earlier stay the same.
     */
    public void unloadEffects(AssetManager am) {
        for (String path : loadedPaths) {
            if (am.isLoaded(path, Texture.class)) {
                am.unload(path);
            }
        }
        loadedPaths.clear();
        effectsById.clear();
        effectPackById.clear();
    }
    
    // Restores effects from the binary cache; returns false if the cache could not be used.
    public final boolean readCache(File cacheFile, List<FileHandle> xmlFiles) {
        DataInputStream in = CacheStreams.readerFor(CacheFiles.read(cacheFile, "effects"),
                1, xmlFiles);
        // A null reader means no usable effects section, and the caller falls back to parsing the
        // XML.
        if (in == null) return false;

        try {
            // Layout, matching writeCache: texture count and paths, then effect count; per effect
            // its id, frame count, seven ints per frame (texture index, x, y, width, height,
            // offset x, offset y), duration count and durations.
            int texCount = in.readInt();
            String[] paths = new String[texCount];
            for (int i = 0; i < texCount; i++) {
                paths[i] = in.readUTF();
            }

            for (int i = 0; i < texCount; i++) {
                String path = paths[i];
                // Each path is queued once, shared with the paths parseTextures queues.
                if (loadedPaths.add(path)) {
                    TextureParameter p = new TextureParameter();
                    p.magFilter = TextureFilter.Nearest;
                    p.minFilter = TextureFilter.Nearest;
                    p.genMipMaps = false;
                    assets.load(path, Texture.class, p);
                }
            }
            // Textures must be loaded before assets.get below.
            assets.finishLoading();

            Texture[] textures = new Texture[texCount];
            for (int i = 0; i < texCount; i++) {
                Texture tex = assets.get(paths[i], Texture.class);
                tex.setFilter(TextureFilter.Nearest, TextureFilter.Nearest);
                tex.setWrap(TextureWrap.ClampToEdge, TextureWrap.ClampToEdge);
                textures[i] = tex;
            }

            int effectCount = in.readInt();
            // Effects gather here and reach effectsById only after the whole section reads, so a
            // read error leaves effectsById untouched, though the textures stay loaded.
            java.util.Map<Integer, LightSet> tmp = new HashMap<>(effectCount * 2);

            for (int e = 0; e < effectCount; e++) {
                int effectId = in.readInt();
                int frameCount = in.readInt();

                TextureRegion[] regs = new TextureRegion[frameCount];
                int[] offXa = new int[frameCount];
                int[] offYa = new int[frameCount];

                for (int i = 0; i < frameCount; i++) {
                    int texIdx = in.readInt();
                    int srcX = in.readInt();
                    int srcY = in.readInt();
                    int srcW = in.readInt();
                    int srcH = in.readInt();
                    int ofX  = in.readInt();
                    int ofY  = in.readInt();
                    offXa[i] = ofX;
                    offYa[i] = ofY;

                    // Cached rectangles are already scaled, so no ratio is applied; an index
                    // outside the path list throws and the cache is rejected.
                    regs[i] = createRegion(textures[texIdx], srcX, srcY, srcW, srcH,
                            0.1F);
                }

                int durCount = in.readInt();
                float[] durs = new float[durCount];
                for (int i = 0; i < durCount; i++) durs[i] = in.readFloat();

                tmp.put(effectId, new LightSet(effectId, regs, durs, offXa, offYa));
            }
            // Unlike buildEffects, this fills neither effectPackById nor texturePaths.
            effectsById.putAll(tmp);
            Gdx.app.log("EffectLoader", "Effects lidos do cache: " + tmp.size());
            in.close();
            return true;
        } catch (Exception e) {
            // Returning false makes loadEffects parse every XML and rewrite the cache.
            Gdx.app.error("EffectLoader", "Seção de effects corrompida, refazendo parse do XML", e);
            try { in.close(); } catch (Exception ignored) {}
            return false;
        }
    }

    /**
     * Paths go out in texturePaths order so each EffectData.texIndex points to the right path when
     * read back; any exception is logged and loading carries on.
     */
    public final void writeCache(File cacheFile,
                            List<FileHandle> xmlFiles,
                            java.util.Map<Integer, EffectData> effectDataMap) {
        try {
            // Takes the same 1 and XML list that readCache passes to readerFor.
            CacheStreams.CacheWriter c = CacheStreams.newWriter(1, xmlFiles);
            c.writeInt(texturePaths.size());
            for (String p : texturePaths) c.writeUTF(p);

            c.writeInt(effectDataMap.size());
            // Values come out in the map's insertion order.
            for (EffectData ed : effectDataMap.values()) {
                c.writeInt(ed.effectId);
                int n = ed.texIndex.length;
                c.writeInt(n);
                for (int i = 0; i < n; i++) {
                    c.writeInt(ed.texIndex[i]);
                    c.writeInt(ed.srcX[i]);
                    c.writeInt(ed.srcY[i]);
                    c.writeInt(ed.srcW[i]);
                    c.writeInt(ed.srcH[i]);
                    c.writeInt(ed.offsetsX[i]);
                    c.writeInt(ed.offsetsY[i]);
                }
                c.writeInt(ed.frameDurations.length);
                for (float d : ed.frameDurations) c.writeFloat(d);
            }
            // Stored under the "effects" section name that readCache reads.
            CacheFiles.write(cacheFile, "effects", c.toBytes());
        } catch (Exception e) {
            Gdx.app.error("EffectLoader", "Falha ao gravar cache de effects (não crítico)", e);
        }
    }

    /**
     * Returns one TextureRef per tx element of res, in document order, queuing each new texture in
     * the AssetManager; an empty list when res is absent. A texture that cannot be found throws,
     * and loadEffects then skips the whole XML while textures queued for earlier tx elements stay
     * queued.
     */
    public final List<TextureRef> parseTextures(Element xml, int currentPack, int pid) {
        Element resEl = xml.getChildByName("res");
        List<TextureRef> list = new ArrayList<>();
        if (resEl == null) {
            return list;
        }

        for (Element tx : resEl.getChildrenByName("tx")) {
            // The f attribute is required; a tx without it throws.
            String filePath = tx.getAttribute("f").replace('\\', '/');

            // Taken from the path as written, before any pack prefix is removed.
            int virtualScale = scaleOf(filePath);

            int resolvedPack = currentPack;
            int intraPackIndex = -1;

            Matcher packMatcher = PACK_PATH_PATTERN.matcher(filePath);
            // An explicit prefix such as "../pack2/fx.4.png" selects pack 2 and path "fx.4.png",
            // and intraPackIndex becomes non-negative so the pid fallback is skipped.
            if (packMatcher.matches()) {
                resolvedPack = Integer.parseInt(packMatcher.group(1));
                filePath = packMatcher.group(2);
                intraPackIndex = resolvedPack;
            }
            FileHandle texFile = resolveTexture(resolvedPack, filePath);
            // Without a prefix the current pack is tried first, then pid if it differs.
            if (texFile == null && intraPackIndex < 0 && pid != resolvedPack) {
                texFile = resolveTexture(pid, filePath);
            }
            if (texFile == null) {
                throw new GdxRuntimeException("Texture não encontrada: pack=" + resolvedPack + " file=\"" + filePath + "\" base=" + baseDir);
            }

            // This absolute path is the key for loadedPaths, texturePathIndex and the
            // AssetManager.
            String abs = texFile.file().getAbsolutePath().replace('\\', '/');
            // Ratio of the scale found on disk to the one the XML named.
            float s = scaleRatio(virtualScale, scaleOf(texFile.name()));

            if (loadedPaths.add(abs)) {
                TextureParameter p = new TextureParameter();
                p.magFilter = TextureFilter.Nearest;
                p.minFilter = TextureFilter.Nearest;
                p.genMipMaps = false;
                assets.load(abs, Texture.class, p);
            }

            if (!texturePathIndex.containsKey(abs)) {
                texturePathIndex.put(abs, texturePaths.size());
                texturePaths.add(abs);
            }

            TextureRef ref = new TextureRef();
            ref.path = abs;
            ref.scale = s;
            // The same path always gets the same index, however many XML files use it.
            ref.index = texturePathIndex.get(abs);
            list.add(ref);
        }

        return list;
    }

    // Looks for the exact file first, then for its scaled variants (name.4.png, name.2.png, name.1.png).
    public final FileHandle resolveTexture(int pack, String file) {
        String base = baseDir + "/pack" + pack + "/";
        file = file.replace('\\', '/');
        FileHandle h = Gdx.files.absolute(base + file);
        if (h.exists()) return h;

        // "fire.4.png" drops ".4.png" to "fire" and "fire.png" drops ".png"; a name with no dot
        // after its first character stays whole. Any second-to-last dot is cut too, so "a.b.png"
        // becomes "a".
        int dot1 = file.lastIndexOf('.');
        int dot2 = file.lastIndexOf('.', dot1 - 1);
        String base_no_ext = dot1 > 0 && dot2 >= 0 ? file.substring(0, dot2)
                : dot1 > 0 ? file.substring(0, dot1) : file;

        // The largest scale is tried first, so fire.4.png wins over fire.2.png.
        for (int s : new int[]{4, 2, 1}) {
            h = Gdx.files.absolute(base + base_no_ext + "." + s + ".png");
            if (h.exists()) return h;
        }
        // Null lets parseTextures try another pack or report the missing file.
        return null;
    }

    /**
     * Path is the absolute path as loaded, scale the ratio applied to XML coordinates, and index
     * the path's position in texturePaths.
     */
    public static class TextureRef {
        public String path;
        public float scale;
        public int index;
    }

    /**
     * Keeps a parsed XML and its texture refs between the parse phase and the build phase, which
     * must wait for finishLoading; the build phase reads xml, textures and packIndex.
     */
    public static class PackSource {
        public final Element xml;
        public final List<TextureRef> textures;
        public final int packIndex;
        public final int pid;

        public PackSource(Element xml, List<TextureRef> textures, int packIndex, int pid) {
            this.xml = xml;
            this.textures = textures;
            this.packIndex = packIndex;
            this.pid = pid;
        }
    }
    
    /**
     * A region with its scaled offset, texture index and scaled source rectangle, which are the
     * numbers writeCache needs to rebuild it.
     */
    public static class EffectRegion {
        public final TextureRegion region;
        public final int offsetX, offsetY;
        public final int texIndex, srcX, srcY, srcW, srcH;

        public EffectRegion(TextureRegion region, int offsetX, int offsetY,
                     int texIndex, int srcX, int srcY, int srcW, int srcH) {
            this.region = region;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.texIndex = texIndex;
            this.srcX = srcX;
            this.srcY = srcY;
            this.srcW = srcW;
            this.srcH = srcH;
        }
    }
    
    /**
     * Parallel per-frame arrays, where index i of each describes frame i; frameDurations has the
     * same length because frames and durations are added together.
     */
    public static class EffectData {
        public int effectId;
        public int[] texIndex, srcX, srcY, srcW, srcH, offsetsX, offsetsY;
        public float[] frameDurations;
    }
    
}
