/*
 * Holds the client's settings and live UI state in one mutable object. Static members give panel
 * sizes and screen checks read from libGDX's Gdx.app and Gdx.graphics, while instance fields hold
 * flags, volumes, cursor, grid, option and server values. Many setters write the whole object
 * through SettingsStore.save right after changing a field; others change memory only, so their
 * values reach storage only when a later save runs. recalculateGridSize turns zoomMode, platform
 * type and screen size into gridWidth and gridHeight, and applyDisplaySettings passes
 * frameRateLevel to the graphics backend.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;

import java.util.ArrayList;
import java.util.List;

/** Game-wide settings: zoom, volume, pause, etc. */
public class GameSettings {
    // === UI Sizing ===
    public static float panelWidth = 120f;
    /**
     * Both panel sizes are static and not final, so a write from any code is seen by every caller
     * of getPanelWidth and getPanelHeight, whatever the instance.
     */
    public static float panelHeight = 90f;
    /**
     * The references are final but libGDX Color objects are mutable, so calling set on either
     * color changes it for every user.
     */
    public static final Color backgroundColor = new Color(0.24f, 0.26f, 0.36f, 1.0f);
    public static final Color highlightColor = new Color(1.0f, 0.92f, 0.78f, 0.4f);
    /**
     * The current cursor tile; setCursorPosition copies these into the previous fields before it
     * overwrites them.
     */
    public int cursorX;
    public int cursorY;
    public int cursorZ;
    /**
     * The previous fields are updated only inside setCursorPosition, so writing cursorX, cursorY
     * or cursorZ directly leaves them unchanged.
     */
    public int previousCursorX;
    public int previousCursorY;
    public int previousCursorZ;
    public int frameCount;
    public int cursorIndex;
    public boolean fixedZoom = false;
    /**
     * The bar arrays are parallel and indexed by the same bar number, with seven slots until a
     * setter replaces one; each setter stores the caller's array reference, so caller and settings
     * share it afterward.
     */
    public float[] barHeights = new float[7];
    public float[] barVelocities = new float[7];
    public boolean[] barActive = new boolean[7];
    public boolean fullscreen = false;
    public float[] barAlpha = new float[7];
    public float[] barOffsets = new float[7];
    public boolean[] barHovered = new boolean[7];

    // === Core Flags ===
    public boolean showHints = true;
    public boolean showGrid = true;
    public boolean showLabels = true;
    public boolean hardMode = false;
    public boolean autoSave = false;
    public boolean muted = false;
    /**
     * setScale saves right after assigning; cameraZoom below has only a getter here.
     */
    public float scale = 1.7f;
    public float cameraZoom = 37f;
    public boolean paused = false;

    // === Frame Rate & Resolution ===
    public int frameRateLevel = 0;          // 0 = unlimited
    /**
     * The window size setters each trigger a save, so setting width and then height writes twice.
     */
    public int windowWidth = 640;
    public int windowHeight = 360;
    public String language = "en";

    // === Debug ===
    public boolean debugMode = false;

    // === Versioning ===
    public int versionCode = 141;
    public String themeName = "jtme_grave1";  // Skin name or identifier

    // === UI Font Size ===
    public int fontSize = 36;
    // === Player ===
    public String playerName = "";
    // === Volume Settings (0.0 - 1.0 range) ===
    public float musicVolume = 0.35f;
    /**
     * The volume setters clamp to 0 to 1 but do not save; writing the public fields directly skips
     * the clamp.
     */
    public float sfxVolume = 0.35f;
    public float ambientVolume = 0.35f;
    // === Input State ===
    public int selectedIndex = 0;
    /**
     * clear and add save after each change, but getEntries returns this same list, so edits made
     * through it are not saved until another save runs.
     */
    public final List<SettingsStore.Entry> entries = new ArrayList<>();

    // === Server Settings ===
    public String serverHost = "203.0.113.10";
    /**
     * The alternate host and port have setters that do not save.
     */
    public String serverHostAlt = "203.0.113.10";
    public int serverPort = 9191;
    public int serverPortAlt = 9191;

    public int minScreenDimension = 600;
    /**
     * cellSize is the divisor in setCameraDistance and the tile size in the desktop branch of
     * recalculateGridSize.
     */
    public int cellSize = 64;

    // === Gameplay Flags ===
    public boolean showTutorial = true;
    public boolean showMinimap = true;

    public float lastScale = -1f;
    public float lastZoom = -1f;
    /**
     * setCameraDistance keeps this between minScale and 3.5.
     */
    public float cameraDistance = 1.9f;

    // === Grid Constants ===
    public int gridWidth = 19;
    /**
     * Starting grid size; recalculateGridSize replaces both values.
     */
    public int gridHeight = 17;
    // === Camera Zoom Intensity ===
    // 0 = Min, 1 = Mid, 2 = Max (default)
    public int zoomMode = 2;
    public int tileSpacing = 14;
    public int maxSpeed = 40;
    public String defaultSkin = "jtme_grave1";
    public String statusText = "";
    public String errorText = "";
    public int retryCount = 0;
    public int maxHistory = 200;
    /**
     * Final list whose contents setRecentFiles replaces; getMostRecentFile reads index 0.
     */
    public final List<String> recentFiles = new ArrayList<>();
    public boolean smoothMotion = true;
    public boolean touchControls = true;
    public boolean invertY = false;
    public boolean soundEnabled = true;
    public boolean vibrationEnabled = true;
    public boolean animated = true;
    public String versionUrl = "https://game.example/Downloads/version.txt";
    public String downloadUrl = "https://game.example/Downloads/Official-Client.zip";
    /**
     * baseUnit and minScale are read only by setCameraDistance in this class.
     */
    public float baseUnit = 8f;
    public float minScale = 1.0f;
    public int playerCount = 1;             // Default to 1 player

    public static float getPanelHeight() {
        return panelHeight;
    }

    /**
     * Returns 1 off large screens; otherwise takes the larger of shortest side over 720 and the
     * density, clamped to 1 through 3. For a 1600 by 2560 tablet at density 2.0, 1600/720 is about
     * 2.22, which beats 2.0, so the scale is about 2.22.
     */
    public static float getUiScale() {
        if (!isLargeScreen()) return 1.0f;
        float densityFactor = Math.max(
                Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight()) / 720f,
                Gdx.graphics.getDensity());
        return MathUtils.clamp(densityFactor, 1.0f, 3.0f);
    }

    /**
     * Compact is the same test as small, true only for layout mode 1.
     */
    public static boolean isCompactLayout(int layoutMode) {
        return isLayoutSmall(layoutMode);
    }

    public static boolean isDesktopPlatform() {
        return false;
    }

    /**
     * Modes 2 and 4 both count as medium; a value outside 1 to 4 matches none of the layout
     * checks.
     */
    public static boolean isLayoutMedium(int layoutMode) {
        return layoutMode == 2 || layoutMode == 4;
    }

    public static boolean isLayoutLarge(int layoutMode) {
        return layoutMode == 3;
    }

    public static boolean isLayoutSmall(int layoutMode) {
        return layoutMode == 1;
    }

    public static float getPanelWidth() {
        return panelWidth;
    }

    /**
     * True only on Android when the shortest side, divided by the density factor into
     * density-independent pixels, is at least 600. A density of zero or less returns false before
     * the division. For 1080 by 2400 at density 2.625, the shortest side is about 411, so the
     * result is false.
     */
    public static boolean isLargeScreen() {
        if (Gdx.app.getType() != Application.ApplicationType.Android) return false;
        float density = Gdx.graphics.getDensity();
        if (density <= 0) return false;
        int shortestSide = Math.min(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        float dpWidth = shortestSide / density;
        return dpWidth >= 600f;
    }

    public boolean getAnimated() { return animated; }

    public boolean[] getBarActive() {
        return barActive;
    }

    /**
     * Stores the given array itself, so later writes by the caller show up here.
     */
    public void setBarActive(boolean[] barActive) {
        this.barActive = barActive;
    }

    public float[] getBarAlpha() {
        return barAlpha;
    }

    public void setBarAlpha(float[] barAlpha) {
        this.barAlpha = barAlpha;
    }

    public boolean[] getBarHovered() {
        return barHovered;
    }

    public void setBarHovered(boolean[] barHovered) {
        this.barHovered = barHovered;
    }

    public float[] getBarOffsets() {
        return barOffsets;
    }

    public void setBarOffsets(float[] barOffsets) {
        this.barOffsets = barOffsets;
    }

    public float[] getBarHeights() {
        return barHeights;
    }

    public void setBarHeights(float[] barHeights) {
        this.barHeights = barHeights;
    }

    public float[] getBarVelocities() {
        return barVelocities;
    }

    public void setBarVelocities(float[] barVelocities) {
        this.barVelocities = barVelocities;
    }

    public boolean getFixedZoom() {
        return fixedZoom;
    }

    public void setFixedZoom(boolean fixedZoom) {
        this.fixedZoom = fixedZoom;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float newScale) {
        this.scale = newScale;
        SettingsStore.save(this);
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    /**
     * Empties the entries and saves at once, so an empty list is written even when it was already
     * empty.
     */
    public void clear() {
        entries.clear();
        SettingsStore.save(this);
    }

    public void add(SettingsStore.Entry entry) {
        entries.add(entry);
        SettingsStore.save(this);
    }

    public int getPlayerCount() {
        return playerCount;
    }

    /**
     * True for one player or fewer; setPlayerCount keeps the count at least 1, but a direct write
     * to playerCount can go lower.
     */
    public boolean isSinglePlayer() {
        return playerCount <= 1;
    }

    public int getMaxPlayers() {
        return 1;
    }

    public String getServerHost() {
        return serverHost;
    }

    public int getServerPort() {
        return serverPort;
    }

    /**
     * Converts the value by dividing by baseUnit and then by cellSize, using 32 when cellSize is
     * zero or less so the division stays finite. With value 1024, baseUnit 8 and cellSize 64, the
     * result is 1024/8/64 = 2.0, inside the clamp from minScale to 3.5, so it is stored as is.
     */
    public void setCameraDistance(float value) {
        float safeCell = (getCellSize() > 0f) ? getCellSize() : 32f;
        float meters = value / baseUnit / safeCell;
        cameraDistance = MathUtils.clamp(meters, minScale, 3.5f);
    }

    public int getMaxSpeed() { return maxSpeed; }

    public String getLanguage() { return language; }
    public void setLanguage(String language) {
        this.language = language;
        SettingsStore.save(this);
    }

    /**
     * Any value below 1, including 0 or a negative count, is stored as 1.
     */
    public void setPlayerCount(int value) {
        playerCount = Math.max(1, value);
    }

    public String getVersionUrl() { return versionUrl; }

    public String getDownloadUrl() { return downloadUrl; }

    public boolean getShowHints() {
        return showHints;
    }

    public void setShowHints(boolean value) {
        showHints = value;
        SettingsStore.save(this);
    }

    public boolean getShowGrid() {
        return showGrid;
    }

    public void setShowGrid(boolean value) {
        showGrid = value;
        SettingsStore.save(this);
    }

    public boolean getShowLabels() {
        return showLabels;
    }

    public boolean getHardMode() {
        return hardMode;
    }

    /**
     * hardMode, autoSave and debugMode change only in memory, unlike setShowGrid or setMuted,
     * which save right away.
     */
    public void setHardMode(boolean value) {
        hardMode = value;
    }

    public boolean getAutoSave() {
        return autoSave;
    }

    public void setAutoSave(boolean value) {
        autoSave = value;
    }

    public boolean getMuted() {
        return muted;
    }

    public void setMuted(boolean value) {
        muted = value;
        SettingsStore.save(this);
    }

    public float getAmbientVolume() {
        return ambientVolume;
    }

    public void setAmbientVolume(float value) {
        // A value of 1.4 is stored as 1.0 and a value of -0.2 as 0.
        ambientVolume = MathUtils.clamp(value, 0f, 1f);
    }

    public boolean getPaused() { return paused; }

    public void setPaused(boolean value) {
        paused = value;
        SettingsStore.save(this);
    }

    public boolean getShowMinimap() { return showMinimap; }

    public int getFrameRateLevel() {
        return frameRateLevel;
    }

    public void setFrameRateLevel(int value) {
        frameRateLevel = value;
        SettingsStore.save(this);
    }

    public int getWindowWidth() {
        return windowWidth;
    }

    public void setWindowWidth(int value) {
        windowWidth = value;
        SettingsStore.save(this);
    }

    public int getWindowHeight() {
        return windowHeight;
    }

    public void setWindowHeight(int value) {
        windowHeight = value;
        SettingsStore.save(this);
    }

    public boolean getDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean value) {
        debugMode = value;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getThemeName() {
        return themeName;
    }

    public int getFontSize() {
        return fontSize;
    }

    public String getPlayerName() {
        return playerName;
    }

    public void setPlayerName(String value) {
        playerName = value;
        SettingsStore.save(this);
    }

    public float getMusicVolume() {
        return musicVolume;
    }

    public void setMusicVolume(float value) {
        musicVolume = MathUtils.clamp(value, 0f, 1f);
    }

    public float getSfxVolume() {
        return sfxVolume;
    }

    public void setSfxVolume(float value) {
        sfxVolume = MathUtils.clamp(value, 0f, 1f);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Saves on every selection change, so moving through a menu writes once per step.
     */
    public void setSelectedIndex(int value) {
        selectedIndex = value;
        SettingsStore.save(this);
    }

    public List<SettingsStore.Entry> getEntries() {
        return entries;
    }

    public void setServerHostAlt(String value) {
        serverHostAlt = value;
    }

    public void setServerPortAlt(int value) {
        serverPortAlt = value;
    }

    public String getServerHostAlt() {
        return serverHostAlt;
    }

    public int getServerPortAlt() {
        return serverPortAlt;
    }

    public void setMinScreenDimension(int value) {
        minScreenDimension = value;
    }

    public int getCellSize() {
        return cellSize;
    }

    public void resetCellSize(int value) {
        cellSize = 64;
    }

    public boolean getShowTutorial() {
        return showTutorial;
    }

    // === CURSOR GETTERS ===
    public int getCursorX() { return cursorX; }
    public int getCursorY() { return cursorY; }
    public int getCursorZ() { return cursorZ; }
    /**
     * Builds a new TilePos on each call from the current cursor fields.
     */
    public TilePos getCursorPosition() {
        return new TilePos(getCursorX(), getCursorY(), getCursorZ());
    }

    // === GRID SETTERS ===
    public void setGridWidth(int v) {
        gridWidth = v;
    }

    public void setGridHeight(int v) {
        gridHeight = v;
    }

    public int getGridWidth() {
        return gridWidth;
    }

    public int getGridHeight() {
        return gridHeight;
    }

    public void setZoomMode(int v) {
        zoomMode = v;
    }

    public int getZoomMode() { return zoomMode; }

    public String getStatusText() {
        return statusText;
    }

    public void setStatusText(String value) {
        statusText = value;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String value) {
        errorText = value;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int value) {
        retryCount = value;
    }

    public void setMaxHistory(int value) {
        maxHistory = value;
    }

    public void setFrameCount(int value) {
        frameCount = value;
    }

    public void setShowMinimap(boolean value) {
        showMinimap = value;
    }

    public String getMostRecentFile() {
        // Returns an empty string when the list is empty, so callers need no null check.
        return recentFiles.isEmpty() ? "" : recentFiles.get(0);
    }

    public void setRecentFiles(List<String> files) {
        // Clearing first means null leaves the list empty, and a non-null list replaces the old
        // contents rather than appending to them.
        recentFiles.clear();
        if (files != null) recentFiles.addAll(files);
    }

    public void setCursorIndex(int index) {
        cursorIndex = index;
    }

    public void setCursorPosition(int x, int y, int z) {
        // The previous position is copied before the overwrite so it holds the tile from before
        // this move; passing the same coordinates makes previous and current equal.
        previousCursorX = cursorX;
        previousCursorY = cursorY;
        previousCursorZ = cursorZ;

        cursorX = x;
        cursorY = y;
        cursorZ = z;
    }

    public void applyDisplaySettings() {
        // Level 0 turns vsync on and passes 0 as the foreground FPS, which libGDX treats as no
        // cap; levels 1 to 3 turn vsync off and cap at 30, 60 or 120.
        int fps = getFrameRate();
        boolean unlimited = (frameRateLevel == 0);
        Gdx.graphics.setVSync(unlimited);
        Gdx.graphics.setForegroundFPS(fps);
    }

    public int getFrameRate() {
        // Level 1 maps to 30, 2 to 60 and 3 to 120; 0, negatives and anything above 3 give 0.
        return switch (frameRateLevel) {
            case 1 -> 30;
            case 2 -> 60;
            case 3 -> 120;
            default -> 0;
        };
    }

    public int getFrameCount() {
        return frameCount;
    }

    public int getCursorIndex() {
        return cursorIndex;
    }

    public boolean getTouchControls() {
        return touchControls;
    }

    public void setTouchControls(boolean value) {
        touchControls = value;
    }

    public void setFullscreen(boolean enabled) {
        this.fullscreen = enabled;
    }

    public boolean getFullscreen() {
        return fullscreen;
    }

    public boolean getInvertY() {
        return invertY;
    }

    public void setInvertY(boolean v) {
        invertY = v;
    }

    public boolean getSmoothMotion() {
        return smoothMotion;
    }

    public void setSmoothMotion(boolean value) {
        smoothMotion = value;
    }

    public boolean getSoundEnabled() {
        return soundEnabled;
    }

    public void setSoundEnabled(boolean value) {
        soundEnabled = value;
        SettingsStore.save(this);
    }

    public boolean getVibrationEnabled() {
        return vibrationEnabled;
    }

    public void setVibrationEnabled(boolean value) {
        vibrationEnabled = value;
        SettingsStore.save(this);
    }

    /**
     * Chooses the visible tile grid in three branches: Android or iOS screens below the large size
     * use a span from zoomMode, other non-large platforms such as desktop count tiles from the
     * display size, and Android large screens use a wider span. The width becomes the rounded-up
     * span plus 2 and the height follows the screen's aspect ratio. For a 2400 by 1080 phone at
     * zoomMode 2, the width is 9 plus 2, 11, and the height is 1080/2400 times 9, about 4.05,
     * rounded up to 5 plus 2, 7; the minimum later lifts both to 17.
     */
    public void recalculateGridSize() {
        // Phones (not tablets) use a fixed tile span based on the zoom mode
        boolean phone = (Gdx.app.getType() == Application.ApplicationType.Android
                || Gdx.app.getType() == Application.ApplicationType.iOS) && !isLargeScreen();
        boolean largeScreen = isLargeScreen();

        int targetW;
        int targetH;
        if (phone) {
            float span;
            if (zoomMode == 0) {
                span = 6.0f;
            } else if (zoomMode == 1) {
                span = 7.5f;
            } else {
                span = 9.0f;
            }
            int width = Gdx.graphics.getWidth();
            float spanY = (float) Gdx.graphics.getHeight() / width * span;
            targetW = (int) Math.ceil(span) + 2;
            targetH = (int) Math.ceil(spanY) + 2;
        } else if (!largeScreen) {
            // The divisor is at least 1, so a cellSize of zero or less cannot divide by zero. This
            // branch reads the display mode's size, not the window's getWidth and getHeight.
            int gridSizeLocal = Math.max(1, getCellSize());
            int width = Gdx.graphics.getDisplayMode().width;
            int height = Gdx.graphics.getDisplayMode().height;

            // Leave room for the side panel
            int availableWidth = width - (gridSizeLocal * 3 + 4);

            int tilesX = (int) Math.ceil(availableWidth / (float) gridSizeLocal);
            int tilesY = (int) Math.ceil(height / (float) gridSizeLocal);

            // Apply zoom multiplier: Min=0.5x, Mid=0.75x, Max=1.0x (Coverage)
            float zoomFactor;
            if (zoomMode == 0) {
                zoomFactor = 0.5f;
            } else if (zoomMode == 1) {
                zoomFactor = 0.75f;
            } else {
                zoomFactor = 1.0f;
            }

            // The zoom factor scales before the int cast and then 2 is added; at zoomMode 2 the
            // example gives a height of 19 and a width of 29, while at zoomMode 0 it gives 15 by
            // 10.
            targetH = (int) (tilesY * zoomFactor) + 2;
            targetW = (int) (tilesX * zoomFactor) + 2;
        } else {
            float span;
            if (zoomMode == 0) {
                span = 8.0f;
            } else if (zoomMode == 1) {
                span = 9.5f;
            } else {
                span = 11.0f;
            }
            int width = Gdx.graphics.getWidth();
            float spanY = (float) Gdx.graphics.getHeight() / width * span;
            targetW = (int) Math.ceil(span) + 2;
            targetH = (int) Math.ceil(spanY) + 2;
        }

        // Ensure odd numbers for centering
        if (targetW % 2 == 0) targetW++;
        if (targetH % 2 == 0) targetH++;

        // Enforce Minimums
        if (targetW < 17) targetW = 17;
        if (targetH < 17) targetH = 17;

        // Desktop: at least 19x19, at most 43x43
        if (!phone && !largeScreen) {
            if (targetW < 19) targetW = 19;
            if (targetH < 19) targetH = 19;
            if (targetW > 43) targetW = 43;
            if (targetH > 43) targetH = 43;
        }

        // The grid setters do not save, so the computed size stays in memory only.
        setGridWidth(targetW);
        setGridHeight(targetH);
        System.out.println("[GameSettings] ZoomMode: " + zoomMode + " | Tiles: W=" + targetW + ", H=" + targetH);
    }

    public int getPlatformId() {
        // Android gives 23, iOS 24 and any other application type 22.
        return switch (Gdx.app.getType()) {
            case Android -> 23;
            case iOS -> 24;
            default -> 22;
        };
    }

    // === Options menu (SettingsMenu); saved with the other public fields by SettingsStore ===
    public boolean showFps = false;
    public boolean lightsEnabled = true;
    public boolean performanceMode = false;
    public boolean clickToWalk = true;
    public boolean movementIndicator = true;
    public boolean circularBars = false;
    public boolean questIndicator = true;
    public boolean showCreatureLevels = true;
    /** Distance of the health and mana bars from the character, 0.5 to 2.5 in steps of 0.1. */
    public float barDistance = 1.0f;

    /**
     * Unlike setShowGrid or setMuted, these option setters do not call SettingsStore.save, so a
     * change is written only when some later save runs.
     */
    public boolean isShowFps() { return showFps; }
    public void setShowFps(boolean value) { showFps = value; }
    public boolean isLightsEnabled() { return lightsEnabled; }
    public void setLightsEnabled(boolean value) { lightsEnabled = value; }
    public boolean isPerformanceMode() { return performanceMode; }
    public void setPerformanceMode(boolean value) { performanceMode = value; }
    public boolean isClickToWalk() { return clickToWalk; }
    public void setClickToWalk(boolean value) { clickToWalk = value; }
    public boolean isMovementIndicator() { return movementIndicator; }
    public void setMovementIndicator(boolean value) { movementIndicator = value; }
    public boolean isCircularBars() { return circularBars; }
    public void setCircularBars(boolean value) { circularBars = value; }
    public boolean isQuestIndicator() { return questIndicator; }
    public void setQuestIndicator(boolean value) { questIndicator = value; }
    public boolean isShowCreatureLevels() { return showCreatureLevels; }
    public void setShowCreatureLevels(boolean value) { showCreatureLevels = value; }
    public float getBarDistance() { return barDistance; }
    public void setBarDistance(float value) { barDistance = value; }

}
