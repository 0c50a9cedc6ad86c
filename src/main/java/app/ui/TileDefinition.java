/*
 * Holds one tile's parsed data as final fields: per-frame arrays for regions, delays and offsets,
 * plus decoded flags, a colour variant and light settings. Only solid, climbable and hazard have
 * accessors.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * One map tile from a pack's "blk" section: its frames with offsets and delay ranges, the "fl"
 * flag bits, the "c" colour variant and the "lg" light set id with its colour.
 *
 * Flag bits: 1 solid, 2 climbable, 4 hazard, 8 and 16 kept as read.
 */
public class TileDefinition {
    public final int key;
    /**
     * regions, minDelays, maxDelays, offsetX and offsetY are parallel per-frame arrays, so index i
     * of each describes frame i. They are stored as passed, and their contents can still change.
     */
    public final TextureRegion[] regions;
    public final float[] minDelays;
    public final float[] maxDelays;
    public final int[] offsetX;
    public final int[] offsetY;
    public final boolean solid;
    public final int colorVariant;
    public final boolean climbable;
    public final boolean hazard;
    public final boolean flag8;
    public final int lightSetId;
    /**
     * Stored as given, without a copy, so a Color shared with other tiles changes for all of them
     * at once.
     */
    public final Color color;
    public final boolean flag16;

    public TileDefinition(int key, TextureRegion[] regions, float[] minDelays, float[] maxDelays,
                          int[] offsetX, int[] offsetY, boolean solid, int colorVariant,
                          boolean climbable, boolean hazard, boolean flag8, int lightSetId,
                          Color color, boolean flag16) {
        this.key = key;
        this.regions = regions;
        this.minDelays = minDelays;
        this.maxDelays = maxDelays;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.solid = solid;
        this.colorVariant = colorVariant;
        this.climbable = climbable;
        this.hazard = hazard;
        this.flag8 = flag8;
        this.lightSetId = lightSetId;
        this.color = color;
        this.flag16 = flag16;
    }

    public boolean isSolid() {
        return solid;
    }

    public boolean isClimbable() {
        return climbable;
    }

    public boolean isHazard() {
        return hazard;
    }
}
