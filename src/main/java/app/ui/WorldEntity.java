/*
 * Keeps the state of one world entity and draws it with a libGDX Batch: its tile and interpolated
 * pixel position, its animation frame, target marker, pulse scale, body sprite, skull and head
 * icons, health bars and name or speech label. When bit 0 of flags is clear, the body is one mob
 * frame from the set for typeId. When it is set, the body is built from up to three outfit sprite
 * sets, whose layers are sorted by a frame-dependent layer order and optionally baked into a
 * CompositeCache region keyed by appearance, frame and frame index. draw advances all clocks
 * through update before drawing; drawHealth and drawLabel only read state. The static pools,
 * scratch matrices and lists are shared by every instance, so calls must not overlap, and draw
 * only appends light overlays to the static overlays list.
 */
package app.ui;

import com.badlogic.gdx.graphics.Camera;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.math.Matrix4;

import com.badlogic.gdx.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class WorldEntity {
    // Показывать UID и скрытые сущности
    public static boolean debugMode;
    /**
     * Scratch matrices shared by all instances. drawName and drawOverlayText copy the batch
     * transform into labelTransform and build the zoomed, Y-flipped text transform in
     * labelTempTransform, then restore labelTransform in finally.
     */
    public static final Matrix4 labelTransform = new Matrix4();
    public static final Matrix4 labelTempTransform = new Matrix4();
    /**
     * Scales about the tile center for the pulse; draw sets it back to identity after the body,
     * skulls and head icon are drawn.
     */
    public static final Matrix4 animTransform = new Matrix4();
    public static CompositeCache textureCache = null;

    /**
     * Fixed for the entity's lifetime; shown in names while debugMode is on.
     */
    public final int uid;
    /**
     * Selects the MobSet in Assets.mobLoader and is the first part of cacheKeyBase; reconfigure
     * replaces it.
     */
    public int typeId;
    public String displayName;
    /**
     * Team 2 hides health bars always, and labels unless debugMode is on; the team also picks the
     * name color and the single-bar color.
     */
    public final int team;
    /**
     * Bit 0 set means the body is composed from outfit sprite sets, clear means a mob frame; the
     * constructor passes any value other than 0 and 1 to setSkullIcon.
     */
    public final int flags;
    public int colorCodeA;
    public int colorCodeB;
    public int colorCodeC;
    public int colorCodeD;
    public int colorCodeE;
    public int colorCodeF;
    public int colorCodeG;
    public int colorCodeH;
    public int colorCodeI;

    /**
     * The stance frame that the entity goes back to when a move or action ends; stanceFrame sets
     * it from a direction.
     */
    public int frameA;
    /**
     * The frame currently shown (walk, action or stance). It keys the animation lookups, the layer
     * order and the composite cache.
     */
    public int frameB;
    /**
     * Clock for frameB, advanced by delta times speedScale and reset to zero whenever frameB
     * changes to a different animation.
     */
    public float frameTime;

    /**
     * Pixel origin of the sprite. While moving it is interpolated between startX/startY and
     * endX/endY.
     */
    public float posX;
    public float posY;
    /**
     * Tile coordinates. They advance by deltaX/deltaY only when a move finishes or is cut short by
     * a new startMove.
     */
    public TilePos position;
    public boolean moving;
    /**
     * Pixel endpoints of the current move, fixed when startMove is called.
     */
    public float startX;
    public float startY;
    public float endX;
    public float endY;
    /**
     * Draw-order layer; any input of zero or less becomes 700.
     */
    public int sortLayer;
    /**
     * Tile step of the current move: -1, 0 or 1 on each axis, and both zero for a non-cardinal
     * direction.
     */
    public int deltaX;
    public int deltaY;
    /**
     * Seconds into the current move, capped at duration; elapsed / duration is the lerp factor.
     */
    public float elapsed;
    public float duration;

    /**
     * Layout for drawName, rebuilt only when the displayed text differs from lastNameText.
     */
    public GlyphLayout nameGlyph = null;
    public String lastNameText = null;
    // Кэш для glyph текста перехвата
    public GlyphLayout overlayGlyph = null;
    public String lastOverlayText = null;
    public float lastOverlayScale = -1f;

    // Кэш для glyph имени (синхронно с overlayGlyph)
    public GlyphLayout lastNameGlyph = null;
    public String lastNameKey = null;
    public float lastNameScale = -1f;

    // Элемент списка отрисовки слоёв
    public static class RenderEntry {
        /**
         * Fields are overwritten by set each time the entry is taken from the pool, so no value
         * survives between rebuilds.
         */
        public TextureRegion region;
        public Point offset;
        /**
         * Chooses the tint when layers are drawn directly: 1 to 4 map to colorA to colorD, and any
         * other value maps to white.
         */
        public int zIndex;
        /**
         * Sprite set the layer came from (0 = spriteSetA, 1 = spriteSetB, 2 = spriteSetC); it
         * breaks ties in sortKey.
         */
        public int component;
        /**
         * Position of the layer in the active layer order; lower values draw first.
         */
        public int sortKey;

        /**
         * Позиция значения в порядке слоёв; если его там нет - за концом порядка
         */
        public static int findIndex(int value, int[] order) {
            for (int i = 0; i < order.length; i++) {
                if (order[i] == value) {
                    return i;
                }
            }
            // A layer absent from the order gets length + 1, e.g. 9 for the eight-entry orders, so
            // it sorts after every listed layer; two absent layers tie and fall back to component
            // order.
            return order.length + 1;
        }

        /**
         * Keeps the region, offset, zIndex and component, and turns layer into sortKey; the raw
         * layer value is not stored.
         */
        public void set(TextureRegion region, Point offset, int layer, int zIndex, int component, int[] patternOrder) {
            this.region = region;
            this.offset = offset;
            this.zIndex = zIndex;
            this.component = component;
            // Находим индекс слоя в pattern
            this.sortKey = findIndex(layer, patternOrder);
        }
    }

    /**
     * Built by buildKey from typeId and the nine codes. draw appends "_" + frameB + "_" +
     * frameIndex to form the CompositeCache key, e.g. base + "_7_2" for frame 7, index 2.
     */
    public String cacheKeyBase = "";
    /**
     * These record which frameB and frame index cachedSprite was made for; -1 forces a cache
     * lookup on the next draw.
     */
    public int cachedSpriteKey = -1;
    public int cachedSpriteFrame = -1;
    public TextureRegion cachedSprite = null;

    /**
     * 1, 2 and 3 select the white, cyan and red marker textures; any other nonzero value draws no
     * marker.
     */
    public int targetMarker = 0; // 0 = нет метки цели
    /**
     * Filled by setHasHeadIcon the first time the flag is turned on, and kept after that.
     */
    public WeightedFrames headIcon = null;

    // Анимация пульсации
    public long pulseStartTime = -1;

    /**
     * False skips draw (including its clock update) and drawHealth, and skips drawLabel unless
     * debugMode is on.
     */
    public boolean visible = true;

    /**
     * While an action plays, draw uses hitElapsed as the animation clock, and update ends the
     * action once hitDuration seconds have passed.
     */
    public boolean hitActive = false;
    public float hitElapsed = 0f;
    public float hitDuration = 0.4f;

    /**
     * Speech text drawn instead of the name; update clears it after 8 seconds.
     */
    public String overlayText = null;
    public float overlayElapsed = 0f;

    /**
     * Multiplier on frameTime that fits the walk animation's weight into the move's duration; see
     * updateSpeed.
     */
    public float speedScale = 1f;

    /**
     * Unscaled clock for the skull and head icon frames and for their light overlays.
     */
    public float animTime = 0f;

    /**
     * Walk frame of the latest move, which setSortLayer reuses to recompute speed; it stays -1
     * until the first startMove.
     */
    public int targetFrame = -1;

    /**
     * Bar modes. setHealthRatio sets singleBar and setHealthRatios sets twoBars; each clears the
     * other but leaves barActive. setBarsWithIcon sets barActive and clears both.
     */
    public boolean singleBar = false;
    public boolean twoBars = false;
    /**
     * Kept within 0..1. It is the fill of the green or team-colored bar, and of the upper bar in
     * barActive mode.
     */
    public float healthRatio = 1f;
    /**
     * Fill of the blue bar in twoBars mode.
     */
    public float healthRatioB = 1f;

    public boolean barActive = false;
    /**
     * Fill of the lower yellow bar in barActive mode.
     */
    public float barRatioB = 0f;
    /**
     * -1 hides the level icon. Otherwise thresholds 25, 60 and 77 choose statusSymbolRegions 8 to
     * 11.
     */
    public int barIcon = -1;
    /**
     * Appended to the name when level display is on and the value is positive. In draw, values
     * from 18 upward also override the skull count.
     */
    public int combatLevel = 0;
    /**
     * Skull animation chosen by setSkullIcon; null draws no skull.
     */
    public OutfitData outfitData = null;

    /**
     * Last string built by getDisplayName.
     */
    public String lastDisplayName = null;

    // Наборы спрайтов компонентов
    public OutfitSet spriteSetA;
    public OutfitSet spriteSetB;
    public OutfitSet spriteSetC;
    public OutfitSet spriteSetD; // четвертый компонент

    // Список для сортировки и отрисовки (переиспользуется)
    public static final List<RenderEntry> drawList = new ArrayList<>(16);

    // Кэш для Matrix4 операций (избегаем аллокаций)
    public static final Matrix4 tempMatrixA = new Matrix4();
    public static final Matrix4 tempMatrixB = new Matrix4();

    // Кэш для glyph текста
    public static final GlyphLayout glyphLayout = new GlyphLayout();

    /**
     * Number of copies of the skull frame drawn side by side; set by setSkullIcon.
     */
    public int skullCount; // Количество скулов

    public boolean hasHeadIcon = false; // Есть ли иконка головы

    // Порядок слоёв в зависимости от кадра
    public static final int[] frontLayerOrder = {4, 3, 0, 6, 8, 9, 2, 5}; // 5, 9, 13
    /**
     * Each order lists layer ids from first drawn to last, and getPatternOrder picks one by frame.
     * Layer 4, for example, is first in the front order, last in the side order and seventh in the
     * default order.
     */
    public static final int[] sideLayerOrder = {5, 3, 0, 6, 8, 9, 2, 4}; // 4, 8, 12, 2, 6
    public static final int[] defaultLayerOrder = {3, 0, 6, 8, 9, 2, 4, 5}; // все остальные

    // Цвета, устанавливаются в updateColors
    public final Color colorA = new Color(1.0f, 1.0f, 1.0f, 1.0f);
    /**
     * colorA comes from colorCodeF, colorB from E, colorC from G, colorD from H and colorE from I;
     * draw and CompositeCache.build receive colorA to colorD as layer tints.
     */
    public final Color colorB = new Color(1.0f, 1.0f, 1.0f, 1.0f);
    public final Color colorC = new Color(1.0f, 1.0f, 1.0f, 1.0f);
    public final Color colorD = new Color(1.0f, 1.0f, 1.0f, 1.0f);
    public final Color colorE = new Color(1.0f, 1.0f, 1.0f, 1.0f);

    // Переиспользуемые список для overlays
    public static final List<Overlay> overlays = new ArrayList<>();
    /**
     * obtainOverlay takes the last entry here when there is one and otherwise allocates a new
     * Overlay.
     */
    public static final List<Overlay> overlayPool = new ArrayList<>();

    // Cached comparator классы - создаются один раз, переиспользуются для всех entity
    public static final Comparator<RenderEntry> renderOrder = new Comparator<RenderEntry>() {
        @Override
        public int compare(RenderEntry a, RenderEntry b) {
            // Sorts by layer position first, then by component, so within one layer set A draws
            // below B and B below C; entries equal on both keys keep insertion order because
            // List.sort is stable.
            if (a.sortKey != b.sortKey) {
                return Integer.compare(a.sortKey, b.sortKey);
            }
            return Integer.compare(a.component, b.component);
        }
    };

    /**
     * Free list of RenderEntry objects shared by all instances; drawList's entries move here at
     * the start of each composite rebuild.
     */
    public static final List<RenderEntry> renderEntryPool = new ArrayList<>(128);

    /**
     * Возвращает RenderEntry в пул для переиспользования
     */
    public static void returnEntries(List<RenderEntry> entries) {
        // Moves every entry into the pool and empties the list, so the caller must not keep
        // references to those entries.
        renderEntryPool.addAll(entries);
        entries.clear();
    }

    /**
     * Получает RenderEntry из пула или создает новый
     */
    public static RenderEntry obtainEntry(TextureRegion region, Point offset, int layer, int zIndex, int component, int[] patternOrder) {
        // Takes from the end of the pool so that the ArrayList never shifts, and allocates only
        // when the pool is empty.
        RenderEntry entry;
        if (renderEntryPool.isEmpty()) {
            entry = new RenderEntry();
        } else {
            entry = renderEntryPool.remove(renderEntryPool.size() - 1);
        }
        entry.set(region, offset, layer, zIndex, component, patternOrder);
        return entry;
    }

    /**
     * direction only seeds the stance frame, and the tile is converted to pixels with
     * pixelsPerTile. updateColors, loadSpriteSets and buildKey run last because they read the code
     * fields assigned above.
     */
    public WorldEntity(int uid, int typeId, String displayName, int team, int direction,
                       TilePos position, float pixelsPerTile, int flags,
                       int colorCodeA, int colorCodeB, int colorCodeC, int colorCodeD, int colorCodeE,
                       int colorCodeF, int colorCodeG, int colorCodeH, int colorCodeI,
                       int combatLevel, int sortLayer) {
        this.uid = uid;
        this.typeId = typeId;
        this.displayName = displayName;
        this.team = team;
        this.flags = flags;
        this.colorCodeA = colorCodeA;
        this.colorCodeB = colorCodeB;
        this.colorCodeC = colorCodeC;
        this.colorCodeD = colorCodeD;
        this.colorCodeE = colorCodeE;
        this.colorCodeF = colorCodeF;
        this.colorCodeG = colorCodeG;
        this.colorCodeH = colorCodeH;
        this.colorCodeI = colorCodeI;
        this.combatLevel = combatLevel;

        // Same fallback rule as setSortLayer.
        if (sortLayer > 0) {
            this.sortLayer = sortLayer;
        } else {
            this.sortLayer = 700;
        }

        this.position = position;
        this.frameA = stanceFrame(direction);
        this.frameB = this.frameA;
        this.frameTime = 0f;
        // Example: tile (3, 5) with 32 pixels per tile starts at pixel (96, 160).
        this.posX = position.getX() * pixelsPerTile;
        this.posY = position.getY() * pixelsPerTile;
        this.moving = false;

        // Flags 0 and 1 mean no skull. Any other value, including one with bit 0 set such as 3, is
        // treated as a skull type.
        if (flags != 0 && flags != 1) {
            setSkullIcon(flags);
        }

        updateColors();
        loadSpriteSets();
        buildKey();
    }

    public void setSortLayer(int sortLayer) {
        if (sortLayer > 0) {
            this.sortLayer = sortLayer;
        } else {
            this.sortLayer = 700;
        }
        // During a move, speed is recomputed from the move's walk frame and original duration.
        if (moving && targetFrame != -1) {
            updateSpeed(targetFrame, duration);
        }
    }

    /**
     * Switches to two stacked bars; each ratio is clamped, e.g. 1.3 becomes 1 and -0.2 becomes 0.
     */
    public void setHealthRatios(float healthRatioA, float healthRatioB) {
        this.healthRatio = MathUtils.clamp(healthRatioA, 0f, 1f);
        this.healthRatioB = MathUtils.clamp(healthRatioB, 0f, 1f);
        this.twoBars = true;
        this.singleBar = false;
    }

    /**
     * Switches to one team-colored bar and clamps the ratio to 0..1.
     */
    public void setHealthRatio(float healthRatio) {
        this.healthRatio = MathUtils.clamp(healthRatio, 0f, 1f);
        this.singleBar = true;
        this.twoBars = false;
    }

    /**
     * Returns an animation's weight, which updateSpeed divides by a move duration. For mob
     * entities it comes from the MobSet for typeId; for outfit entities, from the first of
     * spriteSetA, B and C that has the frame. The result is 0.4 when nothing has it.
     */
    public final float getSpeedFor(int frame) {
        if ((flags & 1) == 0) {
            MobSet mobSet = Assets.mobLoader.getSet(typeId);
            if (mobSet != null) {
                MobSet.MobAnimation animation = mobSet.animations.get(frame);
                if (animation != null) {
                    return animation.getWeight();
                }
            }
            return 0.4f;
        }

        if (spriteSetA != null && spriteSetA.animations.containsKey(frame)) {
            return spriteSetA.animations.get(frame).getWeight();
        }
        if (spriteSetB != null && spriteSetB.animations.containsKey(frame)) {
            return spriteSetB.animations.get(frame).getWeight();
        }
        if (spriteSetC != null && spriteSetC.animations.containsKey(frame)) {
            return spriteSetC.animations.get(frame).getWeight();
        }
        return 0.4f;
    }

    /**
     * Places the entity directly on a tile. It cancels any move without advancing position,
     * returns to the stance frame and leaves an action's timer running.
     */
    public void resetPosition(TilePos position, float pixelsPerTile) {
        this.position = position;
        this.posX = position.getX() * pixelsPerTile;
        this.posY = position.getY() * pixelsPerTile;
        this.moving = false;
        this.frameB = this.frameA;
        this.frameTime = 0f;
    }

    /**
     * Runs the same rebuild steps as the constructor. buildKey clears cachedSpriteKey, so the next
     * draw looks up a composite for the new appearance.
     */
    public void reconfigure(int typeId, int colorCodeA, int colorCodeB, int colorCodeC, int colorCodeD, int colorCodeE,
                            int colorCodeF, int colorCodeG, int colorCodeH, int colorCodeI) {
        this.typeId = typeId;
        this.colorCodeA = colorCodeA;
        this.colorCodeB = colorCodeB;
        this.colorCodeC = colorCodeC;
        this.colorCodeD = colorCodeD;
        this.colorCodeE = colorCodeE;
        this.colorCodeF = colorCodeF;
        this.colorCodeG = colorCodeG;
        this.colorCodeH = colorCodeH;
        this.colorCodeI = colorCodeI;
        updateColors();
        loadSpriteSets();
        buildKey();
    }

    /**
     * Starts a 180 ms pulse timed by wall-clock milliseconds, not by the delta passed to draw.
     */
    public void markPulseStart() {
        this.pulseStartTime = TimeUtils.millis();
    }

    /**
     * Устанавливает бары с иконкой уровня
     * @param healthRatioA - доля первого бара (0.0 - 1.0)
     * @param healthRatioB - доля второго бара (0.0 - 1.0)
     * @param iconId - значение для выбора иконки уровня
     */
    public void setBarsWithIcon(float healthRatioA, float healthRatioB, int iconId) {
        // healthRatio is shared with the other bar modes; in this mode it fills the upper green
        // bar.
        this.healthRatio = MathUtils.clamp(healthRatioA, 0f, 1f);
        this.barRatioB = MathUtils.clamp(healthRatioB, 0f, 1f);
        this.barIcon = iconId;
        this.barActive = true;
        this.twoBars = false;
        this.singleBar = false;
    }

    /**
     * The icon is loaded only once; turning the flag off keeps the loaded icon for the next time
     * it is turned on.
     */
    public void setHasHeadIcon(boolean hasHeadIcon) {
        this.hasHeadIcon = hasHeadIcon;
        if (hasHeadIcon && headIcon == null) {
            // Загружаем иконку ID 593
            this.headIcon = Assets.iconLoader.getIcon(593);
        }
    }

    /**
     * Maps a skull type to a subOutfitLoader index and a copy count. For example, 16 gives index 9
     * and one skull; 31 gives 14 + (3 >> 1) = 15; 26 gives n = 8, count (8 >> 3) + 2 = 3, index 1;
     * 24 gives n = 6, count 2, (6 & 7) >> 1 = 3, so index 6. Types 0, 1, 17 and negatives clear
     * outfitData.
     */
    public void setSkullIcon(int skullType) {
        this.skullCount = 1; // По умолчанию один скул

        int subIndex = -1;

        if (skullType == 16) {
            subIndex = 9;
        }
        // Типы 28-39
        else if (skullType >= 28 && skullType < 40) {
            // Pairs of types share an index: 28 and 29 give 14, and 38 and 39 give 19.
            subIndex = 14 + ((skullType - 28) >> 1);
        }
        // Составные типы: несколько скулов
        else if (skullType >= 18) {
            int n = skullType - 18;
            // Each block of eight values of n adds a skull: n from 0 to 7 gives 2, from 8 to 15
            // gives 3, and so on.
            this.skullCount = (n >> 3) + 2;
            // Bits 1 and 2 of n pick one of four indices; bit 0 is ignored, so types come in
            // pairs.
            int t = (n & 7) >> 1;
            subIndex = (t == 0) ? 1 : (t == 1 ? 2 : (t == 2 ? 9 : 6));
        }
        // Стандартные типы (0-15)
        else {
            // Here too types come in pairs that share an index.
            switch (skullType) {
                case 0: case 1:
                    outfitData = null;
                    return;
                case 2: case 3:
                    subIndex = 1; break;
                case 4: case 5:
                    subIndex = 2; break;
                case 6: case 7:
                    subIndex = 3; break;
                case 8: case 9:
                    subIndex = 4; break;
                case 10: case 11:
                    subIndex = 5; break;
                case 12: case 13:
                    subIndex = 6; break;
                case 14: case 15:
                    subIndex = 7; break;
                default:
                    outfitData = null;
                    return;
            }
        }

        // subIndex is never -1 here, because every branch that leaves it unset returns early; a
        // null result hides the skull in draw.
        outfitData = Assets.subOutfitLoader.getOutfit(subIndex);
    }

    public void setTargetMarker(int marker) {
        this.targetMarker = marker;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /**
     * Ignored while moving or while another action plays, so an action never interrupts a step.
     * The frame comes from mapHitType, and the action lasts for that frame's animation weight
     * before update goes back to frameA.
     */
    public void playAction(int hitType) {
        if (hitActive || moving) {
            return;
        }
        this.frameB = mapHitType(hitType);
        this.frameTime = 0f;
        this.hitActive = true;
        this.hitElapsed = 0f;
        this.hitDuration = getAnimationDuration(frameB);
    }

    /**
     * Restarts the 8-second timer even for identical text; null shows the name again at once.
     */
    public void setOverlayText(String text) {
        this.overlayText = text;
        this.overlayElapsed = 0f;
    }

    /**
     * Finishes any move in progress first by snapping to its end tile. Directions 0-3 step one
     * tile (y-1, x+1, y+1, x-1) with walk frames 6, 9, 7, 8. Any other value stays in place with
     * the frame from stanceFrame.
     */
    public void startMove(int direction, float tilePixels, float durationSeconds) {
        // A new step cancels any running action at once; frameB is replaced below.
        if (hitActive) {
            hitActive = false;
            hitElapsed = 0f;
        }
        if (moving) {
            posX = endX;
            posY = endY;
            // The tile advances by the old deltas before the switch below overwrites them.
            position = new TilePos(position.getX() + deltaX, position.getY() + deltaY, position.getZ());
            moving = false;
        }

        int mappedFrame;
        switch (direction) {
            case 0:
                deltaX = 0;
                deltaY = -1;
                mappedFrame = 6;
                break;
            case 1:
                deltaX = 1;
                deltaY = 0;
                mappedFrame = 9;
                break;
            case 2:
                deltaX = 0;
                deltaY = 1;
                mappedFrame = 7;
                break;
            case 3:
                deltaX = -1;
                deltaY = 0;
                mappedFrame = 8;
                break;
            default:
                deltaX = 0;
                deltaY = 0;
                mappedFrame = stanceFrame(direction);
                break;
        }

        // frameA becomes the stance for the new direction, which the entity shows once this move
        // ends.
        this.frameA = stanceFrame(direction);
        // Consecutive steps in the same direction keep frameTime, so the walk cycle continues
        // without restarting.
        if (frameB != mappedFrame) {
            frameTime = 0f;
        }
        frameB = mappedFrame;
        targetFrame = mappedFrame;
        duration = durationSeconds;
        // Example: walk weight 0.6 over a 0.3 s step gives speedScale 2.
        updateSpeed(frameB, duration);

        startX = posX;
        startY = posY;
        // Example: from (96, 160) with direction 1 and 32-pixel tiles, the end is (128, 160).
        endX = startX + deltaX * tilePixels;
        endY = startY + deltaY * tilePixels;
        elapsed = 0f;
        // moving blocks playAction and setStance until update completes the step, even when the
        // step has zero length.
        moving = true;
    }

    /**
     * Draws in this order: target marker, body (mob frame or outfit composite), skulls, head icon,
     * then queued light overlays. Sprites are drawn at y + height with a negative height, which
     * flips each region vertically; the rest of the file uses the same convention.
     */
    public void draw(Batch batch, Camera camera, GameSettings settings, float delta) {
        if (!visible) {
            return;
        }
        // update runs only after the visibility check, so a hidden entity's clocks and moves stand
        // still.
        update(delta);

        // Рисуем иконку цели над сущностью
        if (targetMarker != 0) {
            Texture targetTex = null;

            if (targetMarker == 1) {
                targetTex = Assets.targetWhite;
            } else if (targetMarker == 2) {
                targetTex = Assets.targetCyan;
            } else if (targetMarker == 3) {
                targetTex = Assets.targetRed;
            }

            if (targetTex != null) {
                float tile = settings.getCellSize();
                // Steps through three 64-pixel columns every 0.15 s of frameTime; e.g. frameTime
                // 0.35 gives column 2, srcX 128.
                int srcX = (int) (frameTime / 0.15f) % 3 * 64; // Каждый кадр 64x44, всего 3 кадра

                // Centers the 64-pixel icon horizontally on the tile.
                float iconX = (tile - 64f) / 2f + posX;
                float iconY = posY + tile - 29.333334f;

                batch.setColor(Color.WHITE);

                // Drawing at y + 44 with height -44 flips the 64 by 44 source rectangle
                // vertically.
                batch.draw(targetTex, iconX, iconY + 44f, 64f, -44f, srcX, 0, 64, 44, false, false);
            }
        }

        // Actions run on hitElapsed, so the same clock both animates and ends them.
        float renderTime = hitActive ? hitElapsed : frameTime;

        // Анимация пульсации
        float pulseScale = getPulseScale();
        boolean usePulse = (pulseScale != 1f);
        // Scales about the tile center (translate to the center, scale, translate back), so a
        // scale of 1.16 grows the sprite evenly on every side.
        if (usePulse) {
            float tile = settings.getCellSize();
            float centerX = posX + tile / 2f;
            float centerY = posY + tile / 2f;

            animTransform.idt();
            animTransform.translate(centerX, centerY, 0f);
            animTransform.scale(pulseScale, pulseScale, 1f);
            animTransform.translate(-centerX, -centerY, 0f);
            batch.setTransformMatrix(animTransform);
        }

        // Bit 0 clear: one mob frame with its offset. If the set or the frame is absent, draw
        // returns here, so the skulls, head icon and overlays are skipped too.
        if ((flags & 1) == 0) {
            MobSet mobSet = getMobSet();
            if (mobSet == null) {
                if (usePulse) batch.setTransformMatrix(animTransform.idt()); // Восстанавливаем трансформацию перед return
                return;
            }
            TextureRegion frame = mobSet.getFrame(frameB, renderTime);
            Point offset = mobSet.getOffset(frameB, renderTime);
            if (frame == null || offset == null) {
                if (usePulse) batch.setTransformMatrix(animTransform.idt()); // Восстанавливаем трансформацию перед return
                return;
            }
            // The mob frame is placed by its own offset from posX/posY and flipped vertically.
            batch.draw(frame, posX + offset.x, posY + offset.y + frame.getRegionHeight(), frame.getRegionWidth(), -frame.getRegionHeight());
        } else {
            // The label lets the direct-drawing path jump past the cachedSprite draw.
            drawOutfit:
            {
                // 1. Вычисляем индекс frame
                int frameIndex = 0;
                // The frame index comes from set A, or from B when A lacks the frame; otherwise it
                // stays 0.
                if (spriteSetA != null && spriteSetA.hasAnimation(frameB)) {
                    frameIndex = spriteSetA.animations.get(frameB).getFrameIndex(renderTime);
                } else if (spriteSetB != null && spriteSetB.hasAnimation(frameB)) {
                    frameIndex = spriteSetB.animations.get(frameB).getFrameIndex(renderTime);
                }

                // 2. Проверяем кэш
                if (frameB != cachedSpriteKey || frameIndex != cachedSpriteFrame || cachedSprite == null) {
                    // Example: typeId 12 with codes 3, 4, 5 and six zeros, frame 7, index 2 gives
                    // "12_3_4_5_0_0_0_0_0_0_7_2".
                    String cacheKey = cacheKeyBase + "_" + frameB + "_" + frameIndex;
                    TextureRegion cached = CompositeCache.get(cacheKey);

                    if (cached != null) {
                        // Кадр был закэширован - используем сразу!
                        cachedSprite = cached;
                        cachedSpriteKey = frameB;
                        cachedSpriteFrame = frameIndex;
                    } else {
                        // 3. Собираем слои трёх компонентов
                        returnEntries(drawList);
                        int[] patternOrder = getPatternOrder(frameB);

                        // Компонент 0
                        if (spriteSetA != null && spriteSetA.hasAnimation(frameB)) {
                            OutfitSet.Group anim = spriteSetA.animations.get(frameB);
                            if (anim != null) {
                                // offsets, layers and zIndices are read at the same index as
                                // frames, so each must be at least as long as frames.
                                TextureRegion[] frames = anim.getFrames(renderTime);
                                Point[] offsets = anim.getOffsets(renderTime);
                                int[] layers = anim.getLayers(renderTime);
                                int[] zIndices = anim.getZIndices(renderTime);

                                if (frames != null) {
                                    for (int i = 0; i < frames.length; i++) {
                                        TextureRegion frame = frames[i];
                                        // A null region makes no entry, so its layer is simply
                                        // absent from the composite.
                                        if (frame != null) {
                                            drawList.add(obtainEntry(frame, offsets[i], layers[i], zIndices[i], 0, patternOrder));
                                        }
                                    }
                                }
                            }
                        }

                        // Компонент 1
                        if (spriteSetB != null && spriteSetB.hasAnimation(frameB)) {
                            OutfitSet.Group anim = spriteSetB.animations.get(frameB);
                            if (anim != null) {
                                TextureRegion[] frames = anim.getFrames(renderTime);
                                Point[] offsets = anim.getOffsets(renderTime);
                                int[] layers = anim.getLayers(renderTime);
                                int[] zIndices = anim.getZIndices(renderTime);

                                if (frames != null) {
                                    for (int i = 0; i < frames.length; i++) {
                                        TextureRegion frame = frames[i];
                                        if (frame != null) {
                                            drawList.add(obtainEntry(frame, offsets[i], layers[i], zIndices[i], 1, patternOrder));
                                        }
                                    }
                                }
                            }
                        }

                        // Компонент 2
                        if (spriteSetC != null && spriteSetC.hasAnimation(frameB)) {
                            OutfitSet.Group anim = spriteSetC.animations.get(frameB);
                            if (anim != null) {
                                TextureRegion[] frames = anim.getFrames(renderTime);
                                Point[] offsets = anim.getOffsets(renderTime);
                                int[] layers = anim.getLayers(renderTime);
                                int[] zIndices = anim.getZIndices(renderTime);

                                if (frames != null) {
                                    for (int i = 0; i < frames.length; i++) {
                                        TextureRegion frame = frames[i];
                                        if (frame != null) {
                                            drawList.add(obtainEntry(frame, offsets[i], layers[i], zIndices[i], 2, patternOrder));
                                        }
                                    }
                                }
                            }
                        }

                        // After sorting, lower layer positions draw first, and within a layer set
                        // A draws before B and B before C.
                        drawList.sort(renderOrder);

                        // 4. Рисуем - с кэшированием или напрямую
                        if (!CompositeCache.isEnabled()) {
                            for (int i = 0; i < drawList.size(); i++) {
                                RenderEntry entry = drawList.get(i);
                                switch (entry.zIndex) {
                                    case 1: batch.setColor(colorA); break;
                                    case 2: batch.setColor(colorB); break;
                                    case 3: batch.setColor(colorC); break;
                                    case 4: batch.setColor(colorD); break;
                                    default: batch.setColor(Color.WHITE); break;
                                }
                                batch.draw(entry.region, posX + entry.offset.x, posY + entry.offset.y + entry.region.getRegionHeight(),
                                               entry.region.getRegionWidth(), -entry.region.getRegionHeight());
                            }
                            // Resets the tint so that later draws are not colored by the last
                            // layer.
                            batch.setColor(Color.WHITE);
                            // Слои уже нарисованы напрямую
                            break drawOutfit;
                        } else {
                            // Если батч активен, переключаем его на время сборки кадра
                            boolean wasActive = batch.isDrawing();
                            if (wasActive) {
                                batch.end();
                            }

                            // build receives the sorted entries and the four tints. A null result
                            // is stored as is, so nothing is drawn this frame and the next draw
                            // tries again.
                            TextureRegion cachedRegion = CompositeCache.build(
                                cacheKey,
                                drawList,
                                colorA, colorB, colorC, colorD
                            );

                            // Возвращаем батч в исходное состояние
                            if (wasActive) {
                                batch.begin();
                            }

                            // Используем результат НАПРЯМУЮ (не вызываем CompositeCache.get повторно)
                            cachedSprite = cachedRegion;
                            cachedSpriteKey = frameB;
                            cachedSpriteFrame = frameIndex;
                        }
                    }
                }

                // 5. Рисуем cachedSprite
                if (cachedSprite != null) {
                    batch.setColor(Color.WHITE);
                    // The composite is a 128 by 128 region centered on (posX, posY) and flipped
                    // vertically; this differs from the mob path, which uses per-frame offsets.
                    batch.draw(cachedSprite, posX - 64, posY - 64 + 128, 128, -128);
                }
            }
        }

        // Сброс цвета после рисования
        batch.setColor(Color.WHITE);

        // Skulls animate on animTime, so walking speed does not change their rate.
        if (outfitData != null) {
            TextureRegion frame = outfitData.getKeyFrame(animTime);
            Point offset = outfitData.getKeyPoint(animTime);
            if (frame != null && offset != null) {
                float spriteW = frame.getRegionWidth();
                float spriteH = frame.getRegionHeight();
                float drawX = posX + offset.x;
                float drawY = posY + offset.y + spriteH;

                // At least one skull is drawn even when skullCount is 0.
                int totalSkulls = skullCount > 0 ? skullCount : 1;

                // combatLevel overrides the count with the same ranges as setSkullIcon: level 30
                // gives 1, and level 27 gives (9 >> 3) + 2 = 3.
                if (combatLevel >= 28 && combatLevel < 40) {
                    totalSkulls = 1;
                } else if (combatLevel >= 18) {
                    int n = combatLevel - 18;
                    totalSkulls = (n >> 3) + 2;
                }

                // Centers the row on a single skull's position: three skulls of width 10 start at
                // drawX - 10 and end at drawX + 20.
                float startX = drawX - (spriteW * (totalSkulls - 1) * 0.5f);

                for (int i = 0; i < totalSkulls; i++) {
                    batch.draw(frame, startX, drawY, spriteW, -spriteH);
                    startX += spriteW;
                }
            }
        }

        // Рисуем иконку головы (ID 593)
        drawHeadIcon(batch, settings);

        // Восстанавливаем трансформацию (сбрасываем анимацию пульсации)
        if (usePulse) {
            batch.setTransformMatrix(animTransform.idt()); // idt() = identity, сбрасываем
        }

        // Overlays are queued after the pulse transform is reset, and their positions come from
        // posX/posY alone. The MobSet is consulted here for outfit entities too.
        MobSet mobSet = getMobSet();
        if (mobSet != null) {
            MobSet.MobAnimation mobAnim = mobSet.animations.get(frameB);
            if (mobAnim != null && mobAnim.getLightSetId() > 0) {
                addOverlay(mobAnim.getLightSetId(), mobAnim.getTint(), 0, 0, renderTime);
            }
        }

        if (outfitData != null && outfitData.getLightSetId() > 0) {
            addOverlay(outfitData.getLightSetId(), outfitData.getTint(), 0, 0, animTime);
        }
    }

    /**
     * Team 2 never gets bars, even in debugMode; no clock is advanced here.
     */
    public void drawHealth(Batch batch, Camera camera, GameSettings settings) {
        if (!visible || team == 2) {
            return;
        }
        drawHealthBar(batch, camera, settings);
    }

    /**
     * debugMode overrides both the visibility check and the team 2 check; speech text replaces the
     * name for as long as it lasts.
     */
    public void drawLabel(Batch batch, GameSettings settings, float cameraZoom) {
        if (!debugMode && (!visible || team == 2)) {
            return;
        }
        if (overlayText != null) {
            drawOverlayText(batch, settings, overlayText, cameraZoom);
        } else {
            drawName(batch, settings, cameraZoom);
        }
    }

    public int getSortLayer() {
        return sortLayer;
    }

    public TilePos getPosition() {
        return position;
    }

    public MobSet getMobSet() {
        return Assets.mobLoader.getSet(typeId);
    }

    public String getName() {
        return displayName;
    }

    public int getTeam() {
        return team;
    }

    public int getUid() {
        return uid;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Frames 5, 9 and 13 use the front order; 2, 4, 6, 8 and 12 use the side order; any other
     * frame uses the default order.
     */
    public final int[] getPatternOrder(int frame) {
        if (frame == 5 || frame == 9 || frame == 13) return frontLayerOrder;
        if (frame == 4 || frame == 8 || frame == 12 || frame == 2 || frame == 6) return sideLayerOrder;
        return defaultLayerOrder;
    }

    // ============================================================
    // Отрисовка
    // ============================================================

    public void drawName(Batch batch, GameSettings settings, float zoom) {
        // Фильтруем "невидимых" игроков если не дебаг
        if (!debugMode && team == 2) {
            return;
        }

        // The layout is rebuilt only when the text changes; it is measured at the font's own
        // scale, so widths are multiplied by zoom below.
        String text = getDisplayName(settings);
        BitmapFont font = Assets.getScaledFont(text);

        if (nameGlyph == null || !text.equals(lastNameText)) {
            nameGlyph = new GlyphLayout(font, text);
            lastNameText = text;
        }

        // Example: glyph width 40, zoom 1.5, tile 32 give textW 60 and xText = posX - 14, which
        // centers the text over the tile.
        float textW = nameGlyph.width * zoom;
        float tile = settings.getCellSize();
        float xText = posX + (tile - textW) / 2f;

        Color nameColor;
        // Team 1 names starting with "GM-" or "PM-" (any case) are red or blue; other team 1 names
        // and teams 5 and 6 are green; team 3 is yellow and team 4 red; all other teams are white.
        switch (team) {
            case 1:
                nameColor = Color.GREEN;
                if (displayName != null) {
                    if (displayName.regionMatches(true, 0, "GM-", 0, 3)) {
                        nameColor = Color.RED;
                    } else if (displayName.regionMatches(true, 0, "PM-", 0, 3)) {
                        nameColor = Color.BLUE;
                    }
                }
                break;
            case 3:
                nameColor = Color.YELLOW;
                break;
            case 4:
                nameColor = Color.RED;
                break;
            case 5:
                nameColor = Color.GREEN;
                break;
            case 6:
                nameColor = Color.GREEN;
                break;
            default:
                nameColor = Color.WHITE;
                break;
        }

        float offsetY = 20f; // Базовый отступ
        if (singleBar || twoBars || barActive) {
            offsetY = 30f; // Увеличиваем отступ если есть бары
        }

        // Example: tile 32 with a bar shown puts the text at posY - 30 - 1.28.
        float yText = posY - offsetY - tile * 0.04f;

        // Сохраняем состояние шрифта
        float scaleX = font.getData().scaleX;
        float scaleY = font.getData().scaleY;

        // Сохраняем и сбрасываем трансформацию батча
        Matrix4 oldTransform = labelTransform;
        // The current transform is copied into the shared labelTransform so that finally can
        // restore it.
        oldTransform.set(batch.getTransformMatrix());

        try {
            // Подготовка шрифта
            font.getData().setScale(scaleX, scaleY);

            // Трансформация: flip Y, масштаб
            Matrix4 textTransform = labelTempTransform;
            // Scaling by (zoom, -zoom) flips Y and zooms. Positions are divided by zoom and Y is
            // negated below, so the text lands at (xText, yText) after the transform.
            textTransform.set(oldTransform).scale(zoom, -zoom, 1f);
            batch.setTransformMatrix(textTransform);

            // Пересчитываем координаты для flipped системы
            float invZoom = 1f / zoom;
            float flippedX = xText * invZoom;
            float flippedY = -yText * invZoom;

            // Рисуем тень
            font.setColor(Color.BLACK);
            // The four one-unit shifts are in text space, so the outline grows with zoom.
            font.draw(batch, text, flippedX - 1, flippedY);
            font.draw(batch, text, flippedX + 1, flippedY);
            font.draw(batch, text, flippedX, flippedY - 1);
            font.draw(batch, text, flippedX, flippedY + 1);

            // Рисуем основной текст
            font.setColor(nameColor);
            font.draw(batch, text, flippedX, flippedY);
        } finally {
            // ГАРАНТИРОВАННО восстанавливаем всё
            batch.setTransformMatrix(oldTransform);
            font.getData().setScale(scaleX, scaleY);
            // The font is always left white, whatever color it had before.
            font.setColor(Color.WHITE);
        }
    }


    /**
     * Draws the name plus ":" above the text, which is wrapped and centered in 5 tiles. The font's
     * down and lineHeight are cut to 80% and restored in finally.
     */
    public void drawOverlayText(Batch batch, GameSettings settings, String text, float zoom) {
        // Null or empty text draws nothing, not even the name.
        if (text == null || text.isEmpty()) {
            return;
        }

        // имя_персонажа + ":" над текстом
        String namePrefix = (displayName == null ? "" : displayName) + ":";
        // combinedText only chooses the font, so the name and the speech share one size.
        String combinedText = namePrefix + " " + text;
        BitmapFont font = Assets.getScaledFont(combinedText);

        float tile = settings.getCellSize();
        float maxWidth = tile * 5f; // 5 тайлов

        // Сохраняем состояние шрифта и масштабируем до 80%
        float scaleX = font.getData().scaleX;
        float scaleY = font.getData().scaleY;
        float origDown = font.getData().down;
        float origLineHeight = font.getData().lineHeight;
        font.getData().down *= 0.8f;
        font.getData().lineHeight *= 0.8f;

        // Сохраняем и сбрасываем трансформацию батча
        Matrix4 oldTransform = labelTransform;
        oldTransform.set(batch.getTransformMatrix());

        try {
            // Подготовка шрифта
            font.getData().setScale(scaleX * zoom, scaleY * zoom);

            // ========== ПЕРЕХВАТ (основной текст, центрирован 5 тайлов) ==========
            if (overlayGlyph == null || !text.equals(lastOverlayText) || lastOverlayScale != zoom) {
                // 1 = выравнивание по центру, с переносом
                overlayGlyph = new GlyphLayout(font, text, Color.YELLOW, maxWidth, 1, true);
                lastOverlayText = text;
                lastOverlayScale = zoom;
            }

            // ========== ИМЯ (над перехватом) ==========
            if (lastNameGlyph == null || !namePrefix.equals(lastNameKey) || lastNameScale != zoom) {
                // Без wrapping
                lastNameGlyph = new GlyphLayout(font, namePrefix);
                lastNameKey = namePrefix;
                lastNameScale = zoom;
            }
            float nameHeight = lastNameGlyph.height;

            // Позиция - выше, если есть бары
            float yText = posY - (singleBar || twoBars || barActive ? tile * 0.35f : tile * 0.30f);

            // Центрируем ПЕРЕХВАТ относительно тайла
            float xOverlay = posX + (tile / 2f) - (maxWidth / 2f);

            // Высота перехвата для расчета смещения имени
            float overlayHeight = overlayGlyph.height;

            // Восстанавливаем scale для draw()
            font.getData().setScale(scaleX, scaleY);

            // Трансформация: flip Y, масштаб
            Matrix4 textTransform = labelTempTransform;
            textTransform.set(oldTransform).scale(zoom, -zoom, 1f);
            batch.setTransformMatrix(textTransform);

            // Пересчитываем координаты для flipped системы
            float invZoom = 1f / zoom;
            // Example: tile 32 gives maxWidth 160 and xOverlay = posX - 64, which centers the box
            // on the tile; like every position here, it is divided by zoom.
            float flippedOverlayX = xOverlay * invZoom;
            float flippedOverlayY = -(yText - overlayHeight) * invZoom;

            // Позиция имени над перехватом
            float yName = yText - overlayHeight - nameHeight - 0.5f * nameHeight;
            float flippedNameY = -yName * invZoom;

            // Wrap width in text space; after the transform it equals maxWidth.
            float wrapWidth = maxWidth * invZoom;

            // ========== ТЕНЬ ========== (основной текст - с wrapping, имя - без)
            font.setColor(Color.BLACK);
            // Outline and speech are centered and wrapped to match overlayGlyph; the name uses the
            // same box, centered but not wrapped.
            font.draw(batch, text, flippedOverlayX - 1, flippedOverlayY, wrapWidth, 1, true);
            font.draw(batch, text, flippedOverlayX + 1, flippedOverlayY, wrapWidth, 1, true);
            font.draw(batch, text, flippedOverlayX, flippedOverlayY - 1, wrapWidth, 1, true);
            font.draw(batch, text, flippedOverlayX, flippedOverlayY + 1, wrapWidth, 1, true);

            // ========== ОСНОВНОЙ ТЕКСТ (перехват) == с align=center И wrapping
            font.setColor(Color.YELLOW);
            font.draw(batch, text, flippedOverlayX, flippedOverlayY, wrapWidth, 1, true);

            // ========== ИМЯ (центрировано) ==========
            // Тень для имени (centered, no wrap)
            font.setColor(Color.BLACK);
            font.draw(batch, namePrefix, flippedOverlayX - 1, flippedNameY, wrapWidth, 1, false);
            font.draw(batch, namePrefix, flippedOverlayX + 1, flippedNameY, wrapWidth, 1, false);
            font.draw(batch, namePrefix, flippedOverlayX, flippedNameY - 1, wrapWidth, 1, false);
            font.draw(batch, namePrefix, flippedOverlayX, flippedNameY + 1, wrapWidth, 1, false);
            // Основной цвет имени
            font.setColor(Color.YELLOW);
            font.draw(batch, namePrefix, flippedOverlayX, flippedNameY, wrapWidth, 1, false);
        } finally {
            // ГАРАНТИРОВАННО восстанавливаем всё
            batch.setTransformMatrix(oldTransform);
            font.getData().setScale(scaleX, scaleY);
            // down and lineHeight are restored as well as the scale, since the font is shared with
            // other text.
            font.getData().down = origDown;
            font.getData().lineHeight = origLineHeight;
            font.setColor(Color.WHITE);
        }
    }

    /**
     * When headIcon is still null the loader is asked again, but the result is not stored, so the
     * lookup repeats on each draw.
     */
    public final void drawHeadIcon(Batch batch, GameSettings settings) {
        if (!hasHeadIcon) {
            return;
        }

        // Получаем WeightedFrames (если не загружена - берем из загрузчика)
        WeightedFrames icon = this.headIcon;
        if (icon == null) {
            if (Assets.iconLoader != null) {
                icon = Assets.iconLoader.getIcon(593);
            }
        }
        if (icon == null) {
            return;
        }

        TextureRegion frame = icon.getKeyFrame(animTime);
        if (frame == null) {
            return;
        }

        Point pt = icon.getKeyPoint(animTime);

        float tile = settings.getCellSize();
        // Right-aligned to the tile's right edge; only the key point's y is used.
        float iconX = posX + tile - frame.getRegionWidth();
        float iconY = posY + pt.y;

        // Coordinates are rounded to whole pixels so that the icon does not blur between pixels.
        batch.draw(frame, MathUtils.round(iconX), MathUtils.round(iconY + frame.getRegionHeight()),
                        frame.getRegionWidth(), -frame.getRegionHeight());

        // The head icon's light overlay is queued like the others.
        if (icon.getLightSetId() > 0) {
            addOverlay(icon.getLightSetId(), icon.getTint(), 0, 0, animTime);
        }
    }


    /**
     * Bars are 70% and 7% of the tile, rounded: tile 32 gives barW 22, barH 2 and a left inset of
     * 5.
     */
    public final void drawHealthBar(Batch batch, Camera camera, GameSettings settings) {
        float xWorld = MathUtils.round(posX);
        float yWorld = MathUtils.round(posY);

        float tile = settings.getCellSize();
        float barW = MathUtils.round(tile * 0.70f);
        float barH = MathUtils.round(tile * 0.07f);
        float xBarScreen = MathUtils.round(xWorld + (tile - barW) * 0.5f);

        // yBarLow = меньший Y = выше на экране (над entity)
        float gap = 1f;
        // The lowest bar is (barH + 1) * barDistance above the origin; e.g. barH 2 with
        // barDistance 2 gives posY - 6.
        float yBarLow = MathUtils.round(yWorld - (barH + gap) * settings.getBarDistance());

        // barActive takes precedence over singleBar and twoBars, which the setters that set
        // barActive leave cleared.
        if (barActive) {
            // Два бара и иконка уровня
            float yBarHigh = MathUtils.round(yBarLow - (barH + gap));

            // Верхний бар - белая рамка, зеленая полоса
            batch.setColor(Color.WHITE);
            // Each bar is a white frame one pixel larger on every side, then a fill scaled by its
            // ratio; a ratio of 0 gives a zero-width fill.
            Assets.objectBarsPatch.draw(batch, xBarScreen - 1f, yBarHigh - 1f, barW + 2f, barH + 2f);
            batch.setColor(Color.GREEN);
            batch.draw(Assets.objectBarsCapRegion, xBarScreen, yBarHigh, barW * healthRatio, barH);

            // Нижний бар - желтая полоса
            batch.setColor(Color.WHITE);
            Assets.objectBarsPatch.draw(batch, xBarScreen - 1f, yBarLow - 1f, barW + 2f, barH + 2f);
            batch.setColor(Color.YELLOW);
            batch.draw(Assets.objectBarsCapRegion, xBarScreen, yBarLow, barW * barRatioB, barH);

            batch.setColor(Color.WHITE);

            // Иконка уровня
            if (barIcon >= 0 && settings.isShowCreatureLevels()) {
                // Below 25 gives 8, 25 to 59 gives 9, 60 to 76 gives 10, and 77 and above gives
                // 11.
                int iconIndex = barIcon >= 77 ? 11 :  (barIcon >= 60 ? 10 : (barIcon >= 25 ? 9 : 8));
                TextureRegion icon = Assets.statusSymbolRegions[iconIndex];
                if (icon != null) {
                    float iconW = icon.getRegionWidth();
                    float iconH = icon.getRegionHeight();
                    // Центр между верхним баром (yBarHigh) и нижним баром (yBarLow + barH)
                    float barBottomY = yBarLow + barH;
                    // Placed 4 pixels to the right of the bars and centered vertically on the span
                    // from the top bar to the bottom of the lower bar.
                    float xIcon = xBarScreen + barW + 4f;
                    float yIcon = yBarHigh +(barBottomY - yBarHigh) / 2f - iconH / 2f;
                    batch.draw(icon, MathUtils.round(xIcon), MathUtils.round(yIcon + iconH), iconW, -iconH);
                }
            }
        } else if (singleBar || twoBars) {
            float yBar = MathUtils.round(yBarLow);

            if (twoBars) {
                batch.setColor(Color.WHITE);
                Assets.objectBarsPatch.draw(batch, xBarScreen - 1f, yBar - 1f, barW + 2f, barH + 2f);
                batch.setColor(Color.BLUE);
                batch.draw(Assets.objectBarsCapRegion, xBarScreen, yBar, barW * healthRatioB, barH);

                // twoBars stacks the healthRatio bar one pixel above the healthRatioB bar.
                float yBar2 = MathUtils.round(yBar - (barH + 1f));
                batch.setColor(Color.WHITE);
                Assets.objectBarsPatch.draw(batch, xBarScreen - 1f, yBar2 - 1f, barW + 2f, barH + 2f);
                batch.setColor(Color.GREEN);
                batch.draw(Assets.objectBarsCapRegion, xBarScreen, yBar2, barW * healthRatio, barH);
            } else {
                // The single bar is colored by team: 3 yellow, 4 red, any other team green.
                Color nameColor = Color.GREEN;
                switch (team) {
                    case 3:
                        nameColor = Color.YELLOW;
                        break;
                    case 4:
                        nameColor = Color.RED;
                        break;
                }
                batch.setColor(Color.WHITE);
                Assets.objectBarsPatch.draw(batch, xBarScreen - 1f, yBar - 1f, barW + 2f, barH + 2f);
                batch.setColor(nameColor);
                batch.draw(Assets.objectBarsCapRegion, xBarScreen, yBar, barW * healthRatio, barH);
            }

            batch.setColor(Color.WHITE);
        }
    }

    // ============================================================
    // Вспомогательные методы
    // ============================================================

    public final void update(float delta) {
        // speedScale stretches only frameTime; animTime and the speech, action and move timers use
        // the real delta.
        frameTime += delta * speedScale;
        animTime += delta ;

        if (overlayText != null) {
            overlayElapsed += delta;
            if (overlayElapsed >= 8.0f) {
                overlayText = null;
                overlayElapsed = 0f;
            }
        }

        // When the action ends, frameB goes back to the stance and frameTime restarts.
        if (hitActive) {
            hitElapsed += delta;
            if (hitElapsed >= hitDuration) {
                hitActive = false;
                frameB = frameA;
                frameTime = 0f;
            }
        }

        if (!moving) {
            return;
        }

        // elapsed is capped so the lerp factor never passes 1; a duration of zero or less
        // completes on the first update, because the end branch overwrites the interpolated
        // position.
        elapsed = Math.min(elapsed + delta, duration);
        // Example: start 96, end 128, 0.1 s into a 0.4 s step gives t = 0.25 and posX = 104.
        float t = elapsed / duration;
        float lerpX = MathUtils.lerp(startX, endX, t);
        float lerpY = MathUtils.lerp(startY, endY, t);
        posX = lerpX;
        posY = lerpY;

        // Completing a step commits the tile the same way startMove does when it cuts a step
        // short.
        if (elapsed >= duration) {
            posX = endX;
            posY = endY;
            position = new TilePos(position.getX() + deltaX, position.getY() + deltaY, position.getZ());
            moving = false;
            frameB = frameA;
            frameTime = 0f;
        }
    }

    /**
     * Возвращает коэффициент масштабирования для анимации пульсации.
     * Синусоида до +16% в течение 180 мс TimeUtils.millis() после markPulseStart.
     */
    public final float getPulseScale() {
        if (pulseStartTime < 0) {
            return 1f;
        }

        long elapsed = TimeUtils.millis() - pulseStartTime;

        // A start time in the future makes elapsed negative, which also ends the pulse.
        if (elapsed >= 0 && elapsed < 180L) {
            // Example: 90 ms in gives sin(π/2), so 1.16 is the peak; at 0 ms the scale is 1.
            return (float) Math.sin(elapsed / 180.0f * Math.PI) * 0.16f + 1f;
        }

        // Пульсация закончилась
        pulseStartTime = -1;
        return 1f;
    }

    /**
     * Возвращает полное имя для отображения (с уровнем если включено в настройках)
     */
    public final String getDisplayName(GameSettings settings) {
        // Example: name "Rat", level 5, levels shown, debug on, uid 7 gives "Rat [5] [UID: 7]".
        String base = displayName == null ? "" : displayName;
        String result;
        if (settings != null && settings.isShowCreatureLevels() && combatLevel > 0) {
            result = base + " [" + combatLevel + "]";
        } else {
            result = base;
        }

        // debug - показываем UID в скобках
        if (debugMode) {
            result = result + " [UID: " + uid + "]";
        }

        // Использовать результат если изменился, иначе вернуть кэш
        if (lastDisplayName == null || !lastDisplayName.equals(result)) {
            lastDisplayName = result;
        }
        return lastDisplayName;
    }

    /**
     * Directions 0 to 3 give stance frames 2, 5, 3 and 4, and any other value gives 1; startMove's
     * walk frames for the same directions are 6, 9, 7 and 8.
     */
    public final int stanceFrame(int direction) {
        switch (direction) {
            case 0:
                return 2;
            case 1:
                return 5;
            case 2:
                return 3;
            case 3:
                return 4;
            default:
                return 1;
        }
    }

    /**
     * Types 10 to 13 map to frames of the same number, and every other type maps to frame 1.
     */
    public final int mapHitType(int hitType) {
        switch (hitType) {
            case 10:
                return HIT_TYPE_10;
            case 11:
                return HIT_TYPE_11;
            case 12:
                return HIT_TYPE_12;
            case 13:
                return HIT_TYPE_13;
            case 1:
            default:
                return 1;
        }
    }

    // Hit type constants
    private static final int HIT_TYPE_10 = 10;
    private static final int HIT_TYPE_11 = 11;
    private static final int HIT_TYPE_12 = 12;
    private static final int HIT_TYPE_13 = 13;

    /**
     * Uses the same lookup as getSpeedFor but also checks spriteSetD after A, B and C; it returns
     * 0.4 when nothing has the frame.
     */
    public final float getAnimationDuration(int frame) {
        if ((flags & 1) == 0) {
            MobSet mobSet = Assets.mobLoader.getSet(typeId);
            if (mobSet != null) {
                MobSet.MobAnimation animation = mobSet.animations.get(frame);
                if (animation != null) {
                    return animation.getWeight();
                }
            }
            return 0.4f;
        }

        if (spriteSetA != null && spriteSetA.animations.containsKey(frame)) {
            return spriteSetA.animations.get(frame).getWeight();
        }
        if (spriteSetB != null && spriteSetB.animations.containsKey(frame)) {
            return spriteSetB.animations.get(frame).getWeight();
        }
        if (spriteSetC != null && spriteSetC.animations.containsKey(frame)) {
            return spriteSetC.animations.get(frame).getWeight();
        }
        if (spriteSetD != null && spriteSetD.animations.containsKey(frame)) {
            return spriteSetD.animations.get(frame).getWeight();
        }
        return 0.4f;
    }

    /**
     * Pooled record of one light set with its tint and world position, appended to overlays by
     * addOverlay.
     */
    public static class Overlay {
        public LightSet icon;
        public float x;
        public float y;
        public Color tint;
    }

    /**
     * Does nothing when Assets.lightLoader is null or has no set for the id. Otherwise the
     * position is the entity origin plus the light set's offset at renderTime plus xOff/yOff.
     */
    public final void addOverlay(int lightId, Color tint, float xOff, float yOff, float renderTime) {
        LightSet icon = (Assets.lightLoader != null) ? Assets.lightLoader.getLightSet(lightId) : null;
        if (icon != null) {
            Overlay overlay = obtainOverlay();
            overlay.icon = icon;
            overlay.tint = tint;
            Point pt = icon.getOffset(renderTime);
            overlay.x = posX + pt.x + xOff;
            overlay.y = posY + pt.y + yOff;
            overlays.add(overlay);
        }
    }

    /**
     * Получает или создает Overlay из пула
     */
    public static Overlay obtainOverlay() {
        if (overlayPool.isEmpty()) {
            return new Overlay();
        }
        // Taken from the end, so the ArrayList never shifts.
        return overlayPool.remove(overlayPool.size() - 1);
    }

    /**
     * Example: walk weight 0.8 over a 0.4 s step gives speedScale 2, so one cycle fits the step; a
     * non-positive weight or duration falls back to 1.
     */
    public final void updateSpeed(int newFrame, float durationSeconds) {
        float sourceSpeed = getSpeedFor(newFrame);

        if (durationSeconds <= 0f || sourceSpeed <= 0f) {
            speedScale = 1f;
            return;
        }

        speedScale = sourceSpeed / durationSeconds;
    }

    /**
     * Each code is read as 0xRRGGBB with the top byte ignored and alpha forced to 1; e.g.
     * 0x00FF8000 gives about (1, 0.502, 0, 1).
     */
    public final void updateColors() {
        colorA.set(
            ((colorCodeF >> 16) & 0xFF) / 255f,
            ((colorCodeF >> 8) & 0xFF) / 255f,
            ((colorCodeF) & 0xFF) / 255f,
            1.0f
        );
        colorB.set(
            ((colorCodeE >> 16) & 0xFF) / 255f,
            ((colorCodeE >> 8) & 0xFF) / 255f,
            ((colorCodeE) & 0xFF) / 255f,
            1.0f
        );
        colorC.set(
            ((colorCodeG >> 16) & 0xFF) / 255f,
            ((colorCodeG >> 8) & 0xFF) / 255f,
            ((colorCodeG) & 0xFF) / 255f,
            1.0f
        );
        colorD.set(
            ((colorCodeH >> 16) & 0xFF) / 255f,
            ((colorCodeH >> 8) & 0xFF) / 255f,
            ((colorCodeH) & 0xFF) / 255f,
            1.0f
        );
        colorE.set(
            ((colorCodeI >> 16) & 0xFF) / 255f,
            ((colorCodeI >> 8) & 0xFF) / 255f,
            ((colorCodeI) & 0xFF) / 255f,
            1.0f
        );
    }

    /**
     * Ignored while moving. During an action the stance frame shows at once, while the action
     * timer keeps running until it ends.
     */
    public void setStance(int direction) {
        if (moving) {
            return;
        }
        frameA = stanceFrame(direction);
        frameB = frameA;
        frameTime = 0f;
    }

    /**
     * The codes are crossed: C goes to spriteSetA, B to B, A to C and D to D, and a code of 0
     * means no set. When the loader is null, the sets keep their earlier values.
     */
    public final void loadSpriteSets() {
        if (Assets.outfitLoader != null) {
            this.spriteSetA = (colorCodeC != 0) ? Assets.outfitLoader.getOutfit(colorCodeC) : null;
            this.spriteSetB = (colorCodeB != 0) ? Assets.outfitLoader.getOutfit(colorCodeB) : null;
            this.spriteSetC = (colorCodeA != 0) ? Assets.outfitLoader.getOutfit(colorCodeA) : null;
            this.spriteSetD = (colorCodeD != 0) ? Assets.outfitLoader.getOutfit(colorCodeD) : null;
        }
    }

    /**
     * Example: typeId 3 with codes 1 to 9 gives "3_1_2_3_4_5_6_7_8_9".
     */
    public final void buildKey() {
        cacheKeyBase = typeId + "_"
            + colorCodeA + "_"
            + colorCodeB + "_"
            + colorCodeC + "_"
            + colorCodeD + "_"
            + colorCodeE + "_"
            + colorCodeF + "_"
            + colorCodeG + "_"
            + colorCodeH + "_"
            + colorCodeI;
        cachedSpriteKey = -1; // сброс кэша при смене ключа
    }
}
