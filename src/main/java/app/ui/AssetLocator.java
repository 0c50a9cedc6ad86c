package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Resolves texture references from the pack XML files to files.
 *
 * Layout of the extracted packs:
 *     basePath/
 *         pack0/xxx.png
 *         pack1/yyy.png
 *         pack2/...
 *
 * Supported references:
 * 1) Absolute path: looked up directly (with name variants in the same folder).
 * 2) Reference with pack prefix, e.g. "pack3/pac0.png":
 *    → {basePath}/pack3/pac0.png
 * 3) Reference without prefix, e.g. "gui/cookieIcon.png":
 *    → {basePath}/pack{packId}/gui/cookieIcon.png
 *
 * RESOLUTION ORDER: basePath first, then the internal assets.
 *
 * PNG NAME INDEX:
 *    A HashMap<pngName, List<file>> is built by scanning basePath/pack*\/*.png
 *    whenever the root changes, so a PNG can be found by its file name in
 *    any pack folder.
 *
 * The indexes are kept in static fields.
 */
public final class AssetLocator {

    /**
     * This is static state shared by every caller, with no locking.
     */
    public static Map<String, List<FileHandle>> pngIndex;
    public static String pngIndexRoot;

    public static Map<String, List<String>> assetIndex;
    public static String assetsIndexName;

    /**
     * Re-builds the PNG index if the root changed (or the index was never built).
     * Does nothing if the index is already ready for this root.
     *
     * Map key: the PNG name LOWERCASE.
     * Value: list of files with that name found in basePath/pack*\/.
     */
    public static void indexPackFolder(String root) {
        // The index is rebuilt only when root changes. PNGs added under the same root after the
        // first build are not seen.
        if (pngIndex != null && Objects.equals(pngIndexRoot, root)) return;
        pngIndex = new HashMap<>();
        pngIndexRoot = root;
        // An invalid root still records an empty index for that root, so it is not checked again
        // until root changes.
        if (!isValidFolder(root)) return;
        for (FileHandle packDir : Gdx.files.absolute(root).list()) {
            if (!packDir.isDirectory() || !packDir.name().startsWith("pack")) continue;
            for (FileHandle f : packDir.list()) {
                if (f.isDirectory()) continue;
                if (!"png".equalsIgnoreCase(f.extension())) continue;
                // Keys are lowercased and findPngInPacks lowercases its lookup, so matching
                // ignores case.
                String key = f.name().toLowerCase(Locale.ROOT);
                pngIndex.computeIfAbsent(key, k -> new ArrayList<>()).add(f);
            }
        }
    }

    /**
     * Indexes assets.txt (list of the internal assets): maps the lowercase
     * file name of each pack*.png entry to its internal paths.
     */
    public static void indexAssetsTxt() {
        // The name compared is a constant, so after the first call the index is never rebuilt.
        if (assetIndex != null && Objects.equals(assetsIndexName, "assets.txt")) return;
        assetIndex = new HashMap<>();
        assetsIndexName = "assets.txt";
        FileHandle f = Gdx.files.internal("assets.txt");
        // A missing assets.txt leaves an empty index that stays empty from then on.
        if (!f.exists()) return;
        try (BufferedReader br = new BufferedReader(
                new InputStreamReader(f.read(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                String norm = normalizeSlashes(line).trim();
                // The ".png" and "pack" tests here are case-sensitive, unlike the extension test
                // in indexPackFolder.
                if (norm.isEmpty() || !norm.endsWith(".png")) continue;
                if (!norm.startsWith("pack")) continue;
                String name = norm.substring(norm.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
                assetIndex.computeIfAbsent(name, k -> new ArrayList<>())
                          .add(norm);
            }
        } catch (Exception ignored) { }
    }

    public static boolean isValidFolder(String root) {
        if (root == null || root.isEmpty()) return false;
        FileHandle dir = Gdx.files.absolute(root);
        return dir.exists() && dir.isDirectory();
    }

    /** Windows/Unix absolute path test. */
    public static boolean isAbsolutePath(String p) {
        if (p == null) return false;
        // "C:/x" and "c:\x" count as absolute; "C:x" and relative paths do not.
        if (p.matches("^[A-Za-z]:[\\\\/].*")) return true; // C:/ ou C:\
        return p.startsWith("/");                          // /Android/...
    }

    public static String normalizeSlashes(String s) {
        return s == null ? "" : s.replace('\\', '/');
    }

    /**
     * Entry point used by TileLoader.
     *
     * @param root    pack root folder (typically {basePath})
     * @param fileRef XML reference (file attribute of <tx>)
     * @param packId  pack id used when the reference has no pack prefix
     * @return final file or null if not found
     */
    public static FileHandle findTexture(String root, String fileRef, int packId) {
        String name = normalizeSlashes(fileRef);

        // 1) CASE A: absolute path
        if (isAbsolutePath(name)) {
            FileHandle abs = Gdx.files.absolute(name);
            if (abs.exists()) return abs;
            FileHandle dir = abs.parent();
            // Only the file name is varied; the folder stays the one given.
            for (String n : candidateNames(abs.name())) {
                FileHandle candidate = dir.child(n);
                if (candidate.exists()) return candidate;
            }
            return null;
        }

        // 2) CASE B: reference with pack prefix (`pack3/pac0.png`)
        Matcher matcher = Pattern.compile("^pack(\\d+)/(.*)$").matcher(name);
        if (matcher.find()) {
            int parsedPackId = Integer.parseInt(matcher.group(1));
            String rest = matcher.group(2);
            // Lookup order is the pack folder under root, then any pack folder by file name, then
            // the pack folder in the internal assets, then the internal assets by file name.
            if (isValidFolder(root)) {
                FileHandle hit = findInPackFolder(root, parsedPackId, rest);
                if (hit != null) return hit;

                String leafName = rest.substring(rest.lastIndexOf('/') + 1);
                hit = findPngInPacks(root, leafName);
                if (hit != null) return hit;
            }
            // The packId argument is ignored in this case; the prefix decides.
            FileHandle hit = findInPackDirect(parsedPackId, rest);
            if (hit != null) return hit;
            hit = findInAssets(rest.substring(rest.lastIndexOf('/') + 1));
            if (hit != null) return hit;
            return null;
        }

        // 3) CASE C: reference without absolute path and without pack prefix
        //    (`gui/cookieIcon.png` or `foo.png`)
        if (isValidFolder(root)) {
            // Try the pack folder first
            FileHandle hit = findInPackFolder(root, packId, name);
            if (hit != null) return hit;

            // Fallback: search by file name inside basePath/pack*\/
            String leafName = name.substring(name.lastIndexOf('/') + 1);
            hit = findPngInPacks(root, leafName);
            if (hit != null) return hit;
        }
        FileHandle hit = findInPackDirect(packId, name);
        if (hit != null) return hit;
        hit = findInAssets(name.substring(name.lastIndexOf('/') + 1));
        if (hit != null) return hit;
        return null;
    }

    /**
     * Looks up a PNG by file name in the pack folders under root, using the
     * PNG index.
     */
    public static FileHandle findPngInPacks(String root, String leafName) {
        indexPackFolder(root);
        List<FileHandle> hits = pngIndex.get(leafName.toLowerCase(Locale.ROOT));
        // With files of the same name in several packs, the first one indexed is returned,
        // whatever its pack.
        if (hits != null && !hits.isEmpty()) return hits.get(0);
        return null;
    }

    /**
     * Last-resort lookup by file name in the internal assets listed in assets.txt.
     */
    public static FileHandle findInAssets(String leafName) {
        indexAssetsTxt();
        List<String> hits = assetIndex.get(leafName.toLowerCase(Locale.ROOT));
        if (hits == null || hits.isEmpty()) return null;
        FileHandle fh = Gdx.files.internal(hits.get(0));
        return fh.exists() ? fh : null;
    }

    /**
     * Looks for basePath/pack{packId}/{name}, trying the candidate name variants.
     */
    public static FileHandle findInPackFolder(String root, int packId, String name) {
        FileHandle packDir = Gdx.files.absolute(root).child("pack" + packId);
        if (!packDir.exists()) return null;
        for (String candidate : candidateNames(name)) {
            FileHandle fh = packDir.child(candidate);
            if (fh.exists()) return fh;
        }
        return null;
    }

    /**
     * Looks for pack{packId}/{name} in the internal assets, trying the
     * candidate name variants.
     */
    public static FileHandle findInPackDirect(int packId, String name) {
        String prefix = "pack" + packId + "/";
        for (String candidate : candidateNames(name)) {
            FileHandle fh = Gdx.files.internal(prefix + candidate);
            if (fh.exists()) return fh;
        }
        return null;
    }

    /**
     * Generates candidate names to resolve file variants.
     *
     * Order: first the literal name; for .png names then the name again and
     * the stem (without a trailing ".N") with the suffixes .4.png, .2.png
     * and .1.png.
     */
    public static List<String> candidateNames(String name) {
        name = normalizeSlashes(name);
        List<String> names = new ArrayList<String>();
        names.add(name);
        if (!name.endsWith(".png")) return names;

        // Example: "tiles.2.png" yields "tiles.2.png", "tiles.2.png", "tiles.4.png",
        // "tiles.2.png", "tiles.1.png"; duplicates are simply tried again. Names not ending in
        // lowercase ".png" get only the literal name.
        String stem = name.substring(0, name.length() - 4);
        names.add(stem + ".png");

        // The file on disk may carry a different ".N" suffix than the reference.
        String noDigitStem = stem.replaceFirst("\\.\\d+$", "");
        // Only the last ".N" is removed, so "a.1.2" becomes "a.1".
        names.add(noDigitStem + ".4.png");
        names.add(noDigitStem + ".2.png");
        names.add(noDigitStem + ".1.png");
        return names;
    }
}
