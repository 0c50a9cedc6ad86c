/*
 * Cuts a texture into a 3x3 grid from four border sizes in pixels and draws it into any rectangle.
 * Corners keep their pixel size, edge strips stretch along one axis, and the center repeats as
 * whole tiles. Leftover space at the right and top of the center gets one more copy squeezed to
 * fit. The layout getters and setters only report padding and minimum size to scene2d; draw always
 * places regions from the final border ints.
 */
package app.ui;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;

/** Nine-part drawable: corners and edges are stretched, the center region is tiled. */
public class TiledPatchDrawable implements Drawable {
    public final Texture texture;
    public final TextureRegion c, l, r, t, b, tl, tr, bl, br;
    /**
     * These start at the border sizes; changing them alters what layout reads, not where draw puts
     * regions.
     */
    public float leftWidth, rightWidth, topHeight, bottomHeight;
    public float minWidth, minHeight;
    public final int top, bottom, left, right;

    public TiledPatchDrawable(Texture texture, int left, int right, int top, int bottom) {
        this.texture = texture;
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
        texture.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);

        int texWidth = texture.getWidth();
        int texHeight = texture.getHeight();
        // For example, a 48x48 texture with 16-pixel borders leaves a 16x16 center.
        int centerWidth = texWidth - left - right;
        int centerHeight = texHeight - top - bottom;

        // TextureRegion y counts down from the texture's top row, so bottom pieces start at
        // texHeight - bottom and top pieces at 0.
        bl = new TextureRegion(texture, 0, texHeight - bottom, left, bottom);
        br = new TextureRegion(texture, texWidth - right, texHeight - bottom, right, bottom);
        tl = new TextureRegion(texture, 0, 0, left, top);
        tr = new TextureRegion(texture, texWidth - right, 0, right, top);
        b = new TextureRegion(texture, left, texHeight - bottom, centerWidth, bottom);
        t = new TextureRegion(texture, left, 0, centerWidth, top);
        this.l = new TextureRegion(texture, 0, top, left, centerHeight);
        r = new TextureRegion(texture, texWidth - right, top, right, centerHeight);
        c = new TextureRegion(texture, left, top, centerWidth, centerHeight);

        leftWidth = left;
        rightWidth = right;
        topHeight = top;
        bottomHeight = bottom;

        // This is the smallest size at which the center shrinks to nothing.
        minWidth = left + right;
        minHeight = top + bottom;
    }

    @Override
    public void draw (Batch batch, float x, float y, float width, float height) {
        // Corners.
        batch.draw(bl, x, y, left, bottom);
        batch.draw(br, x + width - right, y, right, bottom);
        batch.draw(tl, x, y + height - top, left, top);
        batch.draw(tr, x + width - right, y + height - top, right, top);

        // Stretched horizontal (top/bottom) and vertical (left/right) edges.
        batch.draw(b, x + left, y, width - left - right, bottom);
        batch.draw(t, x + left, y + height - top, width - left - right, top);
        batch.draw(l, x, y + bottom, left, height - top - bottom);
        batch.draw(r, x + width - right, y + bottom, right, height - top - bottom);

        // Tiling the center.
        int tilesH = c.getRegionWidth();
        int tilesV = c.getRegionHeight();
        // For example, with width 100, borders 16 and a center 16 wide, the inner width of 68
        // gives maxX 4 full tiles at x+16 to x+64 and a lastTileWidth of 4 for a squeezed tile at
        // x+80.
        int lastTileWidth = (int)((width - left - right) % tilesH);
        int lastTileHeight = (int)((height - top - bottom) % tilesV);
        float verticalX = x + left;
        float horizontalY = y + bottom;
        // A rectangle smaller than the borders makes the inner size negative, so the counts
        // truncate to 0 and the remainders fail the > 0 checks, and no center is drawn.
        int maxX = (int)((width - left - right) / tilesH);
        int maxY = (int)((height - top - bottom) / tilesV);
        // iX counts rows up to maxY and iY counts columns up to maxX; rows start at y + bottom and
        // climb by the tile height.
        for (int iX = 0; iX < maxY; iX++) {
            float iYV = horizontalY + iX * tilesV;
            for (int iY = 0; iY < maxX; iY++) {
                batch.draw(c, verticalX + iY * tilesH, iYV, tilesH, tilesV);
            }
            // Each full row ends with the squeezed partial column when a width remainder exists.
            if (lastTileWidth > 0)
                batch.draw(c, verticalX + maxX * tilesH, iYV, lastTileWidth, tilesV);
        }
        // Last partial row.
        if (lastTileHeight > 0) {
            // The partial row sits above the maxY full rows, and the top-right piece is drawn only
            // when both remainders are positive.
            float iYV = horizontalY + maxY * tilesV;
            for (int iY = 0; iY < maxX; iY++)
                batch.draw(c, verticalX + iY * tilesH, iYV, tilesH, lastTileHeight);
            if (lastTileWidth > 0)
                batch.draw(c, verticalX + maxX * tilesH, iYV, lastTileWidth, lastTileHeight);
        }
    }

    @Override
    public float getMinWidth () {
        return minWidth;
    }

    @Override
    public float getMinHeight () {
        return minHeight;
    }

    @Override
    public float getBottomHeight () {
        return bottomHeight;
    }

    @Override
    public float getLeftWidth () {
        return leftWidth;
    }

    @Override
    public float getRightWidth () {
        return rightWidth;
    }

    @Override
    public float getTopHeight () {
        return topHeight;
    }

    @Override
    public void setBottomHeight (float bottomHeight) {
        this.bottomHeight = bottomHeight;
    }

    @Override
    public void setLeftWidth (float leftWidth) {
        this.leftWidth = leftWidth;
    }

    @Override
    public void setMinHeight (float minHeight) {
        this.minHeight = minHeight;
    }

    @Override
    public void setMinWidth (float minWidth) {
        this.minWidth = minWidth;
    }

    @Override
    public void setRightWidth (float rightWidth) {
        this.rightWidth = rightWidth;
    }

    @Override
    public void setTopHeight (float topHeight) {
        this.topHeight = topHeight;
    }
}
