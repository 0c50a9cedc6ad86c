/*
 * Builds the item animation table from pack XML. load clears the table, then loadPacks finds the
 * numbered XML files in pack* directories directly under baseDir, sorts them with PackFileOrder
 * and parses each one. readItems turns a file's res sheets into regions and offsets by id, loading
 * each new texture on the shared AssetManager, then makes CachedWeightedFrames for each itm entry.
 * texturePaths records what this atlas loaded, so unload releases only those textures. A file that
 * fails is logged and skipped, and the rest still load.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlReader.Element;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The item graphics of the packs under baseDir, keyed by item id (Assets' ITEMS step).
 * <p>
 * Pack XML as the other loaders read it (numbered files in {@code <base>/packN/}, root attribute
 * {@code pid}, shared {@code res} of {@code tx}/{@code e} regions), with its own section
 * {@code itm}: one {@code n} per item, {@code k} the item id (raw, a later file wins), its frames
 * as {@code d} elements ({@code i} a region id of the same file's {@code res}, {@code w} the time
 * in ms, default 150) and an optional {@code lg v="id,r,g,b,a"}:
 * <pre>
 * &lt;d pid="7"&gt;&lt;res&gt;&lt;tx f="items.png"&gt;&lt;e i="1" p="0,0,32,32"/&gt;&lt;e i="2" p="32,0,32,32"/&gt;&lt;/tx&gt;&lt;/res&gt;
 *  &lt;itm&gt;&lt;n k="3031"&gt;&lt;d i="1" w="200"/&gt;&lt;d i="2" w="200"/&gt;&lt;/n&gt;&lt;/itm&gt;&lt;/d&gt;
 * </pre>
 * Sheets are found as IconLoader finds them. No cache section: the XML is read on each load.
 */
public class ItemAtlas {
    public final AssetManager manager;
    public final String baseDir;
    /**
     * A later put for the same id replaces the earlier one, so file order decides which pack wins.
     */
    public final IntMap<CachedWeightedFrames> items = new IntMap<>();

    public ItemAtlas(AssetManager manager, String baseDir) {
        this.manager = manager;
        this.baseDir = baseDir;
    }

    public void load() {
        // Only items are cleared; texturePaths is kept, so a reload reuses textures already on the
        // manager.
        items.clear();
        loadPacks();
    }

    /** Texture paths this atlas queued on the manager, released by unload. */
    public final Set<String> texturePaths = new HashSet<>();

    /** The frames of an item, or null when no pack draws it. */
    public CachedWeightedFrames get(int id) {
        return items.get(id);
    }

    public final void loadPacks() {
        FileHandle base = Gdx.files.absolute(baseDir);
        List<FileHandle> xmlFiles = new ArrayList<>();
        // Only the direct children of baseDir are scanned, and XML files directly in baseDir are
        // ignored.
        for (FileHandle dir : base.list()) {
            if (dir.isDirectory() && dir.name().startsWith("pack")) {
                for (FileHandle xml : dir.list("xml")) {
                    if (IconLoader.NUMBER_PATTERN.matcher(xml.nameWithoutExtension()).matches()) {
                        xmlFiles.add(xml);
                    }
                }
            }
        }
        // The sort fixes the order that the put in readItems relies on for overrides.
        xmlFiles.sort(Comparator.comparing(new PackFileOrder()));
        XmlReader parser = new XmlReader();
        for (FileHandle xml : xmlFiles) {
            try {
                String text = xml.readString("UTF-8");
                // A leading byte-order mark is removed so the parser sees the root element first.
                if (!text.isEmpty() && text.charAt(0) == '\uFEFF') text = text.substring(1);
                Element root = parser.parse(text);
                Element itm = root.getChildByName("itm");
                // Files without an itm section are skipped before their textures are loaded.
                if (itm == null) continue;
                readItems(root, itm, root.getInt("pid"));
            } catch (Exception e) {
                Gdx.app.error("ItemAtlas", "Erro ao ler " + xml.path(), e);
            }
        }
    }

    public final void readItems(Element root, Element itm, int pid) {
        IntMap<TextureRegion> regions = new IntMap<>();
        IntMap<int[]> offsets = new IntMap<>();
        Element res = root.getChildByName("res");
        if (res != null) {
            for (Element tx : res.getChildrenByName("tx")) {
                FileHandle file = IconLoader.findIconFile(baseDir, tx.getAttribute("f"), pid);
                if (file == null) continue;
                String path = file.file().getAbsolutePath();
                // add returns true only for a new path; finishLoading blocks until the texture
                // exists, so the get on the next line succeeds.
                if (texturePaths.add(path)) {
                    manager.load(path, Texture.class);
                    manager.finishLoading();
                }
                Texture tex = manager.get(path, Texture.class);
                for (Element e : tx.getChildrenByName("e")) {
                    // p is x, y, width and height in the sheet; o is an offset that defaults to
                    // 0,0.
                    String[] p = e.getAttribute("p").split(",");
                    String[] o = e.getAttribute("o", "0,0").split(",");
                    regions.put(e.getInt("i"), IconLoader.createRegion(tex, Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                            Integer.parseInt(p[2]), Integer.parseInt(p[3]), 0.1f));
                    offsets.put(e.getInt("i"), new int[] {Integer.parseInt(o[0]), Integer.parseInt(o[1])});
                }
            }
        }
        for (Element n : itm.getChildrenByName("n")) {
            Array<Element> ds = n.getChildrenByName("d");
            TextureRegion[] frames = new TextureRegion[ds.size];
            float[] durations = new float[ds.size];
            int[] xs = new int[ds.size];
            int[] ys = new int[ds.size];
            for (int i = 0; i < ds.size; i++) {
                int ref = ds.get(i).getInt("i");
                // Frame references resolve only against this file's res, not other packs.
                frames[i] = regions.get(ref);
                xs[i] = offsets.get(ref)[0];
                ys[i] = offsets.get(ref)[1];
                // Only the number before the first comma or dash is used, in ms turned into
                // seconds: w="200-400" gives 0.2.
                durations[i] = Integer.parseInt(ds.get(i).getAttribute("w", "150").split("[,-]")[0]) / 1000f;
            }
            int lightId = 0;
            Color tint = null;
            Element lg = n.getChildByName("lg");
            if (lg != null) {
                // v holds a light id, then red, green, blue and alpha in 0-255, each divided by
                // 255: "5,255,0,0,255" gives light 5 and opaque red.
                String[] v = lg.getAttribute("v").split(",");
                lightId = Integer.parseInt(v[0]);
                tint = new Color(Integer.parseInt(v[1]) / 255f, Integer.parseInt(v[2]) / 255f,
                        Integer.parseInt(v[3]) / 255f, Integer.parseInt(v[4]) / 255f);
            }
            // An entry with no d elements is not stored, so get returns null for it.
            if (frames.length > 0) {
                items.put(n.getInt("k"), new CachedWeightedFrames(frames.length, frames, durations, xs, ys, lightId, tint));
            }
        }
    }

    public void unload(AssetManager manager) {
        items.clear();
        for (String path : texturePaths) {
            // Paths the manager no longer holds are skipped; the set is emptied so the next load
            // queues them again.
            if (manager.isLoaded(path, Texture.class)) manager.unload(path);
        }
        texturePaths.clear();
    }
}
