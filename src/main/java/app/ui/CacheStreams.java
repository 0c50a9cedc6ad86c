package app.ui;

import com.badlogic.gdx.files.FileHandle;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Envelope binário dos caches: assinatura, versão e, para cada arquivo de
 * origem, caminho absoluto, lastModified e length.
 */
public final class CacheStreams {

    // Assinatura do cabeçalho ("JTME" em ASCII)
    private static final int CACHE_MAGIC = 0x4A544D45;

    // Cria um escritor já com o cabeçalho do envelope
    public static CacheWriter newWriter(int version, List<FileHandle> sources) throws IOException {
        // Header order is magic, version, source count, then path, lastModified and length per
        // source. readerFor reads in this same order.
        CacheWriter out = new CacheWriter(new ByteArrayOutputStream());
        out.writeInt(CACHE_MAGIC);
        out.writeInt(version);
        out.writeInt(sources.size());
        for (FileHandle f : sources) {
            out.writeUTF(f.file().getAbsolutePath());
            out.writeLong(f.lastModified());
            out.writeLong(f.length());
        }
        return out;
    }

    /**
     * Valida o envelope e devolve um stream posicionado sobre os dados, ou null
     * se o cache estiver ausente, obsoleto, com versão divergente ou ilegível.
     */
    public static DataInputStream readerFor(byte[] cache, int version, List<FileHandle> sources) {
        // A missing section counts as an invalid cache.
        if (cache == null) return null;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(cache));
            if (in.readInt() != CACHE_MAGIC)                 return null;
            if (in.readInt() != version)                     return null;
            // Sources are compared pairwise in list order, so a reordered, added or removed file
            // invalidates the cache.
            if (in.readInt() != sources.size())              return null;
            for (FileHandle f : sources) {
                String path = in.readUTF();
                long   mt   = in.readLong();
                long   len  = in.readLong();
                if (!path.equals(f.file().getAbsolutePath()) || mt != f.lastModified() || len != f.length()) return null;
            }
            // The stream is positioned just after the header, at the start of the section's own
            // data.
            return in;
        } catch (Exception e) {
            // A truncated or unreadable header is treated like a stale cache, not an error.
            return null;
        }
    }

    /** DataOutputStream sobre um buffer em memória. */
    public static final class CacheWriter extends DataOutputStream {
        public final ByteArrayOutputStream buffer;
        public CacheWriter(ByteArrayOutputStream sink) { super(sink); this.buffer = sink; }
        /**
         * Flushes first so every written byte is in the returned array.
         */
        public byte[] toBytes() throws IOException { flush(); return buffer.toByteArray(); }
    }
}
