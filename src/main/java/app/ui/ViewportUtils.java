package app.ui;

public class ViewportUtils {

    /**
     * Static, so this mode applies to both setScissor and setViewport.
     */
    public static CoordinateMode coordinateMode = CoordinateMode.Logical;

    // In logical mode, coordinates are scaled when the two reported sizes differ
    public static void setScissor(int x, int y, int width, int height) {
        if (coordinateMode == CoordinateMode.Logical
                && (SharedState.assets.c() != SharedState.assets.g() || SharedState.assets.d() != SharedState.assets.q())) {
            SharedState.fonts.x(scaleX(x), scaleY(y), scaleX(width), scaleY(height));
        } else {
            SharedState.fonts.x(x, y, width, height);
        }
    }

    /**
     * Uses the same scaling rule as setScissor.
     */
    public static void setViewport(int x, int y, int width, int height) {
        if (coordinateMode == CoordinateMode.Logical
                && (SharedState.assets.c() != SharedState.assets.g() || SharedState.assets.d() != SharedState.assets.q())) {
            SharedState.fonts.J(scaleX(x), scaleY(y), scaleX(width), scaleY(height));
        } else {
            SharedState.fonts.J(x, y, width, height);
        }
    }

    public static int scaleX(int x) {
        // Scales by g()/c() and truncates: with c()=800 and g()=1600, x=100 gives 200.
        return (int) (((float) (x * SharedState.assets.g())) / (float) SharedState.assets.c());
    }

    public static int scaleY(int y) {
        return (int) (((float) (y * SharedState.assets.q())) / ((float) SharedState.assets.d()));
    }
}
