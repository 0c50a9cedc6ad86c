/*
 * Holds a min and max and turns configuration text into them. sample returns min when the range is
 * empty or reversed; otherwise it returns a uniform value between them.
 */
package app.ui;

import com.badlogic.gdx.math.MathUtils;

import java.util.Random;

/**
 * A number from the sound configuration, either fixed ("100") or a range ("50-100") that is
 * sampled anew each time it is used.
 */
public final class PercentValue {
    public final float min;
    public final float max;

    public PercentValue(float min, float max) {
        this.min = min;
        this.max = max;
    }

    /** Reads "N" or "MIN-MAX"; text that is not a number gives defaultValue. */
    public static PercentValue parse(String text, float defaultValue) {
        try {
            String trimmed = text.trim();
            // The search starts at index 1, so a leading minus stays a sign: "-5" parses as -5,
            // while "5-10" splits at the dash into 5 and 10.
            int dash = trimmed.indexOf('-', 1);
            if (dash < 0) {
                float value = Float.parseFloat(trimmed);
                return new PercentValue(value, value);
            }
            return new PercentValue(Float.parseFloat(trimmed.substring(0, dash).trim()), Float.parseFloat(trimmed.substring(dash + 1).trim()));
        } catch (NumberFormatException e) {
            return new PercentValue(defaultValue, defaultValue);
        }
    }

    /** Like parse, in percent: "100" samples to 1.0. */
    public static PercentValue parsePercent(String text, float defaultValue) {
        PercentValue value = parse(text, defaultValue);
        // The default is divided as well, so callers give it in percent, for example 100 to get
        // 1.0.
        return new PercentValue(value.min / 100f, value.max / 100f);
    }

    public float sample(Random random) {
        if (max <= min) {
            return min;
        }
        // With min 0.5, max 1.0 and nextFloat 0.4, this gives 0.7.
        return min + random.nextFloat() * (max - min);
    }

    /** Clamps to [0, 1]. */
    public static float clamp(float value) {
        return MathUtils.clamp(value, 0f, 1f);
    }
}
