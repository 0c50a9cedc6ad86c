/*
 * Holds one character's look, animation state and speech-bubble text, and draws it each frame
 * around the camera position. Bit 0 of flags picks the render path. When it is clear, one mob-set
 * frame is drawn. When it is set, bottom, top and hair outfit layers are gathered into pooled
 * render entries, sorted, and either composed into a cached 128-pixel frame or drawn one by one
 * with tints. baseState is the resting pose, startTransition plays a one-shot state that update
 * ends, and startLoop/stopLoop hold a looped state whose speed follows durationMs. draw calls
 * update first and sets anchorX/anchorY, which drawName reads, so draw must run before the name or
 * bubble in a frame.
 */
package app.ui;

import app.ui.MobSet.MobAnimation;
import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Matrix4;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PlayerSprite {
    public final GameSettings settings;

    public int bodyId;
    /**
     * Bit 0 selects the outfit path (set) or the mob path (clear); the whole value also goes to
     * LabelUtil.mapSlotType to pick the sub-outfit overlay drawn in both paths.
     */
    public int flags;
    public int hairId;
    public int topId;
    public int bottomId;
    public int accessoryId;

    /**
     * Packed RGB values, read from the low 24 bits by updateColors; note that secondaryColor feeds
     * bodyColor and primaryColor feeds accentColor.
     */
    public int primaryColor;
    public int secondaryColor;
    public int tertiaryColor;
    public int quaternaryColor;
    public int extraId;
    /**
     * Built by updateCacheKey from every id and colour except flags, then suffixed with state and
     * frame index to form the CompositeCache key.
     */
    public String cacheKey = "";
    /**
     * State and frame index that cachedFrame was built for; -1 never matches a real state, so draw
     * is forced to look the frame up again.
     */
    public int cacheState = -1;
    public int cacheStateIndex = -1;
    public TextureRegion cachedFrame = null;
    /**
     * Tints filled by updateColors; the direct-draw path picks one per entry by zIndex 1 to 4, and
     * the composite path passes all four to CompositeCache.build.
     */
    public final Color bodyColor = new Color(Color.WHITE);
    public final Color accentColor = new Color(Color.WHITE);
    public final Color highlightColor = new Color(Color.WHITE);
    public final Color outlineColor = new Color(Color.WHITE);

    public boolean showIcon;
    public WeightedFrames icon;

    /**
     * currentState is what draw renders; baseState is where it returns after a one-shot or a loop
     * ends.
     */
    public int baseState;
    public int currentState;
    public boolean transitioning;
    public float transitionDuration;
    public float transitionTime;
    /**
     * frameTime advances by speedScale times delta, while elapsed advances by raw delta and drives
     * the sub-outfit and icon animations.
     */
    public float frameTime;

    public int spriteIndex = -1;
    public boolean dirty = true;
    /**
     * Layouts from the last drawName call, reused while the text and bubble scale are unchanged;
     * the -1 scale never equals a real scale, so the first call builds them.
     */
    public GlyphLayout textCache = null;
    public String cachedText = null;
    public float cachedTextScale = -1f;
    public GlyphLayout nameCache = null;
    public String cachedName = null;
    public float cachedNameScale = -1f;
    /**
     * Shared by every instance; drawName saves the batch transform into savedMatrix and builds the
     * flipped, scaled transform in scaledMatrix.
     */
    public static final Matrix4 savedMatrix = new Matrix4();
    public static final Matrix4 scaledMatrix = new Matrix4();
    /**
     * Arrays of layer ids handed to each RenderEntry; getLayerOrder picks front for states 5, 9,
     * 13, side for 2, 4, 6, 8, 12, and default for the rest.
     */
    public static final int[] frontLayerOrder = new int[]{4, 3, 0, 6, 8, 9, 2, 5};
    public static final int[] sideLayerOrder = new int[]{5, 3, 0, 6, 8, 9, 2, 4};
    public static final int[] defaultLayerOrder = new int[]{3, 0, 6, 8, 9, 2, 4, 5};
    /**
     * Entries for the frame being built; recycleAll returns them to effectPool before each
     * rebuild, so entries are reused instead of reallocated.
     */
    public final List<WorldEntity.RenderEntry> pendingEffects = new ArrayList<>(16);
    /**
     * Free list shared by all instances; obtainEffect pops from its end and recycleAll pushes
     * whole lists back.
     */
    public static final List<WorldEntity.RenderEntry> effectPool = new ArrayList<>(128);
    /**
     * Orders by sortKey first (0 bottom, 1 top, 2 hair), then zIndex, so a bottom entry with
     * zIndex 4 still comes before a top entry with zIndex 1.
     */
    public static final Comparator<WorldEntity.RenderEntry> effectComparator = new Comparator<WorldEntity.RenderEntry>() {
        @Override
        public int compare(WorldEntity.RenderEntry a, WorldEntity.RenderEntry b) {
            if (a.sortKey != b.sortKey) {
                return Integer.compare(a.sortKey, b.sortKey);
            }
            return Integer.compare(a.zIndex, b.zIndex);
        }
    };

    public boolean visible = true;
    /**
     * Offsets in cells subtracted from the camera position in draw; with the default 2 and a
     * 32-pixel cell, baseX is camera x minus 64.
     */
    public float cellOffsetX = 2.0f;
    public float cellOffsetY = 0.000f;

    /**
     * Text shown by drawBubble until update has counted 8 seconds; bubblePrefix is drawn above it
     * and bubbleStyle picks its colour.
     */
    public String bubbleText = null;
    public float bubbleTimer = 0f;
    public int bubbleStyle = 0;
    public String bubblePrefix = null;

    /**
     * durationMs is the requested loop length, pendingState is the held looped state or -1, and
     * speedScale is derived from both in updateScale.
     */
    public int durationMs;
    public int pendingState;
    public float drawX;
    public float drawY;
    public float anchorX;
    public float anchorY;
    public float speedScale;
    /**
     * True between startLoop and stopLoop; while set, setBaseState and startTransition do nothing.
     */
    public boolean holding;
    public float elapsed;

    public PlayerSprite(GameSettings settings) {
        this.baseState = 3;
        this.holding = false;
        this.pendingState = -1;
        this.durationMs = 600;
        this.speedScale = 1.0f;
        this.elapsed = 0.0f;
        this.showIcon = false;
        this.icon = null;
        this.settings = settings;
        this.bodyId = 0;
        this.flags = 0;
        this.hairId = 0;
        this.topId = 0;
        this.bottomId = 0;
        this.accessoryId = 0;
        this.primaryColor = 0;
        this.secondaryColor = 0;
        this.tertiaryColor = 0;
        this.quaternaryColor = 0;
        this.extraId = 0;
        this.baseState = 3;
        this.currentState = 3;
        this.transitioning = false;
        this.transitionDuration = 0.0f;
        this.transitionTime = 0.0f;
        this.frameTime = 0.0f;
        // Called last so the tints and cache key match the fields set above before the first draw.
        updateColors();
        updateCacheKey();
    }

    /**
     * Ignored during a one-shot or a held loop, so neither can be cut short by a plain pose
     * change.
     */
    public void setBaseState(int action) {
        if (this.transitioning || this.holding) {
            return;
        }
        // Actions 0 to 3 map to states 2, 5, 3, 4; any other action falls back to state 1.
        int newBaseState = 1;
        switch (action) {
            case 0:
                newBaseState = 2;
                break;
            case 1:
                newBaseState = 5;
                break;
            case 2:
                newBaseState = 3;
                break;
            case 3:
                newBaseState = 4;
                break;
        }
        int originalBaseState = this.baseState;
        // Repeating the current resting pose returns early, so frameTime is not reset and the
        // animation keeps playing instead of restarting.
        if (newBaseState == originalBaseState && this.currentState == originalBaseState) {
            return;
        }
        this.baseState = newBaseState;
        this.currentState = newBaseState;
        this.frameTime = 0f;
    }

    public void setAppearance(int flags, int bodyId, int hairId, int topId,
                              int bottomId, int accessoryId, int primary, int secondary, int tertiary,
                              int quaternary, int extra) {
        this.flags = flags;
        this.bodyId = bodyId;
        this.hairId = hairId;
        this.topId = topId;
        this.bottomId = bottomId;
        this.accessoryId = accessoryId;
        this.primaryColor = primary;
        this.secondaryColor = secondary;
        this.tertiaryColor = tertiary;
        this.quaternaryColor = quaternary;
        this.extraId = extra;
        // updateCacheKey resets cacheState, so the next draw looks up or builds the composite for
        // the new look.
        this.dirty = true;
        updateColors();
        updateCacheKey();
    }

    /**
     * Stretches or speeds up the looped animation to last durationMs: speedScale is the animation
     * length over the requested length. With a 0.4 s animation and 600 ms requested, 0.4 / 0.6
     * gives about 0.667, so frameTime runs slower; with 50 ms requested the raw 8 is clamped to 5.
     */
    public final void updateScale() {
        float reqDurationSec = this.durationMs / 1000f;
        // Uses the held loop state when there is one, otherwise the looped state that getStateSlot
        // pairs with the resting pose.
        int activeState = (this.pendingState != -1) ? this.pendingState : getStateSlot(this.baseState);
        float animDurationSec = getDurationForState(activeState);
        // A zero or negative duration on either side would divide badly or invert speed, so the
        // scale falls back to 1.
        if (reqDurationSec <= 0 || animDurationSec <= 0) {
            this.speedScale = 1.0f;
            return;
        }
        float rawScale = animDurationSec / reqDurationSec;
        this.speedScale = MathUtils.clamp(rawScale, 0.25f, 5.0f);
    }

    public static void recycleAll(List<WorldEntity.RenderEntry> list) {
        // Entries are moved to the pool and the list cleared, so no entry is held by both.
        effectPool.addAll(list);
        list.clear();
    }

    public static WorldEntity.RenderEntry obtainEffect(TextureRegion r, Point o, int layer, int zIndex, int sortKey, int[] layerOrder) {
        // Takes the last pooled entry, which is cheap to remove from an ArrayList, or allocates
        // when the pool is empty; set then overwrites every passed field.
        WorldEntity.RenderEntry p = effectPool.isEmpty() ? new WorldEntity.RenderEntry() : effectPool.remove(effectPool.size() - 1);
        p.set(r, o, layer, zIndex, sortKey, layerOrder);
        return p;
    }

    public final void drawEffect(int effectId, Color tint, float baseX, float baseY, float time) {
        // Nothing is drawn here; the overlay is queued on the static WorldEntity.overlays list at
        // the light set's offset for the given time.
        LightSet effect = Assets.lightLoader != null ? Assets.lightLoader.getLightSet(effectId) : null;
        if (effect == null) {
            return;
        }
        WorldEntity.Overlay e = new WorldEntity.Overlay();
        e.icon = effect;
        e.tint = tint;
        Point off = effect.getOffset(time);
        e.x = baseX + off.x;
        e.y = baseY + off.y;
        WorldEntity.overlays.add(e);
    }

    /**
     * Sets the one-shot length used as transitionDuration. In the mob path the mob set's animation
     * weight is used; in the outfit path the first of bottom, top, hair, accessory that has the
     * state wins, and 0.4 is the fallback.
     */
    public final float getAnimationDuration(int state) {
        OutfitSet bottomSet = null;
        if ((flags & 1) == 0) {
            MobSet mobSet = Assets.mobLoader.getSet(bodyId);
            if (mobSet != null) {
                MobAnimation animation = mobSet.animations.get(state);
                if (animation != null) {
                    return animation.getWeight();
                }
            }
            return 0.4f;
        }
        OutfitSet topSet = null;
        if (bottomId != 0 && Assets.outfitLoader != null) {
            bottomSet = Assets.outfitLoader.getOutfit(bottomId);
        }
        if (bottomSet != null && bottomSet.animations.containsKey(state)) {
            return bottomSet.animations.get(state).getWeight();
        }
        if (topId != 0 && Assets.outfitLoader != null) {
            topSet = Assets.outfitLoader.getOutfit(topId);
        }
        if (topSet != null && topSet.animations.containsKey(state)) {
            return topSet.animations.get(state).getWeight();
        }
        OutfitSet hairSet = null;
        if (hairId != 0 && Assets.outfitLoader != null) {
            hairSet = Assets.outfitLoader.getOutfit(hairId);
        }
        if (hairSet != null && hairSet.animations.containsKey(state)) {
            return hairSet.animations.get(state).getWeight();
        }
        OutfitSet accessorySet = null;
        if (accessoryId != 0 && Assets.outfitLoader != null) {
            accessorySet = Assets.outfitLoader.getOutfit(accessoryId);
        }
        if (accessorySet != null && accessorySet.animations.containsKey(state)) {
            return accessorySet.animations.get(state).getWeight();
        }
        return 0.4f;
    }

    /**
     * Maps a loop action to its looped state: 0 to 6, 1 to 9, 3 to 8, anything else to 7; this
     * matches getStateSlot for the baseState startLoop sets, e.g. action 1 gives baseState 5 and
     * getStateSlot(5) is 9.
     */
    public final int getDirectionIndex(int action) {
        switch (action) {
            case 0:
                return 6;
            case 1:
                return 9;
            case 3:
                return 8;
            default:
                return 7;
        }
    }

    /**
     * Maps a resting state to its looped state: 2 to 6, 4 to 8, 5 to 9, others to 7, the same
     * pairing update uses when a one-shot ends during a loop.
     */
    public final int getStateSlot(int action) {
        switch (action) {
            case 2:
                return 6;
            case 4:
                return 8;
            case 5:
                return 9;
            default:
                return 7;
        }
    }

    /**
     * For bodyId 7 and all other ids and colours 0 the key is player_7_0_0_0_0_0_0_0_0_0; flags
     * are left out, so two sprites differing only in flags share composites.
     */
    public final void updateCacheKey() {
        StringBuilder sb = new StringBuilder();
        sb.append("player_");
        sb.append(bodyId).append("_");
        sb.append(hairId).append("_");
        sb.append(topId).append("_");
        sb.append(bottomId).append("_");
        sb.append(accessoryId).append("_");
        sb.append(primaryColor).append("_");
        sb.append(secondaryColor).append("_");
        sb.append(tertiaryColor).append("_");
        sb.append(quaternaryColor).append("_");
        sb.append(extraId);
        cacheKey = sb.toString();
        // Forces the next draw to miss the state check and fetch a frame for the new key.
        cacheState = -1;
    }

    public int[] getLayerOrder(int state) {
        if (state == 5 || state == 9 || state == 13) {
            return frontLayerOrder;
        }
        if (state == 4 || state == 8 || state == 12 || state == 2 || state == 6) {
            return sideLayerOrder;
        }
        return defaultLayerOrder;
    }

    public int getDurationMs() {
        return this.durationMs;
    }

    /**
     * Last base position computed by draw, before any per-frame offset.
     */
    public float getDrawX() {
        return this.drawX;
    }

    public float getDrawY() {
        return this.drawY;
    }

    /**
     * Same lookup order as getAnimationDuration but without the accessory set; updateScale uses
     * it, so loop speed ignores accessory timing.
     */
    public final float getDurationForState(int state) {
        if ((flags & 1) == 0) {
            MobSet mobSet = Assets.mobLoader.getSet(bodyId);
            if (mobSet != null && mobSet.animations.containsKey(state)) {
                return mobSet.animations.get(state).getWeight();
            }
            return 0.4f;
        }
        if (bottomId != 0) {
            OutfitLoader loader = Assets.outfitLoader;
            if (loader != null) {
                OutfitSet bottomSet = loader.getOutfit(bottomId);
                if (bottomSet != null && bottomSet.animations.containsKey(state)) {
                    return bottomSet.animations.get(state).getWeight();
                }
            }
        }
        if (topId != 0) {
            OutfitLoader loader = Assets.outfitLoader;
            if (loader != null) {
                OutfitSet topSet = loader.getOutfit(topId);
                if (topSet != null && topSet.animations.containsKey(state)) {
                    return topSet.animations.get(state).getWeight();
                }
            }
        }
        if (hairId != 0) {
            OutfitLoader loader = Assets.outfitLoader;
            if (loader != null) {
                OutfitSet hairSet = loader.getOutfit(hairId);
                if (hairSet != null && hairSet.animations.containsKey(state)) {
                    return hairSet.animations.get(state).getWeight();
                }
            }
        }
        return 0.4f;
    }

    public void draw(Batch batch, Camera camera, float delta) {
        // Timers and transition end are applied before choosing the frame, so a finished one-shot
        // is never drawn one extra frame.
        update(delta);
        // States 10 to 13 are one-shots; while one plays it uses transitionTime, which grows by
        // raw delta, so speedScale does not affect it.
        boolean oneShotState = this.currentState == 10 || this.currentState == 13 || this.currentState == 11 || this.currentState == 12;
        float renderTime = (this.transitioning && oneShotState) ? this.transitionTime : this.frameTime;
        // Despite its name this is the pixel x offset, e.g. 2 cells times a 32-pixel cell gives
        // 64.
        float scale = this.cellOffsetX * this.settings.getCellSize();
        float offset = this.cellOffsetY * this.settings.getCellSize();
        float baseX = camera.position.x - scale;
        float baseY = camera.position.y - offset;
        // Stored for the getters and for drawName, which positions text from anchorX/anchorY.
        this.drawX = baseX;
        this.drawY = baseY;
        this.anchorX = baseX;
        this.anchorY = baseY;
        if ((this.flags & 1) == 0) {
            MobSet mobSet = Assets.mobLoader.getSet(this.bodyId);
            if (mobSet == null) {
                return;
            }
            TextureRegion frame = mobSet.getFrame(this.currentState, renderTime);
            Point origin = mobSet.getOffset(this.currentState, renderTime);
            if (frame == null) {
                return;
            }
            float pixelX = origin.x + baseX;
            float pixelY = origin.y + baseY;
            // The negative height flips the region vertically and the y shift by its height keeps
            // it over the same rows; both coordinates are rounded to whole pixels.
            batch.draw(frame, MathUtils.round(pixelX), MathUtils.round(pixelY + frame.getRegionHeight()), frame.getRegionWidth(), -frame.getRegionHeight());
            MobAnimation anim = mobSet.animations.get(this.currentState);
            if (anim != null && anim.getLightSetId() > 0) {
                drawEffect(anim.getLightSetId(), anim.getTint(), baseX, baseY, renderTime);
            }
            // Sub-outfit overlay chosen from flags, animated on elapsed time rather than the state
            // timers.
            int subId = LabelUtil.mapSlotType(this.flags);
            if (subId != -1) {
                OutfitData sub = Assets.subOutfitLoader.getOutfit(subId);
                if (sub != null) {
                    TextureRegion subFrame = sub.getKeyFrame(this.elapsed);
                    Point subOrigin = sub.getKeyPoint(this.elapsed);
                    if (subFrame != null) {
                        float subX = baseX + subOrigin.x;
                        float subY = baseY + subOrigin.y;
                        batch.draw(subFrame, MathUtils.round(subX), MathUtils.round(subY + subFrame.getRegionHeight()), subFrame.getRegionWidth(), -subFrame.getRegionHeight());
                        if (sub.getLightSetId() > 0) {
                            drawEffect(sub.getLightSetId(), sub.getTint(), baseX, baseY, this.elapsed);
                        }
                    }
                }
            }
            drawIcon(batch, baseX, baseY, this.elapsed);
            // Returns so the outfit path below never runs for a mob.
            return;
        }
        OutfitSet bottomSet = null;
        OutfitSet topSet = null;
        OutfitSet hairSet = null;
        // Without an outfit loader all three sets stay null, frameIndex stays 0 and nothing is
        // gathered.
        if (Assets.outfitLoader != null) {
            bottomSet = bottomId != 0 ? Assets.outfitLoader.getOutfit(bottomId) : null;
            topSet = topId != 0 ? Assets.outfitLoader.getOutfit(topId) : null;
            hairSet = hairId != 0 ? Assets.outfitLoader.getOutfit(hairId) : null;
        }
        // Frame index comes from the bottom set, else the top set; hair never drives it, so a
        // hair-only change of frame does not trigger a rebuild.
        int frameIndex = 0;
        if (bottomSet != null && bottomSet.hasAnimation(this.currentState)) {
            frameIndex = bottomSet.animations.get(this.currentState).getFrameIndex(renderTime);
        } else if (topSet != null && topSet.hasAnimation(this.currentState)) {
            frameIndex = topSet.animations.get(this.currentState).getFrameIndex(renderTime);
        }
        // Labelled block lets the direct-draw branch skip the cached-frame draw with break while
        // still reaching the sub-outfit and icon code.
        drawFrame:
        {
            // Rebuilds only when state or frame index changed or nothing is cached; with
            // compositing off cachedFrame stays null, so entries are gathered and drawn on every
            // call.
            if (this.currentState != this.cacheState || frameIndex != this.cacheStateIndex || this.cachedFrame == null) {
                // For example cacheKey plus _7_2 for state 7, frame 2, so sprites with the same
                // look and frame share one composite.
                String frameKey = this.cacheKey + "_" + this.currentState + "_" + frameIndex;
                TextureRegion cachedRegion = CompositeCache.get(frameKey);
                if (cachedRegion != null) {
                    this.cachedFrame = cachedRegion;
                    this.cacheState = this.currentState;
                    this.cacheStateIndex = frameIndex;
                } else {
                    // Returns last rebuild's entries to the pool before gathering new ones.
                    recycleAll(pendingEffects);
                    int[] layerOrder = getLayerOrder(this.currentState);
                    if (bottomSet != null && bottomSet.hasAnimation(this.currentState)) {
                        OutfitSet.Group anim = bottomSet.animations.get(this.currentState);
                        TextureRegion[] allRegions = anim.getFrames(renderTime);
                        Point[] origins = anim.getOffsets(renderTime);
                        int[] layers = anim.getLayers(renderTime);
                        int[] zIndices = anim.getZIndices(renderTime);
                        if (allRegions != null) {
                            for (int i = 0; i < allRegions.length; ++i) {
                                if (allRegions[i] != null) {
                                    // sortKey 0 marks bottom-set entries; top uses 1 and hair 2,
                                    // which the comparator sorts first.
                                    this.pendingEffects.add(obtainEffect(allRegions[i], origins[i], layers[i], zIndices[i], 0, layerOrder));
                                }
                            }
                        }
                    }
                    if (topSet != null && topSet.hasAnimation(this.currentState)) {
                        OutfitSet.Group anim = topSet.animations.get(this.currentState);
                        TextureRegion[] allRegions = anim.getFrames(renderTime);
                        Point[] origins = anim.getOffsets(renderTime);
                        int[] layers = anim.getLayers(renderTime);
                        int[] zIndices = anim.getZIndices(renderTime);
                        if (allRegions != null) {
                            for (int i = 0; i < allRegions.length; ++i) {
                                if (allRegions[i] != null) {
                                    this.pendingEffects.add(obtainEffect(allRegions[i], origins[i], layers[i], zIndices[i], 1, layerOrder));
                                }
                            }
                        }
                    }
                    if (hairSet != null && hairSet.hasAnimation(this.currentState)) {
                        OutfitSet.Group anim = hairSet.animations.get(this.currentState);
                        TextureRegion[] allRegions = anim.getFrames(renderTime);
                        Point[] origins = anim.getOffsets(renderTime);
                        int[] layers = anim.getLayers(renderTime);
                        int[] zIndices = anim.getZIndices(renderTime);
                        if (allRegions != null) {
                            for (int i = 0; i < allRegions.length; ++i) {
                                if (allRegions[i] != null) {
                                    this.pendingEffects.add(obtainEffect(allRegions[i], origins[i], layers[i], zIndices[i], 2, layerOrder));
                                }
                            }
                        }
                    }
                    // After sorting, bottom layers come first, then top, then hair, each ordered
                    // by zIndex.
                    this.pendingEffects.sort(effectComparator);
                    if (CompositeCache.isEnabled()) {
                        // CompositeCache.build is called outside a begin/end pair; the batch is
                        // ended and restarted around it only if it was drawing.
                        boolean wasDrawing = batch.isDrawing();
                        if (wasDrawing) {
                            batch.end();
                        }
                        TextureRegion composedRegion = CompositeCache.build(frameKey, this.pendingEffects, bodyColor, accentColor, highlightColor, outlineColor);
                        if (wasDrawing) {
                            batch.begin();
                        }
                        this.cachedFrame = composedRegion;
                        this.cacheState = this.currentState;
                        this.cacheStateIndex = frameIndex;
                    } else {
                        for (int i = 0; i < this.pendingEffects.size(); ++i) {
                            WorldEntity.RenderEntry p = this.pendingEffects.get(i);
                            // zIndex 1 to 4 picks the body, accent, highlight or outline tint; any
                            // other value draws untinted.
                            switch (p.zIndex) {
                                case 1:
                                    batch.setColor(this.bodyColor);
                                    break;
                                case 2:
                                    batch.setColor(this.accentColor);
                                    break;
                                case 3:
                                    batch.setColor(this.highlightColor);
                                    break;
                                case 4:
                                    batch.setColor(this.outlineColor);
                                    break;
                                default:
                                    batch.setColor(Color.WHITE);
                                    break;
                            }
                            TextureRegion textureRegion = p.region;
                            Point entryOffset = p.offset;
                            float drawX = entryOffset.x + baseX;
                            float drawY = entryOffset.y + baseY;
                            batch.draw(textureRegion, drawX, textureRegion.getRegionHeight() + drawY, p.region.getRegionWidth(), -p.region.getRegionHeight());
                        }
                        // Resets the tint so later draws in the batch are not coloured by the last
                        // layer.
                        batch.setColor(Color.WHITE);
                        // The layers were drawn one by one, so no composed frame is drawn
                        break drawFrame;
                    }
                }
            }
            // The 128-pixel composite is centred on the base point: with baseX 100 it starts at x
            // 36, and the flipped draw from baseY + 64 covers baseY - 64 to baseY + 64.
            if (this.cachedFrame != null) {
                batch.setColor(Color.WHITE);
                float screenX = baseX - 64f;
                float screenYTop = baseY - 64f + 128f;
                batch.draw(this.cachedFrame, screenX, screenYTop, 128f, -128f);
            }
        }

        // Same sub-outfit overlay as the mob path, drawn after the body so it sits on top.
        int subId = LabelUtil.mapSlotType(this.flags);
        if (subId != -1) {
            OutfitData sub = Assets.subOutfitLoader.getOutfit(subId);
            if (sub != null) {
                TextureRegion subFrame = sub.getKeyFrame(this.elapsed);
                Point subOrigin = sub.getKeyPoint(this.elapsed);
                if (subFrame != null) {
                    float subX = baseX + subOrigin.x;
                    float subY = baseY + subOrigin.y;
                    batch.draw(subFrame, MathUtils.round(subX), MathUtils.round(subY + subFrame.getRegionHeight()), subFrame.getRegionWidth(), -subFrame.getRegionHeight());
                    if (sub.getLightSetId() > 0) {
                        drawEffect(sub.getLightSetId(), sub.getTint(), baseX, baseY, this.elapsed);
                    }
                }
            }
        }

        drawIcon(batch, baseX, baseY, this.elapsed);
    }

    public final void drawIcon(Batch batch, float baseX, float baseY, float stateTime) {
        if (!this.showIcon) {
            return;
        }
        // Falls back to a fixed icon id from iconLoader when no icon was set.
        WeightedFrames iconData = this.icon != null ? this.icon : Assets.iconLoader.getIcon(593);
        if (iconData == null) {
            return;
        }
        TextureRegion frame = iconData.getKeyFrame(stateTime);
        if (frame == null) {
            return;
        }
        Point origins = iconData.getKeyPoint(stateTime);
        // Right-aligns the icon to one cell past baseX: with a 32-pixel cell and a 16-pixel frame
        // it starts at baseX + 16; only the y of its offset is used.
        float iconX = (baseX + this.settings.getCellSize()) - frame.getRegionWidth();
        float iconY = baseY + origins.y;
        batch.draw(frame, MathUtils.round(iconX), MathUtils.round(iconY + frame.getRegionHeight()), frame.getRegionWidth(), -frame.getRegionHeight());
        // A positive light set id is passed to drawEffect as an effect id.
        if (iconData.getLightSetId() > 0) {
            drawEffect(iconData.getLightSetId(), iconData.getTint(), baseX, baseY, stateTime);
        }
    }

    /**
     * Draws text wrapped and centred in a five-cell box, with an optional prefix line above it,
     * each with a one-unit black outline.
     */
    public void drawName(Batch batch, GameSettings settings, String name, float bubbleScale) {
        float textY;
        if (name == null || name.isEmpty()) {
            return;
        }
        String prefix = this.bubblePrefix != null ? this.bubblePrefix : "";
        // A prefix of Bob gives Bob: and a font chosen for Bob: plus the text; an empty or null
        // prefix gives no prefix line.
        String nameStr = prefix.isEmpty() ? "" : (prefix + ":");
        String longestPart = nameStr.isEmpty() ? name : nameStr + " " + name;
        BitmapFont font = Assets.getScaledFont(longestPart);
        Color color = Color.YELLOW;
        // Style 0 and unlisted styles keep yellow.
        switch (this.bubbleStyle) {
            case 1:
                color = Color.WHITE;
                break;
            case 2:
                color = Color.CYAN;
                break;
            case 3:
                color = Color.valueOf("bee2ff");
                break;
        }
        float cell = settings.getCellSize();
        float boxWidth = cell * 5f;
        float scaleX = font.getData().scaleX;
        float scaleY = font.getData().scaleY;
        // down and lineHeight are shrunk to 80% for tighter lines; the saved values are put back
        // on both the normal and the exception exit, because the font data is changed in place.
        float savedDown = font.getData().down;
        float savedLineHeight = font.getData().lineHeight;
        font.getData().down *= 0.8f;
        font.getData().lineHeight *= 0.8f;
        savedMatrix.set(batch.getTransformMatrix());
        try {
            // The font is scaled only while building layouts, so their heights are in on-screen
            // units.
            font.getData().setScale(scaleX * bubbleScale, scaleY * bubbleScale);
            if (this.textCache == null || !name.equals(this.cachedText) || this.cachedTextScale != bubbleScale) {
                this.textCache = new GlyphLayout(font, name, color, boxWidth, 1, true);
                this.cachedText = name;
                this.cachedTextScale = bubbleScale;
            }
            GlyphLayout layout = this.textCache;
            float prefixHeight = font.getData().lineHeight;
            if (!nameStr.isEmpty()) {
                if (this.nameCache == null || !nameStr.equals(this.cachedName) || this.cachedNameScale != bubbleScale) {
                    this.nameCache = new GlyphLayout(font, nameStr);
                    this.cachedName = nameStr;
                    this.cachedNameScale = bubbleScale;
                }
                prefixHeight = this.nameCache.height;
            }
            // Centres the box on the middle of the first cell right of the anchor, e.g. anchorX +
            // 0.5 cell - 2.5 cells, and starts 0.2 cell below anchorY.
            float startLocalX = this.anchorX + 0.5f * cell - boxWidth * 0.5f;
            float startLocalY = this.anchorY + cell - 1.2f * cell;
            float linkHeight = layout.height;
            // Scale is restored before drawing, because the batch matrix below applies bubbleScale
            // instead.
            font.getData().setScale(scaleX, scaleY);
            // The matrix scales by bubbleScale and negates y, so positions are divided by
            // bubbleScale and y is negated: with bubbleScale 2, startLocalX 100 becomes 50 and is
            // drawn at 100 again.
            scaledMatrix.set(savedMatrix).scale(bubbleScale, -bubbleScale, 1.0f);
            batch.setTransformMatrix(scaledMatrix);
            float invScale = 1.0f / bubbleScale;
            float drawX = startLocalX * invScale;
            float drawY = -(startLocalY - linkHeight) * invScale;
            if (!nameStr.isEmpty()) {
                // The prefix sits one and a half prefix heights above the text block.
                textY = -(startLocalY - linkHeight - prefixHeight - 0.5f * prefixHeight) * invScale;
            } else {
                textY = drawY;
            }
            float scaledWidth = boxWidth * invScale;
            // Four black copies shifted one unit each way form the outline before the coloured
            // text is drawn over them.
            font.setColor(Color.BLACK);
            font.draw(batch, name, drawX - 1.0f, drawY, scaledWidth, 1, true);
            font.draw(batch, name, drawX + 1.0f, drawY, scaledWidth, 1, true);
            font.draw(batch, name, drawX, drawY - 1.0f, scaledWidth, 1, true);
            font.draw(batch, name, drawX, drawY + 1.0f, scaledWidth, 1, true);
            font.setColor(color);
            font.draw(batch, name, drawX, drawY, scaledWidth, 1, true);
            if (!nameStr.isEmpty()) {
                font.setColor(Color.BLACK);
                font.draw(batch, nameStr, drawX - 1.0f, textY, scaledWidth, 1, false);
                font.draw(batch, nameStr, drawX + 1.0f, textY, scaledWidth, 1, false);
                font.draw(batch, nameStr, drawX, textY - 1.0f, scaledWidth, 1, false);
                font.draw(batch, nameStr, drawX, textY + 1.0f, scaledWidth, 1, false);
                font.setColor(color);
                font.draw(batch, nameStr, drawX, textY, scaledWidth, 1, false);
            }
        } catch (Throwable t) {
            batch.setTransformMatrix(savedMatrix);
            font.getData().setScale(scaleX, scaleY);
            font.getData().down = savedDown;
            font.getData().lineHeight = savedLineHeight;
            font.setColor(Color.WHITE);
            throw t;
        }
        batch.setTransformMatrix(savedMatrix);
        font.getData().setScale(scaleX, scaleY);
        font.getData().down = savedDown;
        font.getData().lineHeight = savedLineHeight;
        font.setColor(Color.WHITE);
    }

    public void drawBubble(Batch batch, GameSettings settings, float bubbleScale) {
        // Nothing is drawn once update has cleared the text after 8 seconds.
        if (this.bubbleText == null) {
            return;
        }
        drawName(batch, settings, this.bubbleText, bubbleScale);
    }

    public void setCellOffsetX(float cells) {
        this.cellOffsetX = cells;
    }

    public void setCellOffsetY(float cells) {
        this.cellOffsetY = cells;
    }

    public void setDurationMs(int ms) {
        this.durationMs = ms;
        // Speed is recomputed only while a loop is held; otherwise the value waits for the next
        // startLoop.
        if (this.holding) {
            updateScale();
        }
    }

    public void setShowIcon(boolean visible) {
        this.showIcon = visible;
        // The icon stays assigned after hiding, so showing it again reuses it.
        if (visible && this.icon == null) {
            this.icon = Assets.iconLoader.getIcon(593);
        }
    }

    public void startTransition(int action) {
        // A one-shot cannot interrupt another one-shot or a held loop.
        if (this.transitioning || this.holding) {
            return;
        }
        int newState = 1;
        // Actions 10 to 13 keep their own number as the state; anything else plays state 1.
        switch (action) {
            case 10:
                newState = 10;
                break;
            case 11:
                newState = 11;
                break;
            case 12:
                newState = 12;
                break;
            case 13:
                newState = 13;
                break;
        }
        this.currentState = newState;
        this.transitioning = true;
        this.transitionTime = 0.0f;
        this.frameTime = 0.0f;
        // update ends the one-shot once transitionTime reaches this length in seconds.
        this.transitionDuration = getAnimationDuration(this.currentState);
    }

    public void startLoop(int action) {
        // Sets holding even during a one-shot; the looped state is taken at once and update later
        // returns to it.
        this.holding = true;
        switch (action) {
            case 0:
                this.baseState = 2;
                break;
            case 1:
                this.baseState = 5;
                break;
            case 2:
                this.baseState = 3;
                break;
            case 3:
                this.baseState = 4;
                break;
            default:
                this.baseState = 3;
                break;
        }
        int newState = getDirectionIndex(action);
        // Repeating the same loop keeps frameTime, so the animation continues smoothly instead of
        // restarting.
        boolean sameState = this.pendingState == newState;
        this.pendingState = newState;
        this.currentState = this.pendingState;
        if (!sameState) {
            this.frameTime = 0.0f;
        }
        updateScale();
    }

    public void setBubble(String source, String text, int style) {
        this.bubblePrefix = source;
        this.bubbleText = text;
        this.bubbleStyle = style;
        // Resetting the timer gives new text the full 8 seconds.
        this.bubbleTimer = 0.0f;
    }

    public void stopLoop() {
        // During a transition the one-shot keeps running; with no loop held, update then picks
        // the state from baseState.
        if (!this.holding) {
            return;
        }
        // Returns straight to the resting pose and normal speed, dropping the held loop state.
        this.holding = false;
        this.currentState = this.baseState;
        this.pendingState = -1;
        this.frameTime = 0.0f;
        this.speedScale = 1.0f;
    }

    public final void update(float delta) {
        // Only frameTime is scaled; elapsed, bubbleTimer and transitionTime grow by raw delta.
        this.frameTime += this.speedScale * delta;
        this.elapsed += delta;
        final float BUBBLE_DURATION = 8.0f;
        if (this.bubbleText != null) {
            this.bubbleTimer += delta;
            if (this.bubbleTimer >= BUBBLE_DURATION) {
                this.bubbleText = null;
                this.bubbleTimer = 0.0f;
            }
        }
        if (this.transitioning) {
            this.transitionTime += delta;
            // With transitionDuration 0.5 and delta 0.25, the one-shot ends on the second update.
            if (this.transitionTime >= this.transitionDuration) {
                this.transitioning = false;
                // While holding, the loop matching baseState resumes (2 to 6, 3 to 7, 4 to 8, 5 to
                // 9); otherwise the resting pose returns, and frameTime restarts either way.
                if (this.holding) {
                    switch (this.baseState) {
                        case 2:
                            this.currentState = 6;
                            break;
                        case 3:
                            this.currentState = 7;
                            break;
                        case 4:
                            this.currentState = 8;
                            break;
                        case 5:
                            this.currentState = 9;
                            break;
                        default:
                            this.currentState = this.baseState;
                            break;
                    }
                } else {
                    this.currentState = this.baseState;
                }
                this.frameTime = 0.0f;
            }
        }
    }

    /**
     * Each colour takes red from bits 16 to 23, green from 8 to 15 and blue from 0 to 7, with
     * alpha 1; 0xFF8000 gives about (1.0, 0.502, 0, 1), and the top byte is ignored.
     */
    public final void updateColors() {
        this.bodyColor.set(((this.secondaryColor >> 16) & 255) / 255.0f, ((this.secondaryColor >> 8) & 255) / 255.0f, (this.secondaryColor & 255) / 255.0f, 1f);
        this.accentColor.set(((this.primaryColor >> 16) & 255) / 255.0f, ((this.primaryColor >> 8) & 255) / 255.0f, (this.primaryColor & 255) / 255.0f, 1f);
        this.highlightColor.set(((this.tertiaryColor >> 16) & 255) / 255.0f, ((this.tertiaryColor >> 8) & 255) / 255.0f, (this.tertiaryColor & 255) / 255.0f, 1f);
        this.outlineColor.set(((this.quaternaryColor >> 16) & 255) / 255.0f, ((this.quaternaryColor >> 8) & 255) / 255.0f, (this.quaternaryColor & 255) / 255.0f, 1f);
    }
}
