/*
 * Builds animated icons for a base folder, either from a binary cache section or by parsing
 * numbered pack XML files. loadPacks gathers the digit-named XML files under folders whose names
 * start with "pack", sorts them, and tries loadFromCache first. If the cache cannot be used, it
 * parses every file and queues each referenced texture through registerTextures. It then waits for
 * the AssetManager and turns each pack's frames and icon nodes into WeightedFrames stored in the
 * icons map. The same pass collects IconData records, which saveCache writes in the exact order
 * that loadFromCache reads them back.
 */
package app.ui;

import com.badlogic.gdx.utils.XmlReader.Element;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.XmlReader;

import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Instance state is filled by loadPacks or loadFromCache and emptied by unload; getIcon only reads
 * the resulting map.
 */
public class IconLoader {

    /** Frame de um ícone: região na textura, deslocamento e retângulo de origem. */
    public static class IconFrame {
        public final TextureRegion region;
        public final int offsetX;
        public final int offsetY;
        /**
         * The source rectangle in texture pixels and the texture's position in texturePathOrder
         * are kept so the frame can be rebuilt from the cache; textureIndex is -1 when its path
         * had no index.
         */
        public final int textureIndex, sourceX, sourceY, sourceWidth, sourceHeight;

        public IconFrame(TextureRegion region, int offsetX, int offsetY, int textureIndex, int sourceX, int sourceY, int sourceWidth, int sourceHeight) {
            this.region = region;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.textureIndex = textureIndex;
            this.sourceX = sourceX;
            this.sourceY = sourceY;
            this.sourceWidth = sourceWidth;
            this.sourceHeight = sourceHeight;
        }
    }

    public final AssetManager assets;
    public final String basePath;
    /**
     * Absolute paths already queued on the AssetManager; add() returning false prevents queuing a
     * path twice, and unload walks this set.
     */
    public final Set<String> texturePaths = new HashSet<>();
    /**
     * Keyed by the combined pack and icon key built in parseIcons; the cache stores the same keys.
     */
    public final Map<Integer, WeightedFrames> icons = new HashMap<>();

    /**
     * Texture paths in first-registration order; a path's position here is its textureIndex and
     * also the order in which saveCache writes the paths.
     */
    public final List<String> texturePathOrder = new ArrayList<>();
    public final Map<String, Integer> texturePathIndex = new HashMap<>();

    /**
     * Used with matches(), so the whole name without extension must be digits: "12" passes, "12a"
     * does not.
     */
    public static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");

    public IconLoader(AssetManager assets, String basePath) {
        this.assets = assets;
        this.basePath = basePath;
    }

    public static String pathOf(FileHandle fh) {
        return absolutePath(fh);
    }

    /**
     * Both parseFrames and loadFromCache pass pad 0.1, so regions rebuilt from the cache match
     * those built from XML.
     */
    public static TextureRegion createRegion(Texture tex, int sx, int sy, int sw, int sh, float pad) {
        TextureRegion tr = new TextureRegion(tex, sx, sy, sw, sh);
        // Example: for a 256-pixel-wide texture with sx=32, sw=16 and pad=0.1, u=32.1/256 and
        // u2=47.9/256; the float setRegion recomputes the pixel width as round(15.8)=16, so the
        // reported size stays sw while sampling stays inside the frame.
        float iw = 1f / tex.getWidth(), ih = 1f / tex.getHeight();
        // Recua as coordenadas UV em "pad" pixels para evitar sangramento entre frames vizinhos
        tr.setRegion((sx + pad) * iw, (sy + pad) * ih, (sx + sw - pad) * iw, (sy + sh - pad) * ih);
        return tr;
    }

    public static String absolutePath(FileHandle fh) { return fh.file().getAbsolutePath(); }

    /**
     * Lookup order: a path relative to basePath when the name has a separator, then the given pack
     * folder, then folders pack1 to pack99; null if nothing exists.
     */
    public static FileHandle findIconFile(String basePath, String fileName, int packNumber) {
        if (fileName.contains("/") || fileName.contains("\\")) {
            // The first variant converts backslashes only in the file name; the second also
            // converts any in basePath.
            FileHandle fh = Gdx.files.absolute(basePath + "/" + fileName.replace('\\', '/'));
            if (fh.exists()) return fh;
            fh = Gdx.files.absolute((basePath + "/" + fileName).replace('\\', '/'));
            if (fh.exists()) return fh;
        }

        FileHandle fh = Gdx.files.absolute(basePath + "/pack" + packNumber + "/" + fileName);
        if (fh.exists()) return fh;

        // A missing ".4.png" file falls back to the ".2.png" variant, then the ".1.png" variant,
        // in the same folder.
        if (fileName.endsWith(".4.png")) {
            fh = Gdx.files.absolute(basePath + "/pack" + packNumber + "/" + fileName.replace(".4.png", ".2.png"));
            if (fh.exists()) return fh;
            fh = Gdx.files.absolute(basePath + "/pack" + packNumber + "/" + fileName.replace(".4.png", ".1.png"));
            if (fh.exists()) return fh;
        }

        // The first match in numeric folder order wins, so a file missing from its own pack can
        // come from another pack.
        for (int i = 1; i <= 99; i++) {
            fh = Gdx.files.absolute(basePath + "/pack" + i + "/" + fileName);
            if (fh.exists()) return fh;

            if (fileName.endsWith(".4.png")) {
                fh = Gdx.files.absolute(basePath + "/pack" + i + "/" + fileName.replace(".4.png", ".2.png"));
                if (fh.exists()) return fh;
                fh = Gdx.files.absolute(basePath + "/pack" + i + "/" + fileName.replace(".4.png", ".1.png"));
                if (fh.exists()) return fh;
            }
        }

        // registerTextures throws on this null, while parseFrames skips the tx entry.
        return null;
    }

    /**
     * registerTextures and assets.finishLoading must already have run for this root, because
     * assets.get only returns loaded textures. Frame ids from all tx entries share one map, so a
     * repeated id keeps the last frame seen.
     */
    public final Map<Integer, IconFrame> parseFrames(Element root, int packNumber) {
        Map<Integer, IconFrame> frames = new HashMap<>();
        Element resNode = root.getChildByName("res");
        if (resNode == null) return frames;

        for (Element tx : resNode.getChildrenByName("tx")) {
            String fileName = tx.getAttribute("f");
            FileHandle resolvedFile = findIconFile(basePath, fileName, packNumber);
            if (resolvedFile == null) continue;

            String absPath = resolvedFile.file().getAbsolutePath();
            Texture tex = assets.get(absPath, Texture.class);
            // Null when the path was never registered, which gives textureIndex -1 below.
            Integer texIdx = texturePathIndex.get(absPath);

            for (Element e : tx.getChildrenByName("e")) {
                int id = e.getInt("i");

                String p = e.getAttribute("p");
                // "p" holds "x,y,width,height" in texture pixels, for example "32,64,16,16".
                String[] pv = p.split(",");
                int sx = Integer.parseInt(pv[0]), sy = Integer.parseInt(pv[1]);
                int sw = Integer.parseInt(pv[2]), sh = Integer.parseInt(pv[3]);
                TextureRegion tr = createRegion(tex, sx, sy, sw, sh, 0.1f);
                // A missing "o" gives a zero offset.
                String o = e.getAttribute("o", "0,0");
                String[] ov = o.split(",");
                int off0 = Integer.parseInt(ov[0]), off1 = Integer.parseInt(ov[1]);
                frames.put(id, new IconFrame(tr, off0, off1, texIdx != null ? texIdx : -1, sx, sy, sw, sh));
            }
        }
        return frames;
    }

    /**
     * Each n node becomes one WeightedFrames; its m node lists d entries whose i attributes are
     * frame ids from parseFrames, used in d order. A missing m node or unknown frame id throws,
     * which loadPacks catches for the rest of the pack, keeping icons already added.
     */
    public final void parseIcons(Element sig, Map<Integer, IconFrame> frames, int packNumber, List<IconData> saveOut) {
        for (Element n : sig.getChildrenByName("n")) {
            int key = n.getInt("k");

            Element mNode = n.getChildByName("m");
            Array<Element> dNodes = mNode.getChildrenByName("d");

            Element lgNode = n.getChildByName("lg");
            // Without an lg node the icon gets light set 0 and no tint.
            int lightSetId = 0;
            Color tint = null;

            if (lgNode != null) {
                String val = lgNode.getAttribute("v");
                String[] cv = val.split(",");
                lightSetId = Integer.parseInt(cv[0]);
                // "v" is "lightSetId,r,g,b,a" with channels 0..255. For example, 255 becomes 1.0
                // and 128 becomes about 0.502.
                float r = Integer.parseInt(cv[1]) / 255.0f;
                float g = Integer.parseInt(cv[2]) / 255.0f;
                float b = Integer.parseInt(cv[3]) / 255.0f;
                float a = Integer.parseInt(cv[4]) / 255.0f;
                tint = new Color(r, g, b, a);
            }

            Array<TextureRegion> regions = new Array<>();
            Array<Point> pivots = new Array<>();
            Array<Float> times = new Array<>();
            Array<IconFrame> objFrames = new Array<>();

            for (Element d : dNodes) {
                int refId = d.getInt("i");
                IconFrame f = frames.get(refId);
                regions.add(f.region);
                pivots.add(new Point(f.offsetX, f.offsetY));
                objFrames.add(f);

                // Duração em ms; em listas ou intervalos vale só o primeiro valor
                String wVal = d.getAttribute("w", "150");
                if (wVal.contains(",")) wVal = wVal.split(",")[0];
                else if (wVal.contains("-")) wVal = wVal.split("-")[0];
                // The default 150 becomes 0.15 s; "100,200" keeps 100 and "80-120" keeps 80,
                // giving 0.1 s and 0.08 s.
                times.add(Integer.parseInt(wVal) / 1000f);
            }

            TextureRegion[] regArr = regions.toArray(TextureRegion.class);
            float[] timeArr = new float[times.size];
            for (int i = 0; i < times.size; i++) {
                timeArr[i] = times.get(i);
            }
            // Offsets are moved from the Point list into parallel int arrays, one entry per frame.
            int[] ox = new int[pivots.size], oy = new int[pivots.size];
            for (int i = 0; i < pivots.size; i++) {
                ox[i] = (int) pivots.get(i).x;
                oy[i] = (int) pivots.get(i).y;
            }
            // Id do ícone nos 8 bits baixos, número do pack acima
            int masterKey = key | (packNumber << 8);
            icons.put(masterKey, new WeightedFrames(masterKey, regArr, timeArr, ox, oy, lightSetId, tint));

            // Callers that don't build a cache can pass null; the record holds the same ox, oy and
            // timeArr array objects that were passed to WeightedFrames.
            if (saveOut != null) {
                IconData savedIcon = new IconData();
                savedIcon.key = masterKey;
                // Per frame, the texture index and source rectangle are what loadFromCache needs
                // to rebuild each region.
                savedIcon.textureIndices = new int[objFrames.size];
                savedIcon.sourceXs = new int[objFrames.size];
                savedIcon.sourceYs = new int[objFrames.size];
                savedIcon.sourceWidths = new int[objFrames.size];
                savedIcon.sourceHeights = new int[objFrames.size];
                savedIcon.offsetXs = ox;
                savedIcon.offsetYs = oy;

                for (int i = 0; i < objFrames.size; i++) {
                    IconFrame f = objFrames.get(i);
                    savedIcon.textureIndices[i] = f.textureIndex;
                    savedIcon.sourceXs[i] = f.sourceX;
                    savedIcon.sourceYs[i] = f.sourceY;
                    savedIcon.sourceWidths[i] = f.sourceWidth;
                    savedIcon.sourceHeights[i] = f.sourceHeight;
                }
                savedIcon.frameDurations = timeArr;
                savedIcon.lightSetId = lightSetId;
                // hasTint decides whether saveCache writes the four tint floats.
                savedIcon.hasTint = (tint != null);
                if (tint != null) {
                    savedIcon.tintR = tint.r;
                    savedIcon.tintG = tint.g;
                    savedIcon.tintB = tint.b;
                    savedIcon.tintA = tint.a;
                }
                saveOut.add(savedIcon);
            }
        }
    }

    /**
     * Unloads through the AssetManager passed in, not the field, and only paths that are still
     * loaded.
     */
    public void unload(AssetManager assets) {
        for (String path : texturePaths) {
            if (assets.isLoaded(path, Texture.class)) {
                assets.unload(path);
            }
        }
        texturePaths.clear();
        icons.clear();
    }

    /**
     * Null when no icon has that combined key.
     */
    public WeightedFrames getIcon(int key) { return icons.get(key); }

    /** Dados de um ícone na forma gravada no cache binário. */
    public static class IconData {
        public int key, lightSetId;
        public int[] textureIndices, sourceXs, sourceYs, sourceWidths, sourceHeights, offsetXs, offsetYs;
        public float[] frameDurations;
        public boolean hasTint;
        public float tintR, tintG, tintB, tintA;
    }

    /**
     * Reads the "icons" section with format 1 and the same xmlFiles list that saveCache passes to
     * its writer; a null reader means the cache cannot be used. Returns true only when the whole
     * section was read.
     */
    public final boolean loadFromCache(File file, List<FileHandle> xmlFiles) {
        byte[] bytes = CacheFiles.read(file, "icons");
        java.io.DataInputStream in = CacheStreams.readerFor(bytes, 1, xmlFiles);
        if (in == null) return false;
        try {
            int nTex = in.readInt();
            String[] texPaths = new String[nTex];
            for (int i = 0; i < nTex; i++) {
                texPaths[i] = in.readUTF();
            }
            // Regions need loaded textures, so every path is queued and finishLoading blocks
            // before any region is built.
            for (int i = 0; i < nTex; i++) {
                String p = texPaths[i];
                if (texturePaths.add(p)) {
                    assets.load(p, Texture.class);
                }
            }
            assets.finishLoading();
            Texture[] textures = new Texture[nTex];
            for (int i = 0; i < nTex; i++) {
                textures[i] = assets.get(texPaths[i], Texture.class);
            }
            int nIcons = in.readInt();
            // Icons go to a separate map and reach the icons field only after the last record is
            // read, so a corrupt record leaves icons unchanged, while the textures loaded above
            // stay loaded.
            Map<Integer, WeightedFrames> loadedIcons = new HashMap<>(nIcons * 2);

            for (int i = 0; i < nIcons; i++) {
                int key = in.readInt();
                int nFrames = in.readInt();
                TextureRegion[] regions = new TextureRegion[nFrames];
                int[] ox = new int[nFrames];
                int[] oy = new int[nFrames];
                for (int j = 0; j < nFrames; j++) {
                    // Frame fields arrive in the order saveCache writes them: texture index, x, y,
                    // width, height, offset x, offset y.
                    int tIdx = in.readInt();
                    int sx = in.readInt(), sy = in.readInt(), sw = in.readInt(), sh = in.readInt();
                    ox[j] = in.readInt();
                    oy[j] = in.readInt();
                    // tIdx indexes the path list read above, which saveCache wrote from
                    // texturePathOrder.
                    regions[j] = createRegion(textures[tIdx], sx, sy, sw, sh, 0.1f);
                }

                // The duration count is stored separately from the frame count and is read as
                // written.
                int nDur = in.readInt();
                float[] durations = new float[nDur];
                for (int j = 0; j < nDur; j++) {
                    durations[j] = in.readFloat();
                }
                int lightSetId = in.readInt();
                boolean hasTint = in.readBoolean();
                // The four floats follow only when the flag is true, and they are already in the
                // 0..1 range.
                Color tint = hasTint ? new Color(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat()) : null;

                loadedIcons.put(key, new WeightedFrames(key, regions, durations, ox, oy, lightSetId, tint));
            }
            icons.putAll(loadedIcons);
            Gdx.app.log("IconLoader", "Icons lidos do cache: " + loadedIcons.size());
            in.close();
            return true;

        } catch (Exception e) {
            Gdx.app.error("IconLoader", "Seção de icons corrompida, refazendo parse do XML", e);
            try { in.close(); } catch (Exception ignored) {}
            return false;
        }
    }

    public void loadPacks() {
        FileHandle baseDir = Gdx.files.absolute(basePath);
        List<FileHandle> xmlFiles = new ArrayList<>();

        // Only directories whose names start with "pack" are searched, and only their .xml files.
        for (FileHandle dir : baseDir.list()) {
            if (dir.isDirectory() && dir.name().startsWith("pack")) {
                for (FileHandle xmlPath : dir.list("xml")) {
                    if (NUMBER_PATTERN.matcher(xmlPath.nameWithoutExtension()).matches()) {
                        xmlFiles.add(xmlPath);
                    }
                }
            }
        }

        // The sorted list is also handed to the cache reader and writer, and it fixes the order in
        // which textures receive their indices.
        xmlFiles.sort(Comparator.comparing(new PackFileOrder()));

        java.io.File cacheFile = new java.io.File(baseDir.file(), "assets_data.dat");
        // A usable cache skips all XML parsing.
        if (loadFromCache(cacheFile, xmlFiles)) return;

        XmlReader parser = new XmlReader();
        List<Element> parsedRoots = new ArrayList<>();
        List<Integer> packNums = new ArrayList<>();

        for (FileHandle xmlFile : xmlFiles) {
            try {
                String xml = xmlFile.readString("UTF-8");
                // Drops a leading byte-order mark so the parser sees the root element first.
                if (!xml.isEmpty() && xml.charAt(0) == '\uFEFF') xml = xml.substring(1);

                Element root = parser.parse(xml);
                // Files without a sig node contribute nothing, not even textures.
                if (root.getChildByName("sig") == null) continue;

                int packNumber = root.getInt("pid");
                // A missing texture throws here, and the catch below skips the whole file.
                registerTextures(root, packNumber);
                parsedRoots.add(root);
                packNums.add(packNumber);
            } catch (Exception e) {
                Gdx.app.error("IconLoader", "Erro ao parsear " + xmlFile.path(), e);
            }
        }

        // Every texture queued by registerTextures must be loaded before parseFrames calls
        // assets.get.
        assets.finishLoading();
        List<IconData> cacheData = new ArrayList<>();

        for (int i = 0; i < parsedRoots.size(); i++) {
            int packNumber = packNums.get(i);
            try {
                Map<Integer, IconFrame> packFrames = parseFrames(parsedRoots.get(i), packNumber);
                // cacheData collects records only from icons built before any error in their pack.
                parseIcons(parsedRoots.get(i).getChildByName("sig"), packFrames, packNumber, cacheData);
            } catch (Exception e) {
                Gdx.app.error("IconLoader", "Erro ao construir icons pack=" + packNumber, e);
            }
        }

        // Written after every XML rebuild, even when some packs failed.
        saveCache(cacheFile, xmlFiles, cacheData);
    }

    /**
     * Each texture path gets the next free index the first time it is seen across all packs: if
     * pack A lists t1,t2 and pack B lists t2,t3, the indices are 0, 1 and 2.
     */
    public final void registerTextures(Element root, int packNumber) {
        Element resNode = root.getChildByName("res");
        if (resNode == null) return;

        for (Element tx : resNode.getChildrenByName("tx")) {
            String fileName = tx.getAttribute("f");
            FileHandle resolvedFile = findIconFile(basePath, fileName, packNumber);

            if (resolvedFile == null) {
                throw new GdxRuntimeException("Texture não encontrada: file=\"" + fileName + "\" pack=" + packNumber + " base=" + basePath);
            }

            String absPath = resolvedFile.file().getAbsolutePath();
            if (texturePaths.add(absPath)) {
                assets.load(absPath, Texture.class);
            }

            if (!texturePathIndex.containsKey(absPath)) {
                texturePathIndex.put(absPath, texturePathOrder.size());
                texturePathOrder.add(absPath);
            }
        }
    }

    /**
     * The layout must match loadFromCache read for read; a change on one side needs the same
     * change on the other.
     */
    public final void saveCache(java.io.File cacheFile, List<FileHandle> xmlFiles, List<IconData> cacheData) {
        try {
            // Formato: caminhos das texturas, depois cada ícone com frames, durações e tint
            CacheStreams.CacheWriter o = CacheStreams.newWriter(1, xmlFiles);
            o.writeInt(texturePathOrder.size());
            for (String path : texturePathOrder) {
                o.writeUTF(path);
            }
            o.writeInt(cacheData.size());
            for (IconData c : cacheData) {
                o.writeInt(c.key);
                // The frame count comes from textureIndices, and the other per-frame arrays are
                // written at that same length.
                int n = c.textureIndices.length;
                o.writeInt(n);

                for (int i = 0; i < n; i++) {
                    o.writeInt(c.textureIndices[i]);
                    o.writeInt(c.sourceXs[i]);
                    o.writeInt(c.sourceYs[i]);
                    o.writeInt(c.sourceWidths[i]);
                    o.writeInt(c.sourceHeights[i]);
                    o.writeInt(c.offsetXs[i]);
                    o.writeInt(c.offsetYs[i]);
                }
                o.writeInt(c.frameDurations.length);
                for (float d : c.frameDurations) {
                    o.writeFloat(d);
                }
                o.writeInt(c.lightSetId);
                o.writeBoolean(c.hasTint);

                if (c.hasTint) {
                    o.writeFloat(c.tintR);
                    o.writeFloat(c.tintG);
                    o.writeFloat(c.tintB);
                    o.writeFloat(c.tintA);
                }
            }
            // Failures are only logged, and the icons already built stay in use.
            CacheFiles.write(cacheFile, "icons", o.toBytes());
        } catch (Exception e) {
            Gdx.app.error("IconLoader", "Falha ao gravar cache de icons (não crítico)", e);
        }
    }
}
