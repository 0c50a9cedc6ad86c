/*
 * Draws one outfit or mob preview inside a single cell and can capture that drawing as a texture.
 * draw picks a path from bit 0 of slotType. The mob path draws the mob frame, its additive light
 * and the sub-outfit, then returns. The outfit path gathers the parts of up to three outfits,
 * sorts them by the key order from sortOrder and then by layer, tints each from a colour field,
 * and ends with the same sub-outfit and light. Every loader comes from static Assets fields and
 * may be null, which skips that piece; snapshot runs draw on its own batch inside a frame buffer.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.graphics.glutils.GLFrameBuffer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;

import com.badlogic.gdx.Gdx;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Actor one cell square. Even slotType values draw a mob from iconId; odd values draw layered
 * outfit parts from topId, middleId and secondaryId.
 */
public class OutfitPreview extends Actor {

  /**
   * Read for the cell size, which sets the actor's size, the half-cell light shift and the
   * snapshot buffer size.
   */
  public final GameSettings settings;

  /**
   * Bit 0 picks the mob or outfit path; any value other than 0 and 1 also adds a sub-outfit
   * through LabelUtil.mapSlotType.
   */
  public int slotType;
  /**
   * Mob set id, looked up only on the mob path.
   */
  public int iconId;
  /**
   * secondaryId, middleId and topId are outfit ids drawn as layers 2, 1 and 0; 0 leaves that layer
   * out without a loader lookup.
   */
  public int secondaryId;
  public int middleId;
  public int topId;
  public int bottomId;

  /**
   * color1 to color4 are 0xRRGGBB tints chosen by a part's colour index 1 to 4.
   */
  public int color2;
  public int color1;
  public int color3;
  public int color4;
  public int color5;

  public OutfitPreview(GameSettings settings) {
    this.settings = settings;
    // Everything starts at 0, so drawing a fresh preview takes the mob path with iconId 0.
    this.iconId = 0;
    this.slotType = 0;
    this.secondaryId = 0;
    this.middleId = 0;
    this.topId = 0;
    this.bottomId = 0;
    this.color2 = 0;
    this.color1 = 0;
    this.color3 = 0;
    this.color4 = 0;
    this.color5 = 0;

    float cs = settings.getCellSize();

    // A one-cell size is what snapshot centres on, giving position (0, 0) there.
    setSize(cs, cs);
  }

  /**
   * Gives the sort-key order for a direction; a key earlier in the array is drawn earlier.
   * Directions 5, 9, 13 put key 4 first; 4, 8, 12, 2, 6 put key 5 first; any other direction leads
   * with 3.
   */
  public static int[] sortOrder(int direction) {
    // All three arrays hold the same eight keys 0, 2, 3, 4, 5, 6, 8, 9; only where 3, 4 and 5 sit
    // changes. A new array is built on every call, so callers may keep or change it.
    String key = String.valueOf(direction);

    if (key.equals("5") || key.equals("9") || key.equals("13")) {
      return new int[] {4, 3, 0, 6, 8, 9, 2, 5};
    }

    if (key.equals("4") || key.equals("8") || key.equals("12") || key.equals("2") || key.equals("6")) {
      return new int[] {5, 3, 0, 6, 8, 9, 2, 4};
    }

    return new int[] {3, 0, 6, 8, 9, 2, 4, 5};
  }

  /**
   * The batch must already be begun, since draw and flush are called on it; the actor's x,y is the
   * origin and every offset is added to it.
   */
  @Override
  public void draw(Batch batch, float parentAlpha) {

    // Any other batch type draws nothing.
    if (!(batch instanceof SpriteBatch)) return;

    SpriteBatch scbatch = (SpriteBatch) batch;

    float drawX = getX();
    float drawY = getY();

    // One shared zero point stands in for every null offset, so the position sums below need no
    // null checks.
    Point emptyOffset = new Point(0, 0);

    // Direction is fixed at 3 and frameTime at 0, so sortOrder always returns the last array and
    // every part shows its first frame.
    int direction = 3;
    float frameTime = 0.0f;

    // Bit 0 clear selects the mob path, which returns before the layered outfit code.
    if ((slotType & 0x1) == 0) {

      MobSet mob = Assets.mobLoader != null ? Assets.mobLoader.getSet(iconId) : null;

      // A missing loader or mob set draws nothing at all, not even lights or sub-outfit.
      if (mob == null)
        return;

      TextureRegion mobFrame = mob.getFrame(direction, frameTime);
      Point mobOffset = mob.getOffset(direction, frameTime);

      if (mobOffset == null)
        mobOffset = emptyOffset;

      // A null mob frame also ends draw before the light and sub-outfit are reached.
      if (mobFrame == null)
        return;

      float mobX = drawX + mobOffset.x;
      float mobY = drawY + mobOffset.y;

      // Height goes in as -b() with y raised by b(); every body part uses this pattern so layers
      // line up.
      scbatch.draw(
          mobFrame,
          MathUtils.round(mobX),
          MathUtils.round(mobY + mobFrame.getRegionHeight()),
          mobFrame.getRegionWidth(),
          -mobFrame.getRegionHeight()
      );

      // The light is looked up under the same direction key as the frame; a missing animation
      // skips only the light and still reaches the sub-outfit.
      MobSet.MobAnimation anim = mob.animations.get(direction);

      // A light set id of 0 or less means the animation has no light.
      if (anim != null && anim.getLightSetId() > 0) {

        LightSet light = Assets.lightLoader != null
            ? Assets.lightLoader.getLightSet(anim.getLightSetId()) : null;

        if (light != null) {

          TextureRegion lightFrame = light.getRegion(frameTime);
          Point lightOffset = light.getOffset(frameTime);

          if (lightOffset == null)
            lightOffset = emptyOffset;

          if (lightFrame != null) {

            float cell = settings.getCellSize();

            // Moves the light back by half a cell on both axes, e.g. cell 32 shifts it 16 left and
            // 16 down.
            float lx = drawX + lightOffset.x - cell / 2.0f;
            float ly = drawY + lightOffset.y - cell / 2.0f;

            // Flushes before the blend change so parts already queued are not drawn with additive
            // blending.
            scbatch.flush();

            // 가산 블렌딩
            Gdx.gl.glEnable(GL20.GL_BLEND);

            // Source times its alpha is added to what is already there, so the light brightens the
            // parts under it instead of covering them.
            scbatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);

            // The light takes the animation's tint rather than white.
            scbatch.setColor(anim.getTint());

            // Drawn with positive height, so unlike the body parts it is not flipped vertically
            // and ly is its bottom edge.
            scbatch.draw(
                lightFrame,
                MathUtils.round(lx),
                MathUtils.round(ly),
                lightFrame.getRegionWidth(),
                lightFrame.getRegionHeight()
            );

            // Tint and blend are restored right away so later parts keep normal color and
            // blending.
            scbatch.setColor(Color.WHITE);

            scbatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
          }
        }
      }

      // Types 0 and 1 have no sub-outfit.
      if (slotType == 0 || slotType == 1)
        return;

      int subTypeIndex = LabelUtil.mapSlotType(slotType);

      // mapSlotType returns -1 for a type without a sub-outfit.
      if (subTypeIndex != -1) {

        // The sub-outfit loader is keyed by the mapped index, not by slotType itself.
        OutfitData outfit = Assets.subOutfitLoader != null
            ? Assets.subOutfitLoader.getOutfit(subTypeIndex) : null;

        if (outfit != null) {

          TextureRegion outfitFrame = outfit.getKeyFrame(frameTime);
          Point outfitOffset = outfit.getKeyPoint(frameTime);

          if (outfitOffset == null)
            outfitOffset = emptyOffset;

          if (outfitFrame != null) {

            float ox = drawX + outfitOffset.x;
            float oy = drawY + outfitOffset.y;

            scbatch.draw(
                outfitFrame,
                MathUtils.round(ox),
                MathUtils.round(oy + outfitFrame.getRegionHeight()),
                outfitFrame.getRegionWidth(),
                -outfitFrame.getRegionHeight()
            );

            // The same additive light step as the mob's, using the sub-outfit's own light set id
            // and tint.
            if (outfit.getLightSetId() > 0) {

              LightSet light = Assets.lightLoader != null
                  ? Assets.lightLoader.getLightSet(outfit.getLightSetId()) : null;

              if (light != null) {

                TextureRegion lightFrame = light.getRegion(frameTime);
                Point lightOffset = light.getOffset(frameTime);

                if (lightOffset == null)
                  lightOffset = emptyOffset;

                if (lightFrame != null) {

                  float cell = settings.getCellSize();

                  float lx = drawX + lightOffset.x - cell / 2.0f;
                  float ly = drawY + lightOffset.y - cell / 2.0f;

                  scbatch.flush();

                  Gdx.gl.glEnable(GL20.GL_BLEND);

                  scbatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);

                  scbatch.setColor(outfit.getTint());

                  // With no size given, libGDX draws the region at its own width and height, the
                  // same size the mob light passes explicitly.
                  scbatch.draw(
                      lightFrame,
                      MathUtils.round(lx),
                      MathUtils.round(ly)
                  );

                  scbatch.setColor(Color.WHITE);

                  scbatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                }
              }
            }
          }
        }
      }

      // Returning here keeps the mob path from also drawing layered parts and a second sub-outfit.
      return;
    }

    // Entries whose key is absent from this order go after all listed ones.
    int[] order = sortOrder(direction);

    // 그리기 순서를 정하기 위한 파츠 한 장
    class SlotEntry {
      public final TextureRegion region;
      public final Point offset;
      /**
       * Depth of the part in its outfit group, matched against the direction's key order.
       */
      public final int sortKey;
      /**
       * Variant of the part in its group; 1 to 4 choose a colour field, anything else draws white.
       */
      public final int colorIndex;
      public final int layer;

      public SlotEntry(TextureRegion region, Point offset, int sortKey, int colorIndex, int layer) {
        this.region = region;
        this.offset = offset;
        this.sortKey = sortKey;
        this.colorIndex = colorIndex;
        this.layer = layer;
      }

      /**
       * Returns the first matching position; an unlisted key gives keys.length + 1, 9 for eight
       * keys.
       */
      public int sortIndex(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
          if (keys[i] == sortKey) {
            return i;
          }
        }
        // 순서 목록에 없는 키는 맨 뒤로
        return keys.length + 1;
      }
    }

    // Parts from all three outfits go into one list before sorting, so they interleave by key
    // rather than staying grouped by outfit.
    List<SlotEntry> all = new ArrayList<SlotEntry>();

    // Layer numbers break sort ties: top is 0, middle 1, secondaryId 2.
    int topOutfitId = topId;

    if (topOutfitId != 0) {

      OutfitLoader outfitLoader = Assets.outfitLoader;

      if (outfitLoader != null) {

        // A null set or a missing direction-3 animation skips only this layer; the other two still
        // draw.
        OutfitSet set = outfitLoader.getOutfit(topOutfitId);

        if (set != null) {

          OutfitSet.Group anim = set.animations.get(direction);

          if (anim != null) {

            // All four arrays are read for the same time, so index i describes the same part in
            // each.
            TextureRegion[] arr = anim.getFrames(frameTime);
            Point[] offsets = anim.getOffsets(frameTime);
            int[] sortKeys = anim.getLayers(frameTime);
            int[] colors = anim.getZIndices(frameTime);

            if (arr != null) {

              for (int i = 0; i < arr.length; i++) {

                TextureRegion frame = arr[i];

                // Null frames are skipped. Shorter offset, key or color arrays default to zero
                // offset, key 0 and color 0.
                if (frame == null)
                  continue;

                Point offset = offsets != null && i < offsets.length && offsets[i] != null
                    ? offsets[i] : emptyOffset;

                int sort = sortKeys != null && i < sortKeys.length ? sortKeys[i] : 0;

                int color = colors != null && i < colors.length ? colors[i] : 0;

                all.add(new SlotEntry(frame, offset, sort, color, 0));
              }
            }
          }
        }
      }
    }

    int middleOutfitId = middleId;

    // Gathers parts exactly as for topId, tagged with layer 1.
    if (middleOutfitId != 0) {

      OutfitLoader outfitLoader = Assets.outfitLoader;

      if (outfitLoader != null) {

        OutfitSet set = outfitLoader.getOutfit(middleOutfitId);

        if (set != null) {

          OutfitSet.Group anim = set.animations.get(direction);

          if (anim != null) {

            TextureRegion[] arr = anim.getFrames(frameTime);
            Point[] offsets = anim.getOffsets(frameTime);
            int[] sortKeys = anim.getLayers(frameTime);
            int[] colors = anim.getZIndices(frameTime);

            if (arr != null) {

              for (int i = 0; i < arr.length; i++) {

                TextureRegion frame = arr[i];

                if (frame == null)
                  continue;

                Point offset = offsets != null && i < offsets.length && offsets[i] != null
                    ? offsets[i] : emptyOffset;

                int sort = sortKeys != null && i < sortKeys.length ? sortKeys[i] : 0;

                int color = colors != null && i < colors.length ? colors[i] : 0;

                all.add(new SlotEntry(frame, offset, sort, color, 1));
              }
            }
          }
        }
      }
    }

    // Layer 2 is read from secondaryId; bottomId is not read anywhere in draw.
    int bottomOutfitId = secondaryId;

    // Gathers parts the same way again, tagged with layer 2.
    if (bottomOutfitId != 0) {

      OutfitLoader outfitLoader = Assets.outfitLoader;

      if (outfitLoader != null) {

        OutfitSet set = outfitLoader.getOutfit(bottomOutfitId);

        if (set != null) {

          OutfitSet.Group anim = set.animations.get(direction);

          if (anim != null) {

            TextureRegion[] arr = anim.getFrames(frameTime);
            Point[] offsets = anim.getOffsets(frameTime);
            int[] sortKeys = anim.getLayers(frameTime);
            int[] colors = anim.getZIndices(frameTime);

            if (arr != null) {

              for (int i = 0; i < arr.length; i++) {

                TextureRegion frame = arr[i];

                if (frame == null)
                  continue;

                Point offset = offsets != null && i < offsets.length && offsets[i] != null
                    ? offsets[i] : emptyOffset;

                int sort = sortKeys != null && i < sortKeys.length ? sortKeys[i] : 0;

                int color = colors != null && i < colors.length ? colors[i] : 0;

                all.add(new SlotEntry(frame, offset, sort, color, 2));
              }
            }
          }
        }
      }
    }

    final int[] sortOrderFinal = order;

    // Sort by position in the order, then by layer. List.sort is stable, so equal entries keep
    // frame-array order.
    all.sort(
      new Comparator<SlotEntry>() {
        @Override
        public int compare(SlotEntry a, SlotEntry b) {

          // With the order {3,0,6,8,9,2,4,5}, key 3 gives index 0 and an unlisted key 7 gives 9,
          // so a key-7 part draws after every listed one; a key-0 part from the top outfit and one
          // from the middle outfit both get index 1 and then order by layer, 0 before 1.
          int ia = a.sortIndex(sortOrderFinal);
          int ib = b.sortIndex(sortOrderFinal);

          if (ia != ib)
            return Integer.compare(ia, ib);

          return Integer.compare(a.layer, b.layer);
        }
      }
    );

    // Every part sets the batch colour before it draws, so no tint carries over from one part to
    // the next.
    for (SlotEntry s : all) {

      // Indexes 1 to 4 tint with color1 to color4, read as 0xRRGGBB with alpha forced to 1; the
      // top byte is ignored. 0xFF8000 gives r 1.0, g about 0.502, b 0. Any other index draws
      // untinted.
      int cMode = s.colorIndex;

      if (cMode == 1) {

        int c = color1;
        float r = ((c >> 16) & 255) / 255.0f;
        float g = ((c >> 8) & 255) / 255.0f;
        float b = (c & 255) / 255.0f;

        scbatch.setColor(r, g, b, 1.0f);

      } else if (cMode == 2) {

        int c = color2;
        float r = ((c >> 16) & 255) / 255.0f;
        float g = ((c >> 8) & 255) / 255.0f;
        float b = (c & 255) / 255.0f;

        scbatch.setColor(r, g, b, 1.0f);

      } else if (cMode == 3) {

        int c = color3;
        float r = ((c >> 16) & 255) / 255.0f;
        float g = ((c >> 8) & 255) / 255.0f;
        float b = (c & 255) / 255.0f;

        scbatch.setColor(r, g, b, 1.0f);

      } else if (cMode == 4) {

        int c = color4;
        float r = ((c >> 16) & 255) / 255.0f;
        float g = ((c >> 8) & 255) / 255.0f;
        float b = (c & 255) / 255.0f;

        scbatch.setColor(r, g, b, 1.0f);

      } else {
        scbatch.setColor(Color.WHITE);
      }

      // Offsets are never null here, because null entries were replaced by the shared zero point
      // when the part was gathered.
      Point offset = s.offset;

      float ox = drawX + offset.x;
      float oy = drawY + offset.y;

      scbatch.draw(
          s.region,
          MathUtils.round(ox),
          MathUtils.round(oy + s.region.getRegionHeight()),
          s.region.getRegionWidth(),
          -s.region.getRegionHeight()
      );
    }

    // Clears the last part's tint before the fixed part is drawn.
    scbatch.setColor(Color.WHITE);

    // ===== 고정 파츠 (slotType 0, 1 제외) =====
    int fixedSubType = slotType;

    // The fixed part is drawn after the sorted parts, so it sits on top of them.
    if (fixedSubType != 0 && fixedSubType != 1) {

      // The same mapping and lookup as on the mob path; -1 or a missing outfit skips the fixed
      // part and its light.
      int fixedHandle = LabelUtil.mapSlotType(fixedSubType);

      if (fixedHandle != -1) {

        OutfitData fixedOutfit = Assets.subOutfitLoader != null
            ? Assets.subOutfitLoader.getOutfit(fixedHandle) : null;

        if (fixedOutfit != null) {

          TextureRegion fixedFrame = fixedOutfit.getKeyFrame(frameTime);
          Point fixedOffset = fixedOutfit.getKeyPoint(frameTime);

          if (fixedOffset == null)
            fixedOffset = emptyOffset;

          if (fixedFrame != null) {

            float fx = drawX + fixedOffset.x;
            float fy = drawY + fixedOffset.y;

            scbatch.draw(
                fixedFrame,
                MathUtils.round(fx),
                MathUtils.round(fy + fixedFrame.getRegionHeight()),
                fixedFrame.getRegionWidth(),
                -fixedFrame.getRegionHeight()
            );

            // The same additive light step, using the fixed outfit's light id and tint.
            if (fixedOutfit.getLightSetId() > 0) {

              LightSet light = Assets.lightLoader != null
                  ? Assets.lightLoader.getLightSet(fixedOutfit.getLightSetId()) : null;

              if (light != null) {

                TextureRegion lightFrame = light.getRegion(frameTime);
                Point lightOffset = light.getOffset(frameTime);

                if (lightOffset == null)
                  lightOffset = emptyOffset;

                if (lightFrame != null) {

                  float cell = settings.getCellSize();

                  float lx = drawX + lightOffset.x - cell / 2.0f;
                  float ly = drawY + lightOffset.y - cell / 2.0f;

                  scbatch.flush();

                  Gdx.gl.glEnable(GL20.GL_BLEND);

                  scbatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);

                  scbatch.setColor(fixedOutfit.getTint());

                  scbatch.draw(
                      lightFrame,
                      MathUtils.round(lx),
                      MathUtils.round(ly)
                  );

                  scbatch.setColor(Color.WHITE);

                  scbatch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * color2 comes before color1 in the argument list.
   */
  public void setOutfit(int slotType, int iconId, int secondaryId, int middleId, int topId, int bottomId, int color2, int color1, int color3, int color4, int color5) {
    // Fields are only stored here; nothing is loaded or checked until the next draw, so any mix of
    // ids is accepted.
    this.slotType = slotType;
    this.iconId = iconId;
    this.secondaryId = secondaryId;
    this.middleId = middleId;
    this.topId = topId;
    this.bottomId = bottomId;
    this.color2 = color2;
    this.color1 = color1;
    this.color3 = color3;
    this.color4 = color4;
    this.color5 = color5;
  }

  /**
   * Renders this slot alone into a w×h offscreen buffer cleared to transparent and returns the
   * captured image. The actor's position stays changed after the call.
   */
  public Texture snapshot() {

    // The buffer is one cell square, so w and h are always equal.
    int w = settings.getCellSize();
    int h = settings.getCellSize();

    // Created without a depth buffer; draw order alone decides which part covers which.
    GLFrameBuffer<Texture> fbo = new FrameBuffer(Pixmap.Format.RGBA8888, w, h, false);

    // Everything drawn until fbo.end lands in the buffer instead of the screen.
    fbo.begin();

    Gdx.gl.glClearColor(0, 0, 0, 0);
    Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

    // setToOrtho(false) puts the origin at the bottom left with y up, so buffer pixels line up
    // with the actor's x,y.
    OrthographicCamera cam = new OrthographicCamera(w, h);

    cam.setToOrtho(false, w, h);
    cam.update();

    // A separate batch leaves the caller's batch colour and blend untouched; it is disposed before
    // returning.
    SpriteBatch scbatch = new SpriteBatch();

    scbatch.setProjectionMatrix(cam.combined);
    scbatch.begin();

    // Centers the actor; at its constructor size of one cell this is (0, 0).
    setPosition(w / 2.0f - getWidth() / 2.0f, h / 2.0f - getHeight() / 2.0f);

    draw(scbatch, 1.0f);

    // end flushes the queued parts, so they are in the buffer before the pixels are read.
    scbatch.end();

    // Read before fbo.end, because createFromFrameBuffer reads whichever framebuffer is currently
    // bound.
    Pixmap px = Pixmap.createFromFrameBuffer(0, 0, w, h);
    // tex is built from px before px is disposed; the dispose calls must stay after this line.
    Texture tex = new Texture(px);

    px.dispose();

    fbo.end();

    scbatch.dispose();

    fbo.dispose();

    // The caller owns the returned texture and has to dispose it.
    return tex;
  }
}
