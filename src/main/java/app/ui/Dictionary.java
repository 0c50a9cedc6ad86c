/*
 * Parses one language's text pack from raw bytes into a Properties table that callers read by key.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * The dictionary pack of one language (pack3/dictionary040.cli): UTF-8 lines "key=text" in the
 * properties format.
 */
public class Dictionary {
    public final Properties texts = new Properties();

    public Dictionary(byte[] data) throws IOException {
        // Decoding through a UTF-8 reader keeps non-ASCII text intact; a key given twice keeps its
        // last value.
        texts.load(new InputStreamReader(new ByteArrayInputStream(data), StandardCharsets.UTF_8));
    }
}
