/*
 * Builds timed frame sequences ("light sets") from numbered XML files in the pack directories
 * under a base path, keyed by each set's "k" value. load first tries the "lights" section of the
 * binary cache. On a miss it parses every XML in two passes: it registers all textures with the
 * AssetManager, blocks once in finishLoading, and only then cuts regions and assembles sets.
 * texturePaths and textureIndices give each texture a stable index, so saveCache can write frames
 * as indices plus source rectangles, and loadCache reads that same layout back to rebuild regions
 * without the XML.
 */
package app.ui;

import com.badlogic.gdx.utils.XmlReader.Element;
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Carrega os conjuntos de lights ("lum") dos XMLs numerados dos diretórios "pack*"
 * dentro de basePath, usando a seção "lights" de assets_data.dat como cache binário.
 */
public class LightLoader {

    // Margem (em pixels) aplicada ao recorte das regiões de textura
    private static final float TEX_V_BORDER  = 0.1f;

    // Padrão para identificar arquivos numerados
    public static final Pattern DIGITS_PATTERN = Pattern.compile("\\d+");

    /**
     * Directory scanned for pack directories, and also passed to AssetLocator when texture names
     * are resolved.
     */
    public final String     basePath;
    public final AssetManager assets;

    // Conjuntos de lights carregados, por chave
    public final Map<Integer, LightSet> lightSets = new HashMap<>();

    // Texturas carregadas
    public final Set<String>           textureKeys = new HashSet<>();
    /**
     * Texture paths in first-registration order; a frame's textureIndex is its position here, and
     * saveCache writes the list in this order.
     */
    public final List<String>          texturePaths = new ArrayList<>();
    /**
     * Reverse lookup from a path to its position in texturePaths, used so each path is listed only
     * once.
     */
    public final Map<String, Integer>  textureIndices = new HashMap<>();

    public LightLoader(AssetManager assets, String basePath) {
        this.assets   = assets;
        this.basePath = basePath;
    }

    // ─── helper de baixo nível ───────────────────────
    public static String pathOf(FileHandle fh) {
        return fh.file().getAbsolutePath();
    }

    // ── Carregamento ─────────────────────────────────────────────────────────
    /**
     * Carrega os lights a partir do cache ou, se ele for inválido, dos XMLs.
     */
    public void load() {
        FileHandle        base      = Gdx.files.absolute(basePath);
        // This list is also the cache's source list: readerFor compares it against the header
        // entry by entry in order, so the sort must give the same order between runs or every load
        // misses the cache.
        List<FileHandle>  packFiles = new ArrayList<>();

        // ─── Coleta dos XMLs de lights ───
        for (FileHandle pack : base.list()) {

            // filtra apenas diretórios de pacotes ("pack*")
            if (!pack.isDirectory() || !pack.name().startsWith("pack")) continue;

            // Only .xml files directly inside each pack directory are considered; 12.xml
            // qualifies, while 12a.xml or light.xml is skipped because the whole base name must be
            // digits.
            for (FileHandle f : pack.list("xml")) {

                // filtra apenas arquivos com nome numérico
                if (DIGITS_PATTERN.matcher(f.nameWithoutExtension()).matches())
                    packFiles.add(f);
            }
        }

        // Ordena os arquivos coletados
        packFiles.sort(Comparator.comparing(new PackFileOrder()));

        // ─── Cache binário ───
        File cacheFile = new File(base.file(), "assets_data.dat");

        // tenta usar a seção "lights" do cache
        if (loadCache(cacheFile, packFiles))
            return;

        // Parsed roots and their pid values are kept in parallel lists, so the second pass can
        // build lights after all textures are loaded.
        XmlReader        reader = new XmlReader();
        List<Element> lums   = new ArrayList<>();
        List<Integer>    pids   = new ArrayList<>();

        // Parseia cada XML; erros são registrados e o arquivo é ignorado
        for (FileHandle f : packFiles) {
            try {
                String xml = f.readString("UTF-8");
                // A leading byte-order mark is dropped so the parser sees the root element first.
                if (!xml.isEmpty() && xml.charAt(0) == '\uFEFF') xml = xml.substring(1);

                Element root = reader.parse(xml);
                // Files without a "lum" child contribute nothing: their textures are not
                // registered and they get no pid entry.
                if (root.getChildByName("lum") == null) continue;

                // getInt throws when "pid" is absent or not numeric, which lands in the catch and
                // skips the file.
                int pid = root.getInt("pid");
                registerTextures(root, pid);
                lums.add(root);
                pids.add(pid);
            } catch (Exception e) {
                Gdx.app.error("LightLoader", "Erro ao parsear " + f.path(), e);
            }
        }
        // Blocks until every texture queued by registerTextures is loaded; buildLights calls
        // assets.get, which needs the texture to be loaded already.
        assets.finishLoading();

        // LightSetRecords coletados para persistir no cache binário
        List<LightSetRecord> capturedPacks = new ArrayList<>();

        // monta lights com texturas já carregadas
        for (int i = 0; i < lums.size(); i++) {
            int pid = pids.get(i);
            // An exception from one pack is logged and the loop moves on; sets of that pack
            // collected before the failure remain in lightSets and in capturedPacks.
            try {
                Map<Integer, Light> lights = buildLights(lums.get(i), pid);
                collectSets(lums.get(i).getChildByName("lum"), lights, capturedPacks);
            } catch (Exception e) {
                Gdx.app.error("LightLoader", "Erro ao construir lights pack=" + pid, e);
            }
        }

        // grava o cache (falhas não são críticas)
        saveCache(cacheFile, packFiles, capturedPacks);
    }

    // ── Registro de texturas ──────────────────────────────────────────────────

    public static String absolutePathOf(FileHandle fh) { return pathOf(fh); }

    /**
     * Registra no AssetManager as texturas de "res"; falha se alguma não existir.
     */
    public final void registerTextures(Element root, int pid) {
        // Returns without work when there is no "res" element. Throws on the first "tx" file that
        // AssetLocator cannot find, which aborts that file in load; textures registered before it
        // stay queued.
        Element res = root.getChildByName("res");
        if (res == null) return;

        for (Element tx : res.getChildrenByName("tx")) {
            String fName = tx.getAttribute("f");
            FileHandle fh = AssetLocator.findTexture(basePath, fName, pid);

            if (fh == null)
                throw new GdxRuntimeException("Texture não encontrada: file=\"" + fName + "\" pack=" + pid + " base=" + basePath);

            String texKey = pathOf(fh);
            // add returns false for a path already queued, so a texture shared by several packs is
            // loaded only once.
            if (textureKeys.add(texKey))
                assets.load(texKey, Texture.class);

            // registra o caminho uma única vez para serialização
            if (!textureIndices.containsKey(texKey)) {
                // The index is taken before the add, so the first path gets 0, the second 1, and
                // so on.
                textureIndices.put(texKey, texturePaths.size());
                texturePaths.add(texKey);
            }
        }
    }

    // Constrói os lights após finishLoading
    public final Map<Integer, Light> buildLights(Element root, int pid) {
        // Light ids come from each "e" element's "i" attribute and are local to this pack; a
        // repeated id within the pack replaces the earlier Light.
        Map<Integer, Light> lights = new HashMap<>();
        Element res = root.getChildByName("res");
        if (res == null) return lights;

        for (Element tx : res.getChildrenByName("tx")) {
            String fName = tx.getAttribute("f");
            FileHandle fh = AssetLocator.findTexture(basePath, fName, pid);

            // Unresolvable textures are skipped here; on the XML path registerTextures has already
            // thrown for them before this runs.
            if (fh == null) continue;

            String texKey = pathOf(fh);
            Texture texture = assets.get(texKey, Texture.class);
            // Null when the path was never registered, which becomes textureIndex -1 in the Light
            // below.
            Integer texIdx = textureIndices.get(texKey);

            for (Element e : tx.getChildrenByName("e")) {
                int id = e.getInt("i");
                // "p" holds the source rectangle as x,y,width,height; p="64,0,32,48" cuts the
                // frame at x 64, y 0, 32 wide and 48 high.
                String[] parts = e.getAttribute("p").split(",");

                // Dados para cache de regions
                int srcX = Integer.parseInt(parts[0]);
                int srcY = Integer.parseInt(parts[1]);
                int srcW = Integer.parseInt(parts[2]);
                int srcH = Integer.parseInt(parts[3]);

                TextureRegion region = createRegion(texture, srcX, srcY, srcW, srcH, TEX_V_BORDER);

                // "o" is an optional x,y draw offset, defaulting to 0,0.
                String[] offsetParts = e.getAttribute("o", "0,0").split(",");
                int offsetX = Integer.parseInt(offsetParts[0]);
                int offsetY = Integer.parseInt(offsetParts[1]);

                lights.put(id, new Light(region, offsetX, offsetY, texIdx != null ? texIdx : -1, srcX, srcY, srcW, srcH));
            }
        }
        return lights;
    }

    // ─── helper para frames ──────────────────────────
    public static TextureRegion createRegion(Texture tex, int x, int y, int w, int h, float margin) {
        // The integer constructor sets the region's pixel rectangle. setRegion then replaces its
        // texture coordinates with ones pulled in by margin pixels on every side. For example,
        // with a texture 256 wide, x 10, w 32 and margin 0.1, u = 10.1/256 ≈ 0.0395 and u2 =
        // 41.9/256 ≈ 0.1637.
        TextureRegion r = new TextureRegion(tex, x, y, w, h);
        float inW  = 1f / tex.getWidth();
        float inH  = 1f / tex.getHeight();

        r.setRegion((x + margin) * inW, (y + margin) * inH, (x + w - margin) * inW, (y + h - margin) * inH);

        return r;
    }

    /**
     * Each "s" child of lum becomes one LightSet. Its frames are the set's "d" children in
     * document order, each naming a Light by its "i" attribute. When capturedPacks is not null, a
     * matching LightSetRecord is appended for the cache.
     */
    public final void collectSets(Element lum, Map<Integer, Light> lights, List<LightSetRecord> capturedPacks) {
        for (Element s : lum.getChildrenByName("s")) {
            int key = s.getInt("k");

            Array<Element> frames = s.getChildrenByName("d");

            Array<TextureRegion> regs  = new Array<>();
            Array<IntPair>       offs  = new Array<>();
            Array<Float>         durs  = new Array<>();
            Array<Light>         srcs  = new Array<>(); // para o cache binário

            for (Element d : frames) {
                // A "d" naming an id absent from lights yields null and a NullPointerException on
                // the next line. That ends this call, and load logs it for the whole pack.
                Light l = lights.get(d.getInt("i"));
                regs.add(l.region);
                offs.add(new IntPair(l.offsetX, l.offsetY));
                srcs.add(l);

                // Duration in milliseconds, 150 when "w" is absent; "80,120" and "80-120" both
                // keep 80, giving 0.08 seconds.
                String w = d.getAttribute("w", "150");
                // normaliza formatos de duração (vírgula ou hífen → primeiro valor)
                if      (w.contains(",")) w = w.split(",")[0];
                else if (w.contains("-")) w = w.split("-")[0];
                // parseInt throws on any other non-integer form, such as "80.5", which ends this
                // call in the same way as a missing light.
                durs.add(Integer.parseInt(w) / 1000f);
            }

            TextureRegion[] regArr = regs.toArray(TextureRegion.class);
            // durArr, offX and offY have one entry per frame, in the same order as regArr.
            float[]         durArr = new float[durs.size];
            for (int i = 0; i < durs.size; i++) durArr[i] = durs.get(i);

            int[] offX = new int[offs.size], offY = new int[offs.size];
            for (int i = 0; i < offs.size; i++) { offX[i] = (int) offs.get(i).x; offY[i] = (int) offs.get(i).y; }

            LightSet lightSet = new LightSet(key, regArr, durArr, offX, offY);
            // A later set with the same key replaces the earlier one here. Both records still go
            // to capturedPacks, and loadCache replays them in the same order, so the later set
            // also wins there.
            lightSets.put(key, lightSet);

            if (capturedPacks != null) {
                LightSetRecord pack = new LightSetRecord();
                pack.setId = key;
                pack.textureIndices = new int[srcs.size];
                pack.srcXs = new int[srcs.size];
                pack.srcYs = new int[srcs.size];
                pack.srcWidths = new int[srcs.size];
                pack.srcHeights = new int[srcs.size];
                // The offset and duration arrays are the same instances given to the LightSet, not
                // copies.
                pack.offsetXs = offX;
                pack.offsetYs = offY;
                for (int i = 0; i < srcs.size; i++) {
                    Light l = srcs.get(i);
                    pack.textureIndices[i] = l.textureIndex;
                    pack.srcXs[i] = l.srcX;
                    pack.srcYs[i] = l.srcY;
                    pack.srcWidths[i] = l.srcWidth;
                    pack.srcHeights[i] = l.srcHeight;
                }
                pack.durations = durArr;
                capturedPacks.add(pack);
            }
        }
    }

    // ── release ──────────────────────────────────────────────────────────────

    public void release(AssetManager manager) {
        // ─── Descarrega as texturas registradas antes de limpar ───
        for (String k : textureKeys) if (manager.contains(k, Texture.class)) manager.unload(k);
        // Clearing the index bookkeeping means texture numbering starts again from 0 on the next
        // registration.
        textureKeys.clear();
        texturePaths.clear();
        textureIndices.clear();
        lightSets.clear();
    }

    //// Accessors ////

    public LightSet getLightSet(int id) { return lightSets.get(id); }

    // ═══════════════════════════════════════════════════════════════════════════
    // Cache binário
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Estruturas intermediárias para serialização
     */
    public static class Light {
        /**
         * A frame parsed from an "e" element; besides the region it keeps its source rectangle and
         * texture index, so the frame can be written to the cache and cut again on load.
         */
        public final TextureRegion region;
        public final int offsetX, offsetY;
        public final int textureIndex; // Índice em texturePaths
        public final int srcX, srcY, srcWidth, srcHeight; // dados para recriar a region

        public Light(TextureRegion r, int offX, int offY, int texIdx, int srcX, int srcY, int srcW, int srcH) {
            region = r; offsetX = offX; offsetY = offY; textureIndex = texIdx;
            this.srcX = srcX; this.srcY = srcY; this.srcWidth = srcW; this.srcHeight = srcH;
        }
    }

    /**
     * Cache form of one LightSet: setId plus per-frame parallel arrays indexed by frame. saveCache
     * takes the frame count from textureIndices, so all seven frame arrays must share one length.
     */
    public static class LightSetRecord {
        public int setId;
        public int[] textureIndices;
        public int[] srcXs, srcYs, srcWidths, srcHeights;
        public int[] offsetXs, offsetYs;
        public float[] durations;

        public LightSetRecord() {}
    }

    /**
     * Returns true only after the whole section has been read and its sets published. Textures are
     * queued and loaded before any region is cut, because createRegion needs the Texture objects.
     */
    public final boolean loadCache(File cache, List<FileHandle> packFiles) {
        // Version 1 must match the version saveCache passes to newWriter. readerFor returns null
        // on null bytes, a different version or a changed source list, and load then takes the XML
        // path.
        DataInputStream din = CacheStreams.readerFor(CacheFiles.read(cache, "lights"), 1, packFiles);
        if (din == null) return false;

        try {
            // ─── 1. Lê paths de texturas ────────────────────────────────────
            int texCount = din.readInt();
            // The path order here defines the texture indices used by the frame records below.
            String[] paths = new String[texCount];
            for (int i = 0; i < texCount; i++) paths[i] = din.readUTF();

            // ─── 2. Carrega texturas no AssetManager ────────────────────────
            for (String p : paths) if (textureKeys.add(p)) assets.load(p, Texture.class);
            assets.finishLoading();
            Texture[] cachedTextures = new Texture[texCount];
            for (int i = 0; i < texCount; i++) cachedTextures[i] = assets.get(paths[i], Texture.class);

            // ─── 3. Lê os conjuntos ─────────────────────────────────────────
            int packCount = din.readInt();
            // Sets go into a local map first, so a read failure midway leaves lightSets as it was.
            Map<Integer, LightSet> locals = new HashMap<>(packCount * 2);

            for (int i = 0; i < packCount; i++) {
                int setId = din.readInt();
                int count = din.readInt();
                TextureRegion[] regs = new TextureRegion[count];
                int[] offXs = new int[count], offYs = new int[count];

                // Each frame is seven ints (texture index, x, y, width, height, offset x, offset
                // y) in the order saveCache writes them.
                for (int j = 0; j < count; j++) {
                    // recria a region
                    int texIdx = din.readInt();
                    int srcX = din.readInt();
                    int srcY = din.readInt();
                    int srcW = din.readInt();
                    int srcH = din.readInt();
                    int offX = din.readInt();
                    int offY = din.readInt();
                    offXs[j] = offX;
                    offYs[j] = offY;

                    // A texIdx of -1 or at least texCount throws ArrayIndexOutOfBoundsException,
                    // which is handled like any other corrupt data below.
                    regs[j] = createRegion(cachedTextures[texIdx], srcX, srcY, srcW, srcH, TEX_V_BORDER);
                }

                // Durations carry their own count rather than reusing the frame count.
                int durCount = din.readInt();
                float[] durs = new float[durCount];
                for (int j = 0; j < durCount; j++) durs[j] = din.readFloat();

                locals.put(setId, new LightSet(setId, regs, durs, offXs, offYs));
            }

            // ─── 4. Publica os conjuntos lidos ──────────────────────────────
            lightSets.putAll(locals);
            Gdx.app.log("LightLoader", "Lights lidos do cache: " + locals.size());

            din.close();
            return true;

        } catch (Exception e) {
            // Any exception, including a truncated stream, falls back to re-parsing; textures
            // already queued stay in textureKeys.
            Gdx.app.error("LightLoader", "Seção de lights corrompida, refazendo parse do XML", e);
            try { din.close(); } catch (Exception ignore) {}
            return false;
        }
    }

    /**
     * Writes the header for packFiles, then the texture paths, then each record's frames and
     * durations, in exactly the layout loadCache reads. Any error is only logged, so load still
     * ends normally.
     */
    public final void saveCache(File cache, List<FileHandle> packFiles, List<LightSetRecord> packs) {
        try {
            // ─── Cabeçalho com versão e arquivos de origem ───
            CacheStreams.CacheWriter out = CacheStreams.newWriter(1, packFiles);

            // Paths de texturas (coletados durante load)
            out.writeInt(texturePaths.size());
            // Written in texturePaths order, so the index stored in each frame points at the
            // matching path.
            for (String p : texturePaths) out.writeUTF(p);

            // Packs
            out.writeInt(packs.size());
            for (LightSetRecord pk : packs) {
                out.writeInt(pk.setId);
                // The frame count comes from textureIndices.length, and the other six frame arrays
                // are read at the same indices.
                out.writeInt(pk.textureIndices.length);
                for (int j = 0; j < pk.textureIndices.length; j++) {
                    out.writeInt(pk.textureIndices[j]);
                    out.writeInt(pk.srcXs[j]);
                    out.writeInt(pk.srcYs[j]);
                    out.writeInt(pk.srcWidths[j]);
                    out.writeInt(pk.srcHeights[j]);
                    out.writeInt(pk.offsetXs[j]);
                    out.writeInt(pk.offsetYs[j]);
                }
                out.writeInt(pk.durations.length);
                for (float d : pk.durations) out.writeFloat(d);
            }

            // The bytes are built completely in memory before CacheFiles.write is called, so a
            // failure while encoding never reaches the file.
            CacheFiles.write(cache, "lights", out.toBytes());
        } catch (Exception e) {
            Gdx.app.error("LightLoader", "Falha ao gravar cache de lights (não crítico)", e);
        }
    }
}
