package app.ui;

/**
 * Small helpers shared by the screens and renderers.
 */
public class LabelUtil {

    /**
     * The sub-outfit index for a slot type code, as WorldEntity.setSkullIcon maps it: 2-15 give
     * code / 2, 16 gives 9, 28-39 give 14 + (code - 28) / 2, other codes from 18 up give index 1,
     * 2, 9 or 6 from bits 1-2 of code - 18. Codes 0, 1, 17 and negatives give -1 (none).
     */
    public static int mapSlotType(int code) {
        if (code == 16) return 9;
        if (code >= 28 && code < 40) return 14 + ((code - 28) >> 1);
        if (code >= 18) {
            int t = ((code - 18) & 7) >> 1;
            return t == 0 ? 1 : (t == 1 ? 2 : (t == 2 ? 9 : 6));
        }
        if (code >= 2 && code <= 15) return code >> 1;
        return -1;
    }
}
