package app.ui;

import com.badlogic.gdx.Gdx;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Loads tile definitions from the pack XML files.
 *
 * Includes a binary cache (assets_data.dat): when no usable cache section is
 * found, the XMLs are parsed and the result (page texture paths, texture
 * regions and tile properties) is written to the cache; later runs read it
 * back instead of parsing the XMLs.
 */
public class TileLoader {
    /**
     * Only files whose nameWithoutExtension() is all digits are taken, since matches() tests the whole string:
     * "12" passes, "12a" does not.
     */
    public static final Pattern DIGITS = Pattern.compile("\\d+");

    /**
     * One texture region parsed from a pack XML. The page index and source rectangle are kept so
     * that saveCache can rebuild the region on a later run.
     */
    public static class TileEntry {
        public final TextureRegion region;
        public final int offsetX;
        public final int offsetY;
        /**
         * Index of the page texture's absolute path in {@link #paths}, and the
         * source coordinates/dimensions of the tile in that page.
         */
        public final int pageIndex;
        public final int x, y, width, height;

        public TileEntry(TextureRegion region, int offsetX, int offsetY,
                         int pageIndex, int x, int y, int width, int height) {
            this.region = region;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.pageIndex = pageIndex;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }

    public final AssetManager assets;
    public final String basePath;

    /**
     * Loaded tile definitions (tile key → definition). Populated by loadCache/
     * load and used by {@link #getTile(int)}.
     */
    public final Map<Integer, TileDefinition> tiles = new HashMap<>();
    /** Absolute paths of the page textures registered in the asset manager. */
    public final Set<String> loadedPaths = new HashSet<>();
    /**
     * Page table (index in the list == pageIndex stored in the TileEntry).
     * The cache and the XML parse build and read it in the same order.
     */
    public final List<String> paths = new ArrayList<>();
    public final Map<String, Integer> pathIndex = new HashMap<>();

    public TileLoader(AssetManager assets, String basePath) {
        this.assets = assets;
        this.basePath = basePath;
    }

    public void load() {
        FileHandle rootDir = Gdx.files.absolute(basePath);
        // Build a flat list of pack XML files and sort by absolute path
        List<FileHandle> xmlFiles = new ArrayList<>();
        for (FileHandle folder : rootDir.list()) {
            if (folder.isDirectory() && folder.name().startsWith("pack")) {
                for (FileHandle xmlFile : folder.list("xml")) {
                    if (DIGITS.matcher(xmlFile.nameWithoutExtension()).matches()) {
                        xmlFiles.add(xmlFile);
                    }
                }
            }
        }
        // Sorting fixes the order in which pages enter paths, so pageIndex values match across
        // runs. The comparison is lexical: ".../pack0/10.xml" sorts before ".../pack0/2.xml".
        xmlFiles.sort(Comparator.comparing(
                TileLoader::getAbsolutePath));

        // Attempts to load the serialized cache; if it fails/is invalid, builds normally
        // (two-phase parse + saves the cache at the end).
        File cacheFile = new File(rootDir.file(), "assets_data.dat");
        // On success the tiles come from the cache alone. No XML is parsed, and paths and
        // pathIndex stay empty.
        if (loadCache(cacheFile, xmlFiles)) return;

        XmlReader reader = new XmlReader();

        // Parse XMLs sequentially + enqueue atlas textures for
        // background loading
        List<XmlReader.Element> parsedRoots = new ArrayList<>();
        List<Integer> parsedPids = new ArrayList<>();

        for (FileHandle xmlFile : xmlFiles) {
            try {
                String xml = xmlFile.readString("UTF-8");
                // The XML may start with a BOM; the parser does not accept it
                // before the root element, so it is stripped first.
                if (!xml.isEmpty() && xml.charAt(0) == '\uFEFF') xml = xml.substring(1);
                XmlReader.Element root = reader.parse(xml);

                XmlReader.Element blk = root.getChildByName("blk");
                // A pack without a blk element, or whose getChildCount() is 0, is skipped before its textures
                // are registered, so it adds no pages.
                if (blk == null || blk.getChildCount() == 0) continue;

                int packId = root.getIntAttribute("pid");

                // Queues all atlas textures of this pack for loading and
                // registers their absolute paths in the page table.
                registerTextures(root, packId);
                // parsedRoots and parsedPids are appended together, so index i in one matches
                // index i in the other.
                parsedRoots.add(root);
                parsedPids.add(packId);

            } catch (Exception ex) {
                Gdx.app.error("TileLoader", "Falha ao parsear " + xmlFile.path(), ex);
            }
        }

        // Waits for all atlases to finish loading.
        assets.finishLoading();

        // Extract texture regions for every pack (and store its properties/frames),
        // and build the per-pack serialized representation for the cache (packs).
        List<TileRecord> packs = new ArrayList<>();
        for (int i = 0; i < parsedRoots.size(); i++) {
            int packId = parsedPids.get(i);
            try {
                Map<Integer, TileEntry> textureRegions = parseTileEntries(parsedRoots.get(i), packId);
                XmlReader.Element blkElement = parsedRoots.get(i).getChildByName("blk");
                appendPackTiles(blkElement, textureRegions, packId, packs);
            } catch (Exception ex) {
                Gdx.app.error("TileLoader", "Falha ao construir tiles pack=" + packId, ex);
            }
        }

        // The cache holds exactly what reached packs. A pack skipped or failed above is also
        // absent on runs served from the cache.
        saveCache(cacheFile, xmlFiles, packs);
    }

    /** Absolute path of a pack XML file, used as the sort key. */
    public static String getAbsolutePath(FileHandle fileHandle) {
        return fileHandle.file().getAbsolutePath();
    }

    /** Releases the page textures of this instance and the tile cache. */
    public void unloadTiles(AssetManager am) {
        for (String path : loadedPaths) {
            if (am.isLoaded(path, Texture.class)) am.unload(path);
        }
        // paths and pathIndex are not cleared, so page indices from earlier registrations keep
        // their values.
        loadedPaths.clear();
        tiles.clear();
    }

    /** Returns the tile definition for the given key (or null if absent). */
    public TileDefinition getTile(int id) {
        // Keys are id | packId << 8, as built in appendPackTiles. The cache path stores and
        // restores these keys unchanged.
        return tiles.get(id);
    }

    /**
     * Creates a sub-region of the texture whose UVs are pulled in by
     * {@code inset} texels on every side.
     */
    public static TextureRegion makeRegion(Texture texture, int x, int y, int width, int height, float inset) {
        TextureRegion region = new TextureRegion(texture, x, y, width, height);
        // Corrects U/V by 'inset' texels to prevent seams. inset <= 0 = full region
        // (no correction).
        float invWidth  = 1.0F / texture.getWidth();
        float invHeight = 1.0F / texture.getHeight();
        // Example: with getWidth() = 512, x = 0, width = 32 and inset 0.1, U runs from 0.1 / 512 ≈
        // 0.000195 to 31.9 / 512 ≈ 0.0623. A negative inset widens the range past the rectangle.
        region.setRegion((x + inset) * invWidth, (y + inset) * invHeight,
                (x + width  - inset) * invWidth, (y + height - inset) * invHeight);
        return region;
    }

    // Format version of the tiles cache section.
    private static final int FORMAT_VERSION = 1;

    /**
     * Deserializes the tiles section of assets_data.dat and populates
     * {@link #tiles}. Returns true if successful; false => the caller must
     * parse the XMLs normally (no cache/stale cache/corruption). The page
     * textures are loaded here before the texture regions are rebuilt.
     */
    public final boolean loadCache(File cacheFile, List<FileHandle> xmlFiles) {
        // null means there is no usable tiles section for this version and this list of XML files.
        // Nothing has been touched yet at that point.
        DataInputStream in = CacheStreams.readerFor(CacheFiles.read(cacheFile, "tiles"), FORMAT_VERSION, xmlFiles);
        if (in == null) return false;
        try {
            // Page table: absolute paths (index order = pageIndex)
            int pageCount = in.readInt();
            // A negative count throws NegativeArraySizeException, which the catch below turns into
            // an XML fallback.
            String[] pathArray = new String[pageCount];
            for (int i = 0; i < pageCount; i++) pathArray[i] = in.readUTF();

            // Queues all page textures and waits for them to load.
            for (String path : pathArray) {
                // The add() check queues each path only once, even if an earlier load on this
                // instance already queued it.
                if (loadedPaths.add(path)) assets.load(path, Texture.class);
            }
            assets.finishLoading();
            Texture[] pages = new Texture[pageCount];
            for (int i = 0; i < pageCount; i++) pages[i] = assets.get(pathArray[i], Texture.class);

            // Tile definitions: rebuilds the texture regions from the cached
            // page index and coordinates.
            int uploadCount = in.readInt();
            // Tiles are collected locally and merged only after the whole section is read, so a
            // corrupt section leaves tiles untouched. Pages queued above stay in loadedPaths.
            Map<Integer, TileDefinition> localTiles = new HashMap<>(uploadCount * 2);
            for (int i = 0; i < uploadCount; i++) {
                int id = in.readInt();
                int regionCount = in.readInt();
                TextureRegion[] regions = new TextureRegion[regionCount];
                int[] offsetX = new int[regionCount];
                int[] offsetY = new int[regionCount];
                for (int j = 0; j < regionCount; j++) {
                    int pageIdx = in.readInt();
                    int x = in.readInt();
                    int y = in.readInt();
                    int width = in.readInt();
                    int height = in.readInt();
                    offsetX[j] = in.readInt();
                    offsetY[j] = in.readInt();
                    // A pageIdx of -1 (a page with no index at parse time) or one past pageCount
                    // throws ArrayIndexOutOfBoundsException and causes the XML fallback.
                    regions[j] = makeRegion(pages[pageIdx], x, y, width, height, 0.1F);
                }

                int frameCount = in.readInt();
                float[] minDelays = new float[frameCount];
                for (int j = 0; j < frameCount; j++) minDelays[j] = in.readFloat();
                float[] maxDelays = new float[frameCount];
                for (int j = 0; j < frameCount; j++) maxDelays[j] = in.readFloat();

                // This order (flags, colorVariant, lightSetId, color) follows saveCache, not the
                // TileDefinition argument order, which takes colorVariant right after
                // solid.
                boolean solid = in.readBoolean();
                boolean climbable = in.readBoolean();
                boolean hazard = in.readBoolean();
                boolean highlightMode = in.readBoolean();
                boolean animateOnHighlightVar = in.readBoolean();
                int colorVariant = in.readInt();
                int lightSetId = in.readInt();
                // The components are read in r, g, b, a order, and only when the preceding boolean
                // is true.
                Color autoOverColor = in.readBoolean()
                        ? new Color(in.readFloat(), in.readFloat(), in.readFloat(), in.readFloat())
                        : null;
                localTiles.put(id, new TileDefinition(
                        id, regions, minDelays, maxDelays, offsetX, offsetY,
                        solid, colorVariant, climbable, hazard,
                        highlightMode, lightSetId, autoOverColor, animateOnHighlightVar));
            }

            tiles.putAll(localTiles);
            Gdx.app.log("TileLoader", "Tiles lidos do cache: " + localTiles.size());
            in.close();
            return true;
        } catch (Exception e) {
            // Stale schema/corrupted file => XML fallback (normal path).
            Gdx.app.error("TileLoader", "Seção de tiles corrompida, refazendo parse do XML", e);
            // Closing is attempted again here. A failure of the close itself is ignored, so the
            // method still returns false.
            try { in.close(); } catch (Exception ignored) {}
            return false;
        }
    }

    /**
     * Registers the atlas textures referenced by a pack XML in the asset manager
     * (non-blocking load) and in {@link #paths} (page table, same order as
     * parseTileEntries resolves them).
     */
    public final void registerTextures(XmlReader.Element root, int packId) {
        XmlReader.Element resources = root.getChildByName("res");
        if (resources == null) return;

        for (XmlReader.Element pagElement : resources.getChildrenByName("tx")) {
            String textureName = pagElement.getAttribute("f");
            FileHandle texturePath = AssetLocator.findTexture(basePath, textureName, packId);

            if (texturePath == null) {
                // Unlike parseTileEntries, which skips an unresolved texture, a missing texture
                // here aborts the whole pack; load() catches it.
                throw new MissingTextureException("Texture não encontrada: file=\"" + textureName + "\" pack=" + packId + " base=" + basePath);
            }

            String pageAbs = texturePath.file().getAbsolutePath();
            // A page shared by several packs is queued only once.
            if (loadedPaths.add(pageAbs)) {
                // Queues the atlas for loading
                assets.load(pageAbs, Texture.class);
            }
            // Registers the page index (insertion order of paths)
            if (!pathIndex.containsKey(pageAbs)) {
                pathIndex.put(pageAbs, paths.size());
                paths.add(pageAbs);
            }
        }
    }

    /**
     * Builds the tile map for a pack (must be called AFTER the atlases are
     * loaded by the asset manager).
     */
    public final Map<Integer, TileEntry> parseTileEntries(XmlReader.Element root, int packId) {
        Map<Integer, TileEntry> textureRegions = new HashMap<>();

        XmlReader.Element resources = root.getChildByName("res");
        if (resources == null) return textureRegions;

        for (XmlReader.Element pagElement : resources.getChildrenByName("tx")) {
            String textureName = pagElement.getAttribute("f");
            FileHandle texturePath = AssetLocator.findTexture(basePath, textureName, packId);

            if (texturePath == null) continue;

            String pageAbs = texturePath.file().getAbsolutePath();
            Texture pageTexture = assets.get(pageAbs, Texture.class);
            // This is null only if the page never went through registerTextures. The entry then
            // stores -1, which a cache read cannot resolve.
            Integer pageIndex = pathIndex.get(pageAbs);

            for (XmlReader.Element tileElement : pagElement.getChildrenByName("e")) {
                int id = tileElement.getIntAttribute("i");

                // "p" needs at least four comma-separated integers; e.g. "10,20,32,32" gives x 10,
                // y 20, width 32, height 32. Fewer parts or a non-number throws and drops the rest
                // of the pack.
                String[] positions = tileElement.getAttribute("p").split(",");
                int textureX = Integer.parseInt(positions[0]);
                int textureY = Integer.parseInt(positions[1]);
                int textureWidth = Integer.parseInt(positions[2]);
                int textureHeight = Integer.parseInt(positions[3]);

                TextureRegion textureRegion = makeRegion(pageTexture, textureX, textureY, textureWidth, textureHeight, 0.1F);

                // Without an "o" attribute the offset is 0,0. A value such as "5" with no comma
                // throws ArrayIndexOutOfBoundsException.
                String[] offsets = tileElement.getAttribute("o", "0,0").split(",");
                int offsetX = Integer.parseInt(offsets[0]);
                int offsetY = Integer.parseInt(offsets[1]);

                // A repeated "i" within the pack replaces the earlier entry. Ids here are per pack
                // and are not yet combined with packId.
                textureRegions.put(id, new TileEntry(
                        textureRegion, offsetX, offsetY,
                        pageIndex != null ? pageIndex : -1,
                        textureX, textureY, textureWidth, textureHeight));
            }
        }

        return textureRegions;
    }

    /**
     * Builds the tile definitions of one pack's block element (flags, frames,
     * frame delays and optional color) and stores them in {@link #tiles}.
     *
     * When {@code packs} is not null, also appends the serialized
     * representation of each tile for the cache, built from the same parsed
     * values, so a cached tile carries exactly the same properties/frame arrays.
     */
    public final void appendPackTiles(XmlReader.Element blkElement,
                                      Map<Integer, TileEntry> textureRegions, int packId,
                                      List<TileRecord> packs) {
        for (XmlReader.Element uplElement : blkElement.getChildrenByName("u")) {
            int id = uplElement.getIntAttribute("k");
            // e.g. fl = 5 sets solid and hazard only. Bits above 16 are
            // ignored.
            int flags = uplElement.getIntAttribute("fl", 0);
            boolean solid         = (flags & 1) != 0;
            boolean climbable     = (flags & 2) != 0;
            boolean hazard        = (flags & 4) != 0;
            boolean highlightMode = (flags & 8) != 0;
            boolean animateOnHighlightVar = (flags & 16) != 0;
            // This is -1 when the "c" attribute is absent.
            int attrColorVariant = uplElement.getIntAttribute("c", -1);

            int lightSetId = 0;
            Color autoOverColor = null;
            XmlReader.Element lg = uplElement.getChildByName("lg");
            if (lg != null) {
                // The format is "lightSetId,r,g,b,a" with channels in 0..255. For example,
                // "7,255,128,0,255" gives lightSetId 7 and color (1.0, ≈0.502, 0.0, 1.0).
                String[] parts = lg.getAttribute("v").split(",");
                lightSetId = Integer.parseInt(parts[0]);
                int r = Integer.parseInt(parts[1]);
                int g = Integer.parseInt(parts[2]);
                int b = Integer.parseInt(parts[3]);
                int a = Integer.parseInt(parts[4]);
                autoOverColor = new Color(r / 255.0F, g / 255.0F,
                        b / 255.0F, a / 255.0F);
            }

            // Frame elements; with more than one, each carries a delay range.
            Array<XmlReader.Element> frameElements = uplElement.getChildrenByName("d");
            // Only tiles with more than one frame read delays. Zero or one frame gets a single 0
            // delay.
            boolean multiFrame = frameElements.size > 1;

            Array<TextureRegion> regionArray = new Array<>();
            Array<Vector2> offsetArray = new Array<>();
            // Corresponding TileEntry instances (for the cache's frame refs).
            Array<TileEntry> entryArray = new Array<>();

            float[] minDelaysArray;
            float[] maxDelaysArray;

            if (multiFrame) {
                Array<Float> minDelays = new Array<>();
                Array<Float> maxDelays = new Array<>();
                for (XmlReader.Element frameElement : frameElements) {
                    int tileId = frameElement.getIntAttribute("i");
                    // A frame id missing from textureRegions gives a null entry and a
                    // NullPointerException. That drops this tile and all later tiles of the pack.
                    TileEntry entry = textureRegions.get(tileId);
                    regionArray.add(entry.region);
                    offsetArray.add(new Vector2(entry.offsetX, entry.offsetY));
                    entryArray.add(entry);

                    // Delays are in milliseconds. "150" gives 0.15 s for both bounds, and
                    // "100,250" or "100-250" gives 0.1 to 0.25 s. A negative single value contains
                    // "-" and is split, so it fails to parse.
                    String timeAttr = frameElement.getAttribute("w", "150");
                    float minSeconds;
                    float maxSeconds;

                    if (timeAttr.contains(",")) {
                        String[] parts = timeAttr.split(",");
                        minSeconds = Integer.parseInt(parts[0]) / 1000F;
                        maxSeconds = Integer.parseInt(parts[1]) / 1000F;
                    } else if (timeAttr.contains("-")) {
                        String[] parts = timeAttr.split("-");
                        minSeconds = Integer.parseInt(parts[0]) / 1000F;
                        maxSeconds = Integer.parseInt(parts[1]) / 1000F;
                    } else {
                        minSeconds = Integer.parseInt(timeAttr) / 1000F;
                        maxSeconds = minSeconds;
                    }
                    minDelays.add(minSeconds);
                    maxDelays.add(maxSeconds);
                }
                maxDelaysArray = new float[maxDelays.size];
                minDelaysArray = new float[minDelays.size];
                for (int j = 0; j < minDelays.size; j++) {
                    minDelaysArray[j] = minDelays.get(j);
                    maxDelaysArray[j] = maxDelays.get(j);
                }
            } else {
                // With no frame elements the tile gets an empty region array but still a
                // one-element delay array.
                XmlReader.Element frameElement = frameElements.size > 0 ? frameElements.get(0) : null;
                if (frameElement != null) {
                    int tileId = frameElement.getIntAttribute("i");
                    TileEntry entry = textureRegions.get(tileId);
                    regionArray.add(entry.region);
                    offsetArray.add(new Vector2(entry.offsetX, entry.offsetY));
                    entryArray.add(entry);
                }
                minDelaysArray = new float[]{0};
                maxDelaysArray = new float[]{0};
            }

            TextureRegion[] regions = regionArray.toArray(TextureRegion.class);
            int[] offsetX = new int[offsetArray.size];
            int[] offsetY = new int[offsetArray.size];
            for (int j = 0; j < offsetArray.size; j++) {
                offsetX[j] = (int) offsetArray.get(j).x;
                offsetY[j] = (int) offsetArray.get(j).y;
            }

            // Example: id 5 in pack 3 gives 5 | 768 = 773. Keys stay distinct only for ids 0..255;
            // id 256 in pack 0 and id 0 in pack 1 both give 256, and the later put replaces the
            // earlier.
            int tileKey = id | (packId << 8);
            tiles.put(tileKey, new TileDefinition(
                    tileKey, regions, minDelaysArray, maxDelaysArray,
                    offsetX, offsetY, solid, attrColorVariant,
                    climbable, hazard, highlightMode, lightSetId,
                    autoOverColor, animateOnHighlightVar));

            // Per-pack data for the cache. Uses the SAME parsed values
            // that fed the definition just above, so the serialization
            // reflects exactly the in-memory properties.
            if (packs != null) {
                TileRecord pd = new TileRecord();
                pd.tileKey = tileKey;
                pd.pageIndices = new int[entryArray.size];
                pd.xs = new int[entryArray.size];
                pd.ys = new int[entryArray.size];
                pd.widths = new int[entryArray.size];
                pd.heights = new int[entryArray.size];
                // These arrays are shared with the TileDefinition, not copied.
                pd.offsetX = offsetX;
                pd.offsetY = offsetY;
                // pageIndices, xs, ys, widths and heights get one element per frame, the same
                // count as offsetX and offsetY.
                for (int fi = 0; fi < entryArray.size; fi++) {
                    TileEntry e = entryArray.get(fi);
                    pd.pageIndices[fi] = e.pageIndex;
                    pd.xs[fi] = e.x;
                    pd.ys[fi] = e.y;
                    pd.widths[fi] = e.width;
                    pd.heights[fi] = e.height;
                }
                pd.minDelays = minDelaysArray;
                pd.maxDelays = maxDelaysArray;
                pd.solid = solid;
                pd.climbable = climbable;
                pd.hazard = hazard;
                pd.highlightMode = highlightMode;
                pd.animateOnHighlightVar = animateOnHighlightVar;
                pd.colorVariant = attrColorVariant;
                pd.lightSetId = lightSetId;
                pd.hasColor = autoOverColor != null;
                if (autoOverColor != null) {
                    pd.red = autoOverColor.r; pd.green = autoOverColor.g;
                    pd.blue = autoOverColor.b; pd.alpha = autoOverColor.a;
                }
                packs.add(pd);
            }
        }
    }

    /**
     * Serializes the page table and the tiles built by this load into
     * assets_data.dat. Best effort: a write failure does not invalidate the
     * loading already done (the cache is just not kept).
     */
    public final void saveCache(File cacheFile, List<FileHandle> xmlFiles, List<TileRecord> packs) {
        try {
            // This uses the same version and XML list that loadCache passes to CacheStreams.readerFor.
            CacheStreams.CacheWriter out = CacheStreams.newWriter(FORMAT_VERSION, xmlFiles);

            // Page table (absolute paths, in pageIndex order)
            out.writeInt(paths.size());
            for (String path : paths) out.writeUTF(path);

            out.writeInt(packs.size());
            for (TileRecord pd : packs) {
                out.writeInt(pd.tileKey);
                int frames = pd.pageIndices.length;
                out.writeInt(frames);
                for (int fi = 0; fi < frames; fi++) {
                    out.writeInt(pd.pageIndices[fi]);
                    out.writeInt(pd.xs[fi]);
                    out.writeInt(pd.ys[fi]);
                    out.writeInt(pd.widths[fi]);
                    out.writeInt(pd.heights[fi]);
                    out.writeInt(pd.offsetX[fi]);
                    out.writeInt(pd.offsetY[fi]);
                }
                // One count covers both delay arrays, since appendPackTiles always builds them
                // with the same length.
                out.writeInt(pd.minDelays.length);
                for (float value : pd.minDelays) out.writeFloat(value);
                for (float value : pd.maxDelays) out.writeFloat(value);
                out.writeBoolean(pd.solid);
                out.writeBoolean(pd.climbable);
                out.writeBoolean(pd.hazard);
                out.writeBoolean(pd.highlightMode);
                out.writeBoolean(pd.animateOnHighlightVar);
                out.writeInt(pd.colorVariant);
                out.writeInt(pd.lightSetId);
                out.writeBoolean(pd.hasColor);
                // The field order must match loadCache read for read.
                if (pd.hasColor) { out.writeFloat(pd.red); out.writeFloat(pd.green); out.writeFloat(pd.blue); out.writeFloat(pd.alpha); }
            }

            // Writes the tiles section of the cache file.
            CacheFiles.write(cacheFile, "tiles", out.toBytes());
        } catch (Exception e) {
            Gdx.app.error("TileLoader", "Falha ao gravar cache de tiles (não crítico)", e);
        }
    }

    /** Serialized representation of one tile for the cache (primitive fields). */
    public static class TileRecord {
        public int tileKey;              // id | packId<<8
        public int[] pageIndices, xs, ys, widths, heights;   // per frame (from the TileEntry)
        public int[] offsetX, offsetY;
        public float[] minDelays, maxDelays;
        public boolean solid, climbable, hazard, highlightMode, animateOnHighlightVar;
        public int colorVariant;         // attribute c
        public int lightSetId;           // lg.v[0] or 0
        public boolean hasColor;         // autoOverColor != null
        public float red, green, blue, alpha;   // autoOverColor components, only if hasColor
    }
}
