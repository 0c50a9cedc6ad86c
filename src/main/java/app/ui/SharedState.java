package app.ui;

import app.ui.a6;
import app.ui.cc;
import app.ui.g2;
import app.ui.i1;
import app.ui.i6;
import app.ui.j6;
import app.ui.jb;
import app.ui.sg;

/**
 * Static references to shared service instances.
 */
public class SharedState {
    /**
     * Every field starts null; KeyBindings reads platform and input, so both must be set before it
     * is used.
     */
    public static i1 platform;
    public static jb assets;
    public static g2 audio;
    public static cc input;
    public static a6 network;
    public static sg saves;
    public static i6 fonts;
    public static i6 textures;
    public static j6 sounds;
}
