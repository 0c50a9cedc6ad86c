/*
 * Loads animated outfit definitions from numbered pack directories. It restores them from a binary
 * cache section, or parses numbered XML files and then rewrites that section. load() gathers and
 * orders the XML files and tries readCache(). If that fails, it parses each file once, queues
 * textures through parseTextures() and findTexture(), and waits for the AssetManager. It then
 * builds frames with buildPlacements() and buildOutfits(). Both paths fill the outfits map keyed
 * by outfit id. texturePaths and texturePathIndex give each texture a stable index that cached
 * frames refer to, and loadedPaths lets unload() release the textures queued here.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubOutfitLoader {

    // ===== Estruturas de dados =====

    public final Map<Integer, OutfitData> outfits = new HashMap<Integer, OutfitData>();
    /**
     * Holds the pack that supplied each outfit now in outfits. buildOutfits uses it to let an
     * equal or higher pack replace an earlier one. readCache never fills it.
     */
    public final Map<Integer, Integer> outfitPacks = new HashMap<Integer, Integer>();

    public final AssetManager assetManager;
    public final String basePath;

    /**
     * Every texture path this loader queued on the AssetManager. Adding to the set first stops a
     * path being queued twice, and unload() walks it to release textures.
     */
    public final Set<String> loadedPaths = new HashSet<String>();

    // Tabela de caminhos de textura (o índice é o usado no cache)
    public final List<String> texturePaths = new ArrayList<String>();
    /**
     * Reverse lookup from a path to its position in texturePaths. The two grow together in
     * parseTextures, and unload() clears neither.
     */
    public final Map<String, Integer> texturePathIndex = new HashMap<String, Integer>();

    // ===== Classes internas =====

    public static class TextureRef {
        /**
         * The path is absolute with forward slashes. scale multiplies the XML's coordinates, and
         * index is the position in texturePaths.
         */
        public String path;
        public float scale;
        public int index;
    }

    public static class SpritePlacement {
        public final TextureRegion sprite;
        public final int offsetX, offsetY;
        /**
         * textureIndex and the already scaled region rectangle are kept so the region can be
         * rebuilt from the cache without the XML.
         */
        public final int textureIndex;
        public final int regionX, regionY, regionW, regionH;

        public SpritePlacement(TextureRegion s, int ox, int oy, int texIdx, int rx, int ry, int rw, int rh) {
            this.sprite = s; this.offsetX = ox; this.offsetY = oy;
            this.textureIndex = texIdx; this.regionX = rx; this.regionY = ry;
            this.regionW = rw; this.regionH = rh;
        }
    }

    /**
     * Flat copy of one built outfit, in the form writeCache serializes. The per-frame arrays all
     * have the frame count as length.
     */
    public static class CachedOutfit {
        public int outfitId;
        public int[] textureIndices;
        public int[] regionXs, regionYs, regionWs, regionHs;
        public int[] frameOffsetX, frameOffsetY;
        public float[] frameDurations;
        public int lightSetId;
        public boolean hasColor;
        public float colorR, colorG, colorB, colorA;
    }

    /**
     * Output of the first parsing pass. It is held so sprites are built only after the
     * AssetManager has finished loading every queued texture.
     */
    public static class ParsedOutfitXml {
        public final XmlReader.Element xml;
        public final List<TextureRef> textures;
        public final int pack;
        public final int pid;

        public ParsedOutfitXml(XmlReader.Element xml, List<TextureRef> textures, int pack, int pid) {
            this.xml = xml;
            this.textures = textures;
            this.pack = pack;
            this.pid = pid;
        }
    }

    public SubOutfitLoader(AssetManager assetManager, String basePath) {
        this.assetManager = assetManager;
        // Backslashes become forward slashes so findTexture can join path parts with '/'.
        this.basePath = basePath.replace('\\', '/');
    }

    // ===== Utilidades puras (thread-safe) =====

    public static final Pattern DIGITS_PATTERN = Pattern.compile("\\d+");
    /**
     * Matches references that name their pack, with an optional leading './' or '../'. For
     * example, '../pack3/a/b.png' gives group 1 '3' and group 2 'a/b.png'.
     */
    public static final Pattern PACK_PATH_PATTERN = Pattern.compile("^(?:\\.?\\./)?pack(\\d+)/(.+)$");

    /**
     * Orders files by their all-digit base name read as a number, so '10' sorts after '9'. Any
     * other name maps to Integer.MAX_VALUE and sorts last.
     */
    public static int compareFileNames(FileHandle a, FileHandle b) {
        String na = a.nameWithoutExtension();
        String nb = b.nameWithoutExtension();
        int va = DIGITS_PATTERN.matcher(na).matches() ? Integer.parseInt(na) : Integer.MAX_VALUE;
        int vb = DIGITS_PATTERN.matcher(nb).matches() ? Integer.parseInt(nb) : Integer.MAX_VALUE;
        return Integer.compare(va, vb);
    }

    public static int packNumber(FileHandle f) {
        // Removes every 'pack' from the name and parses the rest, so 'pack12' gives 12. A name
        // that does not parse gives 0.
        try { return Integer.parseInt(f.name().replace("pack", "")); } catch (Exception e) { return 0; }
    }

    /**
     * Reads the scale suffix before .png: 'a.4.png' gives 4 and 'a.2.png' gives 2. A name with no
     * known suffix counts as 1.
     */
    public static int scaleFromName(String filename) {
        if (filename.endsWith(".4.png")) return 4;
        if (filename.endsWith(".2.png")) return 2;
        if (filename.endsWith(".1.png")) return 1;
        return 1;
    }

    /**
     * Gives the factor that converts coordinates written for fromScale to a file at toScale.
     * Non-positive inputs count as 1. For example, a reference to .1.png resolved to a .4.png file
     * gives 4 / 1 = 4.
     */
    public static float scaleRatio(int fromScale, int toScale) {
        return (float)(toScale > 0 ? toScale : 1) / (fromScale > 0 ? fromScale : 1);
    }

    // ===== buildPlacements() =====

    public final Map<Integer, SpritePlacement> buildPlacements(XmlReader.Element subData, List<TextureRef> textureRefs) {
        // Maps each sprite id ('i') to its region in its texture. tx elements are matched to
        // textureRefs by position, so the list must come from parseTextures on the same element.
        // Every texture must already be loaded, or AssetManager.get throws.
        Map<Integer, SpritePlacement> placements = new HashMap<Integer, SpritePlacement>();
        XmlReader.Element res = subData.getChildByName("res");
        // With no res block there are no sprites, and buildOutfits then skips every outfit of this
        // file.
        if (res == null) return placements;

        int textureIndex = 0;
        for (XmlReader.Element textureEl : res.getChildrenByName("tx")) {
            TextureRef ref = textureRefs.get(textureIndex);
            Texture texture = assetManager.get(ref.path, Texture.class);
            // Nearest filtering keeps scaled pixels sharp, and clamping stops sampling from
            // wrapping across the texture edge.
            texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
            texture.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
            float scale = ref.scale;

            for (XmlReader.Element spriteData : textureEl.getChildrenByName("e")) {
                int id = spriteData.getIntAttribute("i");
                // 'p' holds 'x,y,w,h' at the XML's own scale. Fewer than four parts or non-numeric
                // parts throw, and load() then skips the rest of this file.
                String[] rect = spriteData.getAttribute("p").split(",");
                int srcX = Integer.parseInt(rect[0]);
                int srcY = Integer.parseInt(rect[1]);
                int srcW = Integer.parseInt(rect[2]);
                int srcH = Integer.parseInt(rect[3]);

                // Math.round() em vez de truncar
                int scaledX = Math.round(scale * srcX);
                // For example, a scale of 0.5 and a srcY of 7 give round(3.5) = 4, where a cast
                // would give 3.
                int scaledY = Math.round(scale * srcY);
                int scaledW = Math.round(scale * srcW);
                int scaledH = Math.round(scale * srcH);

                TextureRegion sprite = new TextureRegion(texture, scaledX, scaledY, scaledW, scaledH);

                // 'o' defaults to '0,0'. It is scaled like the rectangle so the draw offset
                // matches the resized sprite.
                String[] offsetParts = spriteData.getAttribute("o", "0,0").split(",");
                int srcOffX = Integer.parseInt(offsetParts[0]);
                int srcOffY = Integer.parseInt(offsetParts[1]);

                // Math.round() em vez de truncar
                int offsetX = Math.round(scale * srcOffX);
                int offsetY = Math.round(scale * srcOffY);

                // A later e element with the same id in this file replaces the earlier one.
                placements.put(id, new SpritePlacement(sprite, offsetX, offsetY, ref.index, scaledX, scaledY, scaledW, scaledH));
            }

            // Advances in step with the tx loop, which keeps the positional match with
            // textureRefs.
            textureIndex++;
        }

        return placements;
    }

    public OutfitData getOutfit(int outfitId) {
        return outfits.get(outfitId);
    }

    /**
     * Turns each b element of a sub block into an OutfitData and a matching CachedOutfit. Frames
     * are the d children whose 'i' names a sprite in placements. Unknown ids are dropped, and an
     * outfit with no usable frame is skipped entirely.
     */
    public final void buildOutfits(XmlReader.Element subData, Map<Integer, SpritePlacement> placements, int pack, Map<Integer, CachedOutfit> cacheOut) {
        for (XmlReader.Element boData : subData.getChildrenByName("b")) {
            int outfitId = boData.getIntAttribute("k");

            Color lightColor = null;
            int lightSetId = 0;
            XmlReader.Element lgBlock = boData.getChildByName("lg");
            if (lgBlock != null) {
                // Format "lightSetId,r,g,b,a" with channels 0-255. For example, "3,255,0,0,255"
                // gives lightSetId 3 and color (1, 0, 0, 1).
                String[] rgba = lgBlock.getAttribute("v").split(",");
                // Fewer than five parts or non-numeric channels throw. That ends this file's
                // remaining outfits, while outfits already stored are kept.
                lightSetId = Integer.parseInt(rgba[0]);
                lightColor = new Color(
                    Integer.parseInt(rgba[1]) / 255f, Integer.parseInt(rgba[2]) / 255f,
                    Integer.parseInt(rgba[3]) / 255f, Integer.parseInt(rgba[4]) / 255f);
            }

            Array<TextureRegion> sprites = new Array<TextureRegion>();
            Array<Vector2> offsets = new Array<Vector2>();
            Array<Float> delays = new Array<Float>();
            Array<SpritePlacement> frameSprites = new Array<SpritePlacement>();

            for (XmlReader.Element frameData : boData.getChildrenByName("d")) {
                int id = frameData.getIntAttribute("i");
                SpritePlacement sp = placements.get(id);
                if (sp == null) continue;

                sprites.add(sp.sprite);
                offsets.add(new Vector2((float)sp.offsetX, (float)sp.offsetY));
                frameSprites.add(sp);

                // 'w' defaults to 150 and is divided by 1000. Only the first number of an 'a,b' or
                // 'a-b' form is used, so '100-200' becomes 0.1.
                String delayStr = frameData.getAttribute("w", "150");
                if (delayStr.contains(",")) delayStr = delayStr.split(",")[0];
                else if (delayStr.contains("-")) delayStr = delayStr.split("-")[0];

                delays.add(Integer.parseInt(delayStr) / 1000.0f);
            }

            if (sprites.size == 0) continue;

            TextureRegion[] spriteArray = sprites.toArray(TextureRegion.class);
            float[] delayArray = new float[delays.size];
            for (int i = 0; i < delays.size; i++) delayArray[i] = delays.get(i);

            // Offsets come back from Vector2 floats, and the int cast restores the original
            // integers.
            int[] ox = new int[offsets.size], oy = new int[offsets.size];
            for (int i = 0; i < offsets.size; i++) {
                ox[i] = (int)offsets.get(i).x; oy[i] = (int)offsets.get(i).y;
            }

            // o pack maior ou igual ao já registrado vence por outfit
            Integer existing = outfitPacks.get(outfitId);
            // If the stored outfit came from a higher pack, it stays. An equal or higher pack
            // replaces it, so within one pack the file processed last wins.
            if (existing != null && pack < existing) continue;

            OutfitData data = new OutfitData(outfitId, spriteArray, delayArray, ox, oy, lightSetId, lightColor);
            outfits.put(outfitId, data);
            outfitPacks.put(outfitId, pack);

            CachedOutfit co = new CachedOutfit();
            co.outfitId = outfitId;
            int fc = frameSprites.size;
            co.textureIndices = new int[fc]; co.regionXs = new int[fc];
            co.regionYs = new int[fc]; co.regionWs = new int[fc]; co.regionHs = new int[fc];
            // The offset and duration arrays are shared with the OutfitData above, not copied.
            co.frameOffsetX = ox; co.frameOffsetY = oy;
            for (int i = 0; i < fc; i++) {
                SpritePlacement sp = frameSprites.get(i);
                co.textureIndices[i] = sp.textureIndex;
                co.regionXs[i] = sp.regionX; co.regionYs[i] = sp.regionY;
                co.regionWs[i] = sp.regionW; co.regionHs[i] = sp.regionH;
            }
            co.frameDurations = delayArray;
            co.lightSetId = lightSetId; co.hasColor = (lightColor != null);
            if (lightColor != null) { co.colorR = lightColor.r; co.colorG = lightColor.g; co.colorB = lightColor.b; co.colorA = lightColor.a; }
            // cacheOut has one entry per outfit id, so a replaced outfit is overwritten here too,
            // matching outfits.
            cacheOut.put(outfitId, co);
        }
    }

    /**
     * Releases only the textures this loader queued, then clears the outfit maps. texturePaths and
     * texturePathIndex are not cleared.
     */
    public void unload(AssetManager assetManager) {
        for (String path : loadedPaths) {
            if (assetManager.isLoaded(path, Texture.class)) assetManager.unload(path);
        }
        loadedPaths.clear();
        outfits.clear();
        outfitPacks.clear();
    }

    // ===== readCache: hidratação síncrona do cache binário =====
    public final boolean readCache(java.io.File cacheFile, java.util.List<FileHandle> xmls) {
        // Returns true only when the whole suboutfits section was read. Any failure returns false,
        // and load() then parses the XML. A null reader ends the attempt before anything is read.
        byte[] b = CacheFiles.read(cacheFile, "suboutfits");
        java.io.DataInputStream in = CacheStreams.readerFor(b, 1, xmls);
        if (in == null) return false;
        try {
            // 1) texturePaths
            int n = in.readInt();
            String[] paths = new String[n];
            for (int i = 0; i < n; i++) paths[i] = in.readUTF();
            // Paths already queued are skipped. finishLoading then blocks until every queued
            // texture is ready, so get() below can succeed.
            for (int i = 0; i < n; i++) if (loadedPaths.add(paths[i])) {
                TextureLoader.TextureParameter tp = new TextureLoader.TextureParameter();
                tp.minFilter = tp.magFilter = Texture.TextureFilter.Nearest; tp.genMipMaps = false;
                assetManager.load(paths[i], Texture.class, tp);
            }
            assetManager.finishLoading();
            Texture[] textures = new Texture[n];
            for (int i = 0; i < n; i++) {
                Texture t = assetManager.get(paths[i], Texture.class);
                t.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                t.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
                textures[i] = t;
            }
            // 2) outfits
            int outfitCount = in.readInt();
            // Outfits are collected apart and merged only after the whole section is read, so a
            // truncated or corrupt section adds none of them.
            java.util.Map<Integer, OutfitData> read = new java.util.HashMap<>(outfitCount * 2);
            for (int o = 0; o < outfitCount; o++) {
                int outfitId = in.readInt();
                int fc = in.readInt();
                TextureRegion[] frames = new TextureRegion[fc];
                int[] ox = new int[fc], oy = new int[fc];
                for (int f = 0; f < fc; f++) {
                    int ti = in.readInt(); int rx = in.readInt(); int ry = in.readInt(); int rw = in.readInt(); int rh = in.readInt();
                    ox[f] = in.readInt(); oy[f] = in.readInt();
                    // ti indexes the paths of this section. An out-of-range value throws and fails
                    // the whole read.
                    frames[f] = new TextureRegion(textures[ti], rx, ry, rw, rh);
                }
                int dc = in.readInt(); float[] durations = new float[dc];
                for (int i = 0; i < dc; i++) durations[i] = in.readFloat();
                int lightSetId = in.readInt();
                // Java evaluates arguments left to right, so the four floats are read as r, g, b,
                // a, the order writeCache writes them.
                Color light = in.readBoolean() ? new Color(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat()) : null;
                read.put(outfitId, new OutfitData(outfitId, frames, durations, ox, oy, lightSetId, light));
            }
            outfits.putAll(read);
            Gdx.app.log("SubOutfitLoader", "Suboutfits lidos do cache: " + read.size());
            in.close();
            return true;
        } catch (Exception e) {
            Gdx.app.error("SubOutfitLoader", "Seção de suboutfits corrompida, refazendo parse do XML", e);
            try { in.close(); } catch (Exception ignored) {}
            return false;
        }
    }

    /**
     * Synchronous: it blocks until the textures are loaded. A file that fails to parse or build is
     * logged and skipped, and the rest continue.
     */
    public void load() {
        FileHandle baseDir = Gdx.files.absolute(basePath);

        // ordenar packs numericamente
        java.util.List<FileHandle> packs = new ArrayList<FileHandle>();
        // Only directories whose names start with 'pack' count. Sorting by packNumber puts pack2
        // before pack10, so buildOutfits sees lower packs first.
        for (FileHandle c : baseDir.list()) if (c.isDirectory() && c.name().startsWith("pack")) packs.add(c);
        java.util.Collections.sort(packs, java.util.Comparator.comparingInt((FileHandle d) -> packNumber(d)));

        // 1) levantar lista de XMLs
        java.util.List<FileHandle> xmls = new ArrayList<FileHandle>();
        for (FileHandle packDir : packs) {
            FileHandle[] children = packDir.list("xml");
            java.util.Arrays.sort(children, (a, b) -> compareFileNames(a, b));
            // Only files with all-digit base names are kept. This ordered list is also passed to
            // the cache reader and writer.
            for (FileHandle child : children) if (DIGITS_PATTERN.matcher(child.nameWithoutExtension()).matches()) xmls.add(child);
        }

        // 2) tentar hidratar do cache binário — apenas a seção de suboutfits interessa aqui
        java.io.File cacheFile = new java.io.File(baseDir.file(), "assets_data.dat");
        if (readCache(cacheFile, xmls)) {
            return; // warm boot completo, zero parse de XML
        }

        // 3) cold boot ou cache obsoleto → parse único por arquivo com um único XmlReader
        XmlReader reader = new XmlReader();
        java.util.List<ParsedOutfitXml> parsed = new ArrayList<ParsedOutfitXml>();
        for (FileHandle fileHandle : xmls) {
            int lp = packNumber(fileHandle.parent());
            try {
                String xmlText = fileHandle.readString("UTF-8");
                // A leading byte-order mark is dropped so the parser sees the root element first.
                if (!xmlText.isEmpty() && xmlText.charAt(0) == '\uFEFF') xmlText = xmlText.substring(1);
                XmlReader.Element rootEl = reader.parse(xmlText);
                // A file without a sub child has no outfits and is skipped before any of its
                // textures are queued.
                if (rootEl.getChildByName("sub") == null) continue;
                // pid defaults to the directory's pack number. It is the fallback pack for
                // textures not found in their own pack.
                int pid = rootEl.getIntAttribute("pid", lp);
                List<TextureRef> xmlTextures = parseTextures(rootEl, lp, pid);
                parsed.add(new ParsedOutfitXml(rootEl, xmlTextures, lp, pid));
            } catch (Exception e) {
                Gdx.app.error("SubOutfitLoader", "Erro ao parsear " + fileHandle.path(), e);
            }
        }

        // Textures were only queued while parsing, so this waits for all of them before
        // buildPlacements fetches them.
        assetManager.finishLoading();

        // LinkedHashMap keeps first-insertion order, which becomes the order outfits are written
        // to the cache.
        java.util.Map<Integer, CachedOutfit> cacheOut = new java.util.LinkedHashMap<Integer, CachedOutfit>();
        for (ParsedOutfitXml p : parsed) {
            try {
                Map<Integer, SpritePlacement> placements = buildPlacements(p.xml, p.textures);
                buildOutfits(p.xml.getChildByName("sub"), placements, p.pack, cacheOut);
            } catch (Exception e) {
                Gdx.app.error("SubOutfitLoader", "Erro ao construir suboutfits pack=" + p.pack, e);
            }
        }

        // 4) refaz a seção de suboutfits do cache binário
        writeCache(cacheFile, xmls, cacheOut);
    }

    /** Resolve as refs de textura do XML e registra para carregamento batch. */
    public final List<TextureRef> parseTextures(XmlReader.Element subData, int pack, int pid) {
        // Returns one TextureRef per tx child in document order, which buildPlacements depends on.
        // A texture that cannot be found throws, and load() then skips the whole file.
        XmlReader.Element res = subData.getChildByName("res");
        List<TextureRef> textureRefs = new ArrayList<TextureRef>();
        if (res == null) return textureRefs;

        for (XmlReader.Element textureEl : res.getChildrenByName("tx")) {
            String filePath = textureEl.getAttribute("f").replace('\\', '/');
            int src = scaleFromName(filePath);
            int texPack = pack;
            Matcher m = PACK_PATH_PATTERN.matcher(filePath);
            if (m.matches()) {
                texPack = Integer.parseInt(m.group(1));
                filePath = m.group(2);
            }
            FileHandle textureFile = findTexture(texPack, filePath);
            // Falls back to pid only when the reference names no pack and pid differs. For
            // example, pack 2 with pid 1 tries pack2 and then pack1.
            if (textureFile == null && !m.matches() && pid != texPack)
                textureFile = findTexture(pid, filePath);
            if (textureFile == null) throw new GdxRuntimeException("Texture não encontrada: tentou pack " + texPack + (pid != texPack ? " e pack " + pid : "") + " para \"" + filePath + "\" base=" + basePath);
            // This absolute path is the key for loadedPaths, texturePathIndex and the
            // AssetManager.
            String texturePath = textureFile.file().getAbsolutePath().replace('\\', '/');
            // If 'a.1.png' is missing and 'a.4.png' is found, src is 1 and the ratio is 4, so
            // coordinates are scaled up to the larger file.
            float scale = scaleRatio(src, scaleFromName(textureFile.name()));
            if (loadedPaths.add(texturePath)) {
                TextureLoader.TextureParameter params = new TextureLoader.TextureParameter();
                params.minFilter = params.magFilter = Texture.TextureFilter.Nearest;
                params.genMipMaps = false;
                assetManager.load(texturePath, Texture.class, params);
            }
            // A path keeps the index it got the first time, across files and packs.
            if (!texturePathIndex.containsKey(texturePath)) {
                texturePathIndex.put(texturePath, texturePaths.size());
                texturePaths.add(texturePath);
            }
            TextureRef ref = new TextureRef();
            ref.path = texturePath; ref.scale = scale; ref.index = texturePathIndex.get(texturePath);
            textureRefs.add(ref);
        }
        return textureRefs;
    }

    /**
     * Tries the exact path under packN first. It then drops the extension and any scale suffix and
     * tries .4.png, .2.png and .1.png in turn, returning the first that exists or null. For
     * example, a missing 'a/b.1.png' becomes base 'a/b', then 'a/b.4.png' is tried first.
     */
    public final FileHandle findTexture(int pack, String path) {
        String packDir = basePath + "/pack" + pack + "/";
        String normalized = path.replace('\\', '/');
        FileHandle tex = Gdx.files.absolute(packDir + normalized);
        if (tex.exists()) return tex;
        String name = normalized;
        int lastDot = name.lastIndexOf('.');
        int secondDot = name.lastIndexOf('.', lastDot - 1);
        if (lastDot > 0 && secondDot >= 0) {
            name = name.substring(0, secondDot);
        } else if (lastDot > 0) {
            name = name.substring(0, lastDot);
        }
        int[] scales = { 4, 2, 1 };
        for (int s : scales) {
            FileHandle f = Gdx.files.absolute(packDir + name + "." + s + ".png");
            if (f.exists()) return f;
        }
        return null;
    }

    /**
     * Grava a seção de suboutfits do cache binário a partir de texturePaths
     * e dos outfits construídos.
     */
    public final void writeCache(java.io.File cacheFile, java.util.List<FileHandle> xmls, java.util.Map<Integer, CachedOutfit> cacheOut) {
        // Writes the section in exactly the order readCache reads it, so a change to either must
        // be made to both. Frame texture indices refer to texturePaths, which is written whole. A
        // failure is only logged, and the parsed outfits stay in memory.
        try {
            CacheStreams.CacheWriter bw = CacheStreams.newWriter(1, xmls);
            bw.writeInt(texturePaths.size());
            for (String p : texturePaths) bw.writeUTF(p);
            bw.writeInt(cacheOut.size());
            for (CachedOutfit co : cacheOut.values()) {
                bw.writeInt(co.outfitId);
                int fc = co.textureIndices.length;
                bw.writeInt(fc);
                for (int i = 0; i < fc; i++) {
                    bw.writeInt(co.textureIndices[i]); bw.writeInt(co.regionXs[i]); bw.writeInt(co.regionYs[i]); bw.writeInt(co.regionWs[i]); bw.writeInt(co.regionHs[i]);
                    bw.writeInt(co.frameOffsetX[i]); bw.writeInt(co.frameOffsetY[i]);
                }
                bw.writeInt(co.frameDurations.length);
                for (float d : co.frameDurations) bw.writeFloat(d);
                bw.writeInt(co.lightSetId); bw.writeBoolean(co.hasColor);
                if (co.hasColor) { bw.writeFloat(co.colorR); bw.writeFloat(co.colorG); bw.writeFloat(co.colorB); bw.writeFloat(co.colorA); }
            }
            // Stored under 'suboutfits', the same name readCache asks for.
            CacheFiles.write(cacheFile, "suboutfits", bw.toBytes());
        } catch (Exception e) {
            Gdx.app.error("SubOutfitLoader", "Falha ao gravar cache de suboutfits (não crítico)", e);
        }
    }
}
