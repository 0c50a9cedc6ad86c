/*
 * Keeps several loaders' byte blocks in one file, each addressed by a section name. read parses
 * the whole file and picks out one section. write parses the file, swaps in one section and
 * rewrites every section in its original order, so each write costs a full read and a full
 * rewrite. A missing file, the wrong magic or any parse failure makes readAll return null.
 */
package app.ui;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named byte sections kept together in one cache file (assets_data.dat), one section per loader.
 *
 * Layout (DataOutputStream, big-endian): i32 magic, i32 section count, then per section
 * utf name, i32 length and the bytes.
 */
public final class CacheFiles {

    /**
     * Written first; a file that starts with any other int is treated as having no sections.
     */
    private static final int MAGIC = 0x53454354;

    /** Bytes of the named section, or null when the file or the section is absent or unreadable. */
    public static byte[] read(File file, String section) {
        Map<String, byte[]> sections = readAll(file);
        return sections != null ? sections.get(section) : null;
    }

    /** Replaces the named section (or adds it), keeping the other sections of the file. */
    public static void write(File file, String section, byte[] data) throws IOException {
        Map<String, byte[]> sections = readAll(file);
        // With no readable file the map starts empty, so the rewritten file holds just this
        // section.
        if (sections == null) sections = new LinkedHashMap<>();
        sections.put(section, data);
        // FileOutputStream truncates the file, and then every section is written back from memory.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
            out.writeInt(MAGIC);
            out.writeInt(sections.size());
            for (Map.Entry<String, byte[]> e : sections.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeInt(e.getValue().length);
                out.write(e.getValue());
            }
        }
    }

    /** All sections in file order, or null when the file is absent or not a section file. */
    private static Map<String, byte[]> readAll(File file) {
        if (file == null || !file.isFile()) return null;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            if (in.readInt() != MAGIC) return null;
            int count = in.readInt();
            Map<String, byte[]> sections = new LinkedHashMap<>();
            for (int i = 0; i < count; i++) {
                String name = in.readUTF();
                // The declared length sizes the buffer; readFully throws at end of file if fewer
                // bytes follow, and the catch turns that into null.
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                sections.put(name, data);
            }
            return sections;
        } catch (Exception e) {
            return null;
        }
    }
}
