package app.ui;

import com.badlogic.gdx.utils.GdxRuntimeException;

public class Version {
    public static final String VERSION = "1.13.1";
    public static final int MAJOR;
    public static final int MINOR;
    public static final int PATCH;

    static {
        try {
            String[] v = VERSION.split("\\.");
            // Missing parts default to 0, e.g. "1.13" gives PATCH 0. A non-numeric part fails
            // class initialization with GdxRuntimeException.
            MAJOR = v.length < 1 ? 0 : Integer.valueOf(v[0]);
            MINOR = v.length < 2 ? 0 : Integer.valueOf(v[1]);
            PATCH = v.length < 3 ? 0 : Integer.valueOf(v[2]);
        } catch (Throwable t) {
            throw new GdxRuntimeException("Invalid version " + VERSION, t);
        }
    }
}
