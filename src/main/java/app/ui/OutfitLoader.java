package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.XmlReader;

import java.io.DataInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * XML de outfit -> OutfitSet em RAM, com cache de assets.
 *
 * Lê os XMLs de outfit (packN/<número>.xml), monta os conjuntos completos
 * (tiles -> grupos -> camadas) e mantém tudo em memória.
 *
 * CACHE DE ASSETS: o resultado (outfits + caminhos das texturas) é serializado
 * na seção "outfits" de <folder>/assets_data.dat, junto com a lista de XMLs.
 * Se o cache for aceito, a montagem é pulada e os outfits são lidos direto dele.
 */
public class OutfitLoader {

    public final AssetManager am;
    public final String folder;
    public final int w;   // largura de referência usada para espelhar peças
    public final int h;

    /** id global do outfit -> conjunto montado. Populado por load(). */
    public final Map<Integer, OutfitSet> outfits = new HashMap<>();

    public OutfitLoader(AssetManager am, String folder, int w, int h) {
        this.am = am;
        this.folder = folder;
        this.w = w;
        this.h = h;
    }

    /** Conjunto do outfit pelo id global (pack << 8 | k) ou null se não existir. */
    public OutfitSet getOutfit(int id) {
        return outfits.get(id);
    }

    /** Indexa os XMLs numéricos de todas as pastas pack*. Carrega texturas e monta os outfits. */
    public void load() {
        // percorre as pastas pack* e seus XMLs de nome numérico
        FileHandle root = Gdx.files.absolute(folder);
        List<FileHandle> xmlFiles = new ArrayList<>();
        for (FileHandle f : root.list()) {
            if (!f.isDirectory() || !f.name().startsWith("pack")) continue;
            for (FileHandle x : f.list("xml")) {
                if (OutfitLoader.NUMBER_PATTERN.matcher(x.nameWithoutExtension()).matches()) {
                    xmlFiles.add(x);
                }
            }
        }
        // The same list is passed to the cache reader and writer, so it is sorted by absolute path
        // to keep the order independent of directory listing order.
        xmlFiles.sort(Comparator.comparing((FileHandle x) -> x.file().getAbsolutePath()));

        File cacheFile = new File(root.file(), "assets_data.dat");

        // caminho rápido: cache válido -> outfits já prontos, sem tocar XML
        if (loadCache(cacheFile, xmlFiles)) return;

        // caminho lento: parse XML + montagem (depois grava o cache)
        XmlReader reader = new XmlReader();
        List<XmlReader.Element> docs = new ArrayList<>();
        List<Integer> packIds = new ArrayList<>();

        // passada 1: para cada XML registra suas texturas no gerenciador de assets
        for (FileHandle x : xmlFiles) {
            try {
                String text = x.readString("UTF-8");
                // A leading byte order mark is stripped before the XML is handed to the parser.
                if (!text.isEmpty() && text.charAt(0) == '\ufeff') {
                    text = text.substring(1);
                }
                XmlReader.Element root2 = reader.parse(text);
                XmlReader.Element gar = root2.getChildByName("gar");
                // Documents without gar are skipped before any of their textures are registered.
                if (gar == null) continue;
                int pack = root2.getIntAttribute("pid");
                // A missing texture throws here and drops the whole document, but textures
                // registered before the throw stay in textureKeys and textureList.
                collectTextures(root2, pack);
                docs.add(root2);
                packIds.add(pack);
            } catch (Exception e) {
                Gdx.app.error("OutfitLoader", "Falha ao parsear XML: " + e.getMessage(), e);
            }
        }

        // carrega todas as texturas registradas de uma vez
        am.finishLoading();

        // lista achatada (outfit -> grupos -> camadas -> peças) no formato do
        // cache; gravada para evitar remontar no próximo start.
        List<Outfit> built = new ArrayList<>();

        // passada 2: parseia tiles + monta os outfits (texturas já carregadas)
        for (int d = 0; d < docs.size(); d++) {
            XmlReader.Element root2 = docs.get(d);
            int pack = packIds.get(d);
            try {
                Map<Integer, Tile> tiles = loadTiles(root2, pack);
                XmlReader.Element gar = root2.getChildByName("gar");
                buildOutfits(gar, tiles, pack, built);
            } catch (Exception e) {
                Gdx.app.error("OutfitLoader",
                        "Falha ao construir outfits pack=" + pack + ": " + e.getMessage(), e);
            }
        }
        // The cache is written even when some documents failed. Their outfits are simply absent
        // from it.
        saveCache(cacheFile, xmlFiles, built);
    }

    /** Registra no gerenciador de assets as texturas referenciadas por um doc e as indexa. */
    public final void collectTextures(XmlReader.Element root, int pack) {
        XmlReader.Element res = root.getChildByName("res");
        if (res == null) return;
        for (XmlReader.Element tx : res.getChildrenByName("tx")) {
            String file = tx.getAttribute("f");
            FileHandle png = AssetLocator.findTexture(folder, file, pack);
            if (png == null) {
                throw new MissingTextureException("Texture não encontrada: " + file + " (pack " + pack + ")");
            }
            String rawPath = png.file().getAbsolutePath();
            // textureKeys records what releaseTextures will unload. The index below gives each
            // distinct path one position in textureList, and that position is what ends up in
            // Tile.textureIndex and in the cache.
            if (textureKeys.add(rawPath)) am.load(rawPath, Texture.class);

            if (!textureIndex.containsKey(rawPath)) {
                textureIndex.put(rawPath, textureList.size());
                textureList.add(rawPath);
            }
        }
    }

    /** Região da textura com as coordenadas UV recuadas em inset texels em cada borda. */
    public static TextureRegion createRect(Texture texture, int x, int y, int width, int height, float inset) {
        TextureRegion region = new TextureRegion(texture, x, y, width, height);
        // UVs are pulled inward by inset texels. For example, with x 10, width 20, inset 0.1 and
        // getWidth() returning 256, the horizontal range is 10.1/256 to 29.9/256.
        float invW = 1.0F / texture.getWidth();
        float invH = 1.0F / texture.getHeight();
        region.setRegion((x + inset) * invW, (y + inset) * invH,
                (x + width - inset) * invW, (y + height - inset) * invH);
        return region;
    }

    /**
     * TILES: res/tx/e -> tiles[id] = região + offsets. Cada XML de outfit traz
     * seus próprios <tx>, então só os tiles deste documento são carregados.
     */
    public final Map<Integer, Tile> loadTiles(XmlReader.Element outfitRoot, int pref) {
        Map<Integer, Tile> tiles = new HashMap<>();
        XmlReader.Element res = outfitRoot.getChildByName("res");
        if (res == null) {
            return tiles;
        }
        for (XmlReader.Element tx : res.getChildrenByName("tx")) {
            String file = tx.getAttribute("f");
            FileHandle png = AssetLocator.findTexture(folder, file, pref);
            // Unlike collectTextures, a texture that cannot be found is skipped silently here.
            if (png == null) continue;
            String rawPath = png.file().getAbsolutePath();
            Texture tex = am.get(rawPath, Texture.class);
            // A path absent from textureIndex is recorded as -1. loadCache reads this field back
            // as an index into its texture array.
            Integer pageIdx = textureIndex.get(rawPath);
            for (XmlReader.Element e : tx.getChildrenByName("e")) {
                int tid = e.getIntAttribute("i");
                // p must hold at least four comma-separated integers. A bad entry throws and
                // aborts every outfit of this document in pass 2.
                String[] p = e.getAttribute("p").split(",");
                int sx = Integer.parseInt(p[0]);
                int sy = Integer.parseInt(p[1]);
                int sw = Integer.parseInt(p[2]);
                int sh = Integer.parseInt(p[3]);
                TextureRegion reg = createRect(tex, sx, sy, sw, sh, 0.1f);
                // When o is absent, the offset defaults to 0,0.
                String[] o = e.getAttribute("o", "0,0").split(",");
                int ox = Integer.parseInt(o[0]);
                int oy = Integer.parseInt(o[1]);
                tiles.put(tid, new Tile(reg, ox, oy,
                        pageIdx != null ? pageIdx : -1, sx, sy, sw, sh));
            }
        }
        return tiles;
    }

    /**
     * CONJUNTOS: gar/w (<k>) -> <lp> -> <d> peças com modificadores. Constrói
     * outfits indexados por (pack << 8 | k) e, se built != null, espelha a
     * mesma lista no formato achatado gravado no cache.
     */
    public final void buildOutfits(XmlReader.Element gar, Map<Integer, Tile> tiles,
                                   int pref, List<Outfit> built) {
        for (XmlReader.Element outfitEl : gar.getChildrenByName("w")) {
            int outfitId = outfitEl.getIntAttribute("k");
            // grupoId -> camadaId -> peças (ordem de inserção, depois ordenadas por profundidade)
            Map<Integer, Map<Integer, List<Sprite>>> byGroup = new HashMap<>();

            for (XmlReader.Element lp : outfitEl.getChildrenByName("lp")) {
                // k must hold at least three comma-separated integers: depth, layer and group.
                String[] key = lp.getAttribute("k").split(",");
                // The depth is passed as Sprite's depth argument and later sorted on. The layer
                // value here is only used as a map key.
                int depth = Integer.parseInt(key[0]);   // ordem da peça dentro da camada
                int layer = Integer.parseInt(key[1]);   // camada no grupo (a partir de 1)
                int group = Integer.parseInt(key[2]);   // id do grupo
                for (XmlReader.Element d : lp.getChildrenByName("d")) {
                    Tile tile = tiles.get(d.getIntAttribute("i"));
                    if (tile == null) continue;
                    // modificadores separados por vírgula; o segundo campo é o espelhamento horizontal
                    String mod = d.getAttribute("t", "0,0,0,0,0");
                    String[] mods = mod.split(",");
                    boolean flipH = mods.length > 1 && "1".equals(mods[1]);
                    int animModel = d.getIntAttribute("m", 0);
                    // A new TextureRegion is built from the tile's region for each piece, and any flip is
                    // applied only to that new region.
                    TextureRegion reg = new TextureRegion(tile.region);
                    int x = tile.offsetX;
                    if (flipH) {
                        reg.flip(true, false);
                        // espelha em relação à largura de referência
                        x = w - reg.getRegionWidth() - x;
                    }
                    byGroup.computeIfAbsent(group, k -> new HashMap<>())
                            .computeIfAbsent(layer, k -> new ArrayList<>())
                            .add(new Sprite(reg, x, tile.offsetY, depth, mod, animModel, tile));
                }
            }

            // achata por grupo/camada ordenado por profundidade -> arrays p/ o draw
            Map<Integer, OutfitSet.Group> groups = new HashMap<>();
            // When built is null, only the in-memory outfits are produced and no flat copy is
            // kept.
            List<Group> builtGroups = built != null ? new ArrayList<>() : null;
            for (Map.Entry<Integer, Map<Integer, List<Sprite>>> ge : byGroup.entrySet()) {
                int groupId = ge.getKey();
                Map<Integer, List<Sprite>> layers = ge.getValue();
                // Layers are numbered from 1, and the highest key sets the array size. Any missing
                // numbers below it become empty layers with alpha 0. Keys of 0 or below are never
                // visited by the loop and are dropped.
                int nLayers = Collections.max(layers.keySet());
                TextureRegion[][] regions = new TextureRegion[nLayers][];
                IntPair[][] positions = new IntPair[nLayers][];
                String[][] datas = new String[nLayers][];
                int[][] layerOrders = new int[nLayers][];
                int[][] varsFlat = new int[nLayers][];
                float[] alphas = new float[nLayers];
                Layer[] builtLayers = built != null ? new Layer[nLayers] : null;
                for (int L = 1; L <= nLayers; L++) {
                    List<Sprite> list = layers.get(L);
                    if (list == null || list.isEmpty()) {
                        regions[L - 1] = new TextureRegion[0];
                        positions[L - 1] = new IntPair[0];
                        datas[L - 1] = new String[0];
                        layerOrders[L - 1] = new int[0];
                        varsFlat[L - 1] = new int[0];
                        alphas[L - 1] = 0;
                        if (builtLayers != null) {
                            Layer bl = new Layer();
                            bl.alpha = 0f;
                            bl.parts = new Part[0];
                            builtLayers[L - 1] = bl;
                        }
                        continue;
                    }
                    // Pieces are sorted by depth. List.sort is stable, so pieces with equal depth
                    // keep their order from the XML.
                    list.sort(Comparator.comparingInt(s -> s.depth));
                    int n = list.size();
                    TextureRegion[] r = new TextureRegion[n];
                    IntPair[] pos = new IntPair[n];
                    String[] d = new String[n];
                    int[] lo = new int[n];                // ordem de profundidade (s.depth)
                    int[] ag = new int[n];             // variante de animação da peça
                    Part[] bp = builtLayers != null ? new Part[n] : null;
                    for (int i = 0; i < n; i++) {
                        Sprite s = list.get(i);
                        r[i] = s.region;
                        pos[i] = new IntPair(s.x, s.y);
                        d[i] = s.modifiers;
                        lo[i] = s.depth;
                        ag[i] = s.variant;
                        if (bp != null) {
                            Part pt = new Part();
                            pt.textureIndex = s.tile.textureIndex;
                            pt.srcX = s.tile.srcX;
                            pt.srcY = s.tile.srcY;
                            pt.srcW = s.tile.srcW;
                            pt.srcH = s.tile.srcH;
                            pt.x = s.x;
                            pt.y = s.y;
                            pt.data = s.modifiers;
                            pt.layer = s.depth;
                            pt.variant = s.variant;
                            bp[i] = pt;
                        }
                    }
                    regions[L - 1] = r;
                    positions[L - 1] = pos;
                    datas[L - 1] = d;
                    layerOrders[L - 1] = lo;
                    varsFlat[L - 1] = ag;
                    // Layers that have pieces get alpha 0.1, while empty layers keep 0. The cache
                    // stores the same value per layer.
                    alphas[L - 1] = 0.1f;
                    if (builtLayers != null) {
                        Layer bl = new Layer();
                        bl.alpha = 0.1f;
                        bl.parts = bp;
                        builtLayers[L - 1] = bl;
                    }
                }
                groups.put(groupId, new OutfitSet.Group(regions, positions, datas, layerOrders,
                        varsFlat, alphas, true, false, 0, null));
                if (builtGroups != null) {
                    Group bg = new Group();
                    bg.id = groupId;
                    bg.layers = builtLayers;
                    builtGroups.add(bg);
                }
            }
            // The global id packs the pack number above the low 8 bits, so only k values 0 to 255
            // keep ids from different packs apart. For example, pack 3 with k 5 gives 3 * 256 + 5
            // = 773, and getOutfit must be called with that same combined value.
            int globalId = (pref << 8) | outfitId;
            outfits.put(globalId, new OutfitSet(globalId, groups));
            if (built != null) {
                Outfit bo = new Outfit();
                bo.id = globalId;
                bo.groups = builtGroups;
                built.add(bo);
            }
        }
    }

    /** Texturas registradas por este loader; liberadas em releaseTextures. */
    public final Set<String> textureKeys = new HashSet<>();

    /** Caminhos de textura por índice (Tile.textureIndex), na ordem gravada no cache. */
    public final List<String> textureList = new ArrayList<>();
    public final Map<String, Integer> textureIndex = new HashMap<>();

    public static final Pattern NUMBER_PATTERN = Pattern.compile("\\d+");

    /** Tenta carregar outfits do cache. Já carrega as texturas no gerenciador de assets. */
    public final boolean loadCache(File cache, List<FileHandle> xmlFiles) {
        // The version 1 must match the value given to newWriter in saveCache. A null return sends
        // load() down the XML path.
        DataInputStream in = CacheStreams.readerFor(CacheFiles.read(cache, "outfits"), 1, xmlFiles);
        if (in == null) return false;
        try {
            // manifesto de texturas -> carrega todas de uma vez
            int nTex = in.readInt();
            String[] texPath = new String[nTex];
            for (int t = 0; t < nTex; t++) {
                texPath[t] = in.readUTF();
            }
            for (int t = 0; t < nTex; t++) {
                // Cached textures are also tracked in textureKeys, so releaseTextures unloads them
                // too.
                if (textureKeys.add(texPath[t])) am.load(texPath[t], Texture.class);
            }
            am.finishLoading();
            Texture[] textures = new Texture[nTex];
            for (int t = 0; t < nTex; t++) {
                textures[t] = am.get(texPath[t], Texture.class);
            }

            int nOutfits = in.readInt();
            Map<Integer, OutfitSet> loaded = new HashMap<>(nOutfits * 2);
            for (int o = 0; o < nOutfits; o++) {
                int id = in.readInt();
                int nGroups = in.readInt();
                Map<Integer, OutfitSet.Group> groups = new HashMap<>();
                for (int gi = 0; gi < nGroups; gi++) {
                    int groupId = in.readInt();
                    int nLayers = in.readInt();
                    TextureRegion[][] regions = new TextureRegion[nLayers][];
                    IntPair[][] positions = new IntPair[nLayers][];
                    String[][] datas = new String[nLayers][];
                    int[][] layerOrders = new int[nLayers][];
                    int[][] varsFlat = new int[nLayers][];
                    float[] alphas = new float[nLayers];
                    for (int L = 0; L < nLayers; L++) {
                        alphas[L] = in.readFloat();
                        int n = in.readInt();
                        TextureRegion[] r = new TextureRegion[n];
                        IntPair[] pos = new IntPair[n];
                        String[] d = new String[n];
                        int[] lo = new int[n];         // ordem de profundidade
                        int[] ag = new int[n];      // variante de animação
                        for (int i = 0; i < n; i++) {
                            // The read order must mirror the write order in saveCache field for
                            // field. Any mismatch throws and falls back to the XML path.
                            int ti = in.readInt(), sx = in.readInt(), sy = in.readInt();
                            int sw = in.readInt(), sh = in.readInt();
                            int px = in.readInt(), py = in.readInt();
                            String data = in.readUTF();
                            int tag = in.readInt();
                            int anim = in.readInt();
                            String[] pr = data.split(",");
                            boolean flipH = pr.length > 1 && "1".equals(pr[1]);
                            // regiões finais (com inset de UV e flip); a posição já vem espelhada
                            TextureRegion reg = createRect(textures[ti], sx, sy, sw, sh, 0.1f);
                            if (flipH) reg.flip(true, false);
                            r[i] = reg;
                            pos[i] = new IntPair(px, py);
                            d[i] = data;
                            lo[i] = tag;
                            ag[i] = anim;
                        }
                        regions[L] = r;
                        positions[L] = pos;
                        datas[L] = d;
                        layerOrders[L] = lo;
                        varsFlat[L] = ag;
                    }
                    groups.put(groupId, new OutfitSet.Group(regions, positions, datas, layerOrders,
                            varsFlat, alphas, true, false, 0, null));
                }
                loaded.put(id, new OutfitSet(id, groups));
            }
            // Outfits are merged only after the whole section has been read, so a section that
            // fails partway leaves the map untouched.
            outfits.putAll(loaded);
            Gdx.app.log("OutfitLoader", "Outfits lidos do cache: " + loaded.size());
            in.close();
            return true;
        } catch (Exception e) {
            Gdx.app.error("OutfitLoader", "Seção de outfits corrompida, refazendo parse do XML", e);
            try { in.close(); } catch (Exception ignored) { }
            return false;
        }
    }

    public final void saveCache(File cache, List<FileHandle> xmlFiles, List<Outfit> built) {
        try {
            // The writer gets the same version and file list that loadCache checks against.
            CacheStreams.CacheWriter out = CacheStreams.newWriter(1, xmlFiles);
            out.writeInt(textureList.size());
            for (String p : textureList) out.writeUTF(p);
            out.writeInt(built.size());
            for (Outfit o : built) {
                out.writeInt(o.id);
                out.writeInt(o.groups.size());
                for (Group gr : o.groups) {
                    out.writeInt(gr.id);
                    out.writeInt(gr.layers.length);
                    for (Layer L : gr.layers) {
                        out.writeFloat(L.alpha);
                        out.writeInt(L.parts.length);
                        for (Part p : L.parts) {
                            out.writeInt(p.textureIndex);
                            out.writeInt(p.srcX);
                            out.writeInt(p.srcY);
                            out.writeInt(p.srcW);
                            out.writeInt(p.srcH);
                            out.writeInt(p.x);
                            out.writeInt(p.y);
                            // A null data value is written as the same default used when t is
                            // absent in buildOutfits.
                            out.writeUTF(p.data != null ? p.data : "0,0,0,0,0");
                            out.writeInt(p.layer);
                            out.writeInt(p.variant);
                        }
                    }
                }
            }
            CacheFiles.write(cache, "outfits", out.toBytes());
        } catch (Exception e) {
            Gdx.app.error("OutfitLoader", "Falha ao gravar cache de outfits (não crítico)", e);
        }
    }

    /** Descarrega todas as texturas de outfit e esquece os outfits montados. */
    public void releaseTextures(AssetManager manager) {
        for (String png : textureKeys) {
            if (manager.isLoaded(png, Texture.class)) manager.unload(png);
        }
        // The keys and outfits are cleared even for paths for which isLoaded returned false.
        textureKeys.clear();
        outfits.clear();
    }

    /** Uma peça de outfit antes do achatamento por grupo/camada. */
    public static class Sprite {
        /**
         * depth is the first field of lp/k, and modifiers is the piece's "t" string.
         */
        public final TextureRegion region; public final int x, y; public final int depth; public final String modifiers; public final int variant;
        public final Tile tile;          // tile de origem
        public Sprite(TextureRegion r, int x, int y, int depth, String t, int anim, Tile tile) {
            region = r; this.x = x; this.y = y; this.depth = depth; modifiers = t; variant = anim;
            this.tile = tile;
        }
    }

    /** Tile de um <tx>/<e>: região + metadados de origem. */
    public static class Tile {
        public final TextureRegion region;
        public final int offsetX, offsetY;
        /**
         * textureIndex is a position in textureList, or -1 if the path had none.
         */
        public final int textureIndex;
        public final int srcX, srcY, srcW, srcH;
        public Tile(TextureRegion r, int ox, int oy, int textureIndex, int srcX, int srcY, int srcW, int srcH) {
            region = r; offsetX = ox; offsetY = oy;
            this.textureIndex = textureIndex; this.srcX = srcX; this.srcY = srcY;
            this.srcW = srcW; this.srcH = srcH;
        }
    }

    /** Outfit achatado no formato gravado no cache. */
    public static class Outfit {
        public int id;
        public List<Group> groups;
    }

    public static class Group {
        public int id;                     // id do grupo
        public Layer[] layers;             // camadas (índice = camada - 1)
    }

    public static class Layer {
        public float alpha;
        public Part[] parts;
    }

    public static class Part {
        public int x, y;
        public int srcX, srcY, srcW, srcH;
        public int textureIndex;
        /**
         * data holds the modifier string, whose second field marks a horizontal flip.
         */
        public String data;
        public int layer, variant;
    }
}
