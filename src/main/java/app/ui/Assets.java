/*
 * Holds the client's shared graphics, fonts, texts, sound settings, dictionary and map in static
 * fields, all loaded through one AssetManager that uses a resolver trying internal files before
 * absolute ones. Startup runs in a fixed order: queueTextures enqueues every pack1 texture and
 * blocks until they load, then loadGraphics builds fonts first, fetches textures through
 * loadTexture, cuts sprite sheets into regions, nine-patches and animations, and ends by loading
 * language texts, sound and the dictionary. reloadGroups and reloadStep rebuild parts later, and
 * reloadGroups skips any group already recorded in loadedGroups until clearLoadedGroups empties
 * that set. The graphics loader objects are built on the same manager, and dispose releases the
 * fonts, the textures built here from pixmaps, and finally the manager itself.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.FileHandleResolver;
import com.badlogic.gdx.assets.loaders.TextureLoader;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.IntMap;
import com.badlogic.gdx.utils.XmlReader;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class Assets {


    /**
     * Resolves a name in up to three tries. A name that isAbsolutePath accepts goes straight to an
     * absolute handle. Any other name is tried first as an internal file and then as an
     * absolute-type handle with the same string. If neither exists, the internal handle is
     * returned anyway, so a load fails and reports the internal path.
     */
    public static final FileHandleResolver textResolver = new FileHandleResolver() {
        @Override
        public FileHandle resolve(String fileName) {
            if (isAbsolutePath(fileName)) {
                return Gdx.files.absolute(fileName);
            }

            FileHandle local = Gdx.files.internal(fileName);
            if (local.exists()) return local;

            FileHandle external = Gdx.files.absolute(fileName);
            if (external.exists()) return external;

            // Returning the missing internal handle instead of null lets the loader raise its
            // normal not-found error rather than a null pointer.
            return local;
        }
    };


    /**
     * The single manager behind every texture in this class and behind every loader built in
     * reloadStep. dispose() disposes it, which unloads all of those textures together.
     */
    public static final AssetManager assetManager = new AssetManager(textResolver);

    static {
        // Files ending in .tex are loaded as Texture too, through the same resolver, so they
        // follow the same internal-then-absolute lookup.
        assetManager.setLoader(Texture.class, ".tex", new TextureLoader(textResolver));
    }

    /**
     * Fetched from the same path as triangleMarker2, so the manager hands both fields the same
     * Texture instance.
     */
    public static Texture triangleMarker;
    public static Texture triangleMarker2;

    public static Texture switchActive;
    public static Texture switchIdle;
    public static Texture eraseLineActive;
    public static Texture eraseLineIdle;
    
    public static Texture targetWhite;
    public static Texture targetRed;
    public static Texture targetCyan;

    public static Texture skillDefenseActive;
    public static Texture skillDefenseIdle;


    public static Texture buttonBackIdle;
    public static Texture buttonBackActive;
    public static Texture buttonSaveUi;

    public static Texture lockActive;
    public static Texture lockIdle;

    public static Texture legsIdle;
    public static Texture legsActive;
    public static Texture ringIdle;
    public static Texture ringActive;
    public static Texture buttonShieldIdle;
    public static Texture buttonShieldActive;


    public static Texture tileButtonCloseIdle;
    public static Texture tileButtonCloseActive;


    public static Texture checkboxActive;
    public static Texture checkboxIdle;
    /**
     * Built in loadGraphics from the checkbox textures, with fixed columns of 48 and 45 pixels on
     * the left and right and no fixed rows.
     */
    public static NinePatchDrawable checkboxIdleDrawable;
    public static NinePatchDrawable checkboxActiveDrawable;

    public static Texture helmetIdle;
    public static Texture helmetActive;

    /**
     * True only for Android and iOS. Every other application type counts as non-mobile.
     */
    public static boolean isMobilePlatform() {
        var k = Gdx.app.getType();
        return k == Application.ApplicationType.Android || k == Application.ApplicationType.iOS;
    }

    /**
     * Desktop and other non-mobile platforms always get 16. On mobile the size is 16 times the
     * screen density, rounded and clamped to 16..48. For example, density 2.0 gives 32, density
     * 3.5 gives 56 and is cut to 48, and density 0.75 gives 12 and is raised to 16.
     */
    public static int getFontSize() {
        if (!isMobilePlatform()) {
            return 16;
        }

        float d = Gdx.graphics.getDensity();
        // A density of zero or less is treated as 1, which yields the minimum size of 16.
        if (d <= 0f) {
            d = 1f;
        }

        float no= 16;
        int t = Math.round(no * d);
        if (t < 16) {
            t = 16;
        }
        if (t > 48) {
            t = 48;
        }
        return t;
    }

    public static Texture amuletIdle;
    public static Texture amuletActive;
    public static Texture equippedIdle;
    public static Texture equippedActive;

    public static Texture armorIdle;
    public static Texture armorActive;

    public static Texture deleteActive;
    public static Texture deleteIdle;
    public static Texture dragHandleTexture;
    public static Texture settingsIdle;
    public static Texture settingsActive;

    public static Texture outfitFaceIcon;
    public static Texture outfitBodyIcon;
    public static Texture outfitHairIcon;
    public static Texture outfitExtrasIcon;

    public static Texture chatPublicIdle;
    public static Texture chatPublicActive;
    public static Texture chatGlobalIdle;
    public static Texture chatGlobalActive;
    public static Texture chatGuildIdle;
    public static Texture chatGuildActive;
    public static Texture chatPrivateIdle;
    public static Texture chatPrivateActive;
    public static Texture okChatActive;
    public static Texture okChatIdle;

    public static Texture skillAttackIdle;
    public static Texture skillAttackActive;


    public static Texture randomizeIdle;
    public static Texture randomizeActive;

    /**
     * Tiled drawables built in loadGraphics over textures whose wrap mode is set to Repeat.
     */
    public static Drawable gridBackgroundIdleDrawable;
    public static Drawable gridBackgroundActiveDrawable;


    public static Texture passwordHideIdle;
    public static Texture passwordHideActive;
    public static Texture passwordShowIdle;
    public static Texture passwordShowActive;

    /**
     * Nine-patches with 16-pixel borders on every side, built in loadGraphics.
     */
    public static NinePatch vocationBackgroundIdle;
    public static NinePatch vocationBackgroundActive;

    public static NinePatch goldPlatinumPatch;
    public static NinePatch zoneIndicatorPatch;
    public static NinePatch backdropChatPatch;
    public static NinePatch pleaseWaitPatch;
    public static Texture buyPotIdle;
    public static Texture buyPotActive;
    public static Texture logoutIdle;
    public static Texture logoutActive;
    public static Texture tileMenuIdle;
    public static Texture tileMenuActive;
    public static Texture tileButtonInventoryIdle;
    public static Texture tileButtonInventoryActive;
    public static Texture marketplaceIdle;
    public static Texture marketplaceActive;
    public static Texture listItemArrow;
    public static Texture minimapPlayer;
    public static Texture tileButtonShowChatIdle;
    public static Texture tileButtonShowChatActive;
    public static Texture statusBarMonster;
    public static Texture contextMenuAttack;
    public static Texture contextMenuTalk;
    public static Texture contextMenuGo;
    public static Texture contextMenuDrop;
    public static Texture contextMenuLook;
    public static Texture contextMenuUseEquip;
    public static Texture contextMenuTake;
    public static Drawable interfaceBackdropDrawable;
    public static TextureRegion gotoIndicatorRegion;
    public static Texture gotoIndicatorTexture;
    /**
     * Thirty regions cut from a sheet of 23-pixel cells, two rows of fifteen read row by row, each
     * inset slightly by padRegion.
     */
    public static TextureRegion[] symbolRegions;
    /**
     * Stays null while the minimap setting is off, when the map file is missing, or when reading
     * it failed.
     */
    public static NativeMap nativeMap;
    /**
     * The generators stay open after fonts are made because createFont asks for incremental
     * glyphs, which are rendered from the generator on demand. They must outlive the fonts they
     * produced.
     */
    public static FreeTypeFontGenerator fontGeneratorDefault;
    public static FreeTypeFontGenerator fontGeneratorThai;
    public static FreeTypeFontGenerator fontGeneratorLao;
    public static FreeTypeFontGenerator fontGeneratorPl;
    /**
     * After loadFonts, uiFont and uiFontAlt refer to the same object as uiFontDefault rather than
     * to separate fonts.
     */
    public static BitmapFont uiFont;
    public static BitmapFont uiFontDefault;
    public static BitmapFont uiFontAlt;
    public static BitmapFont thaiFont;
    public static BitmapFont laoFont;
    public static BitmapFont plFont;

    /**
     * Owned by this class, not by the manager. rebuildLightMask disposes the old texture before
     * replacing it, and dispose() releases the last one.
     */
    public static Texture lightMask;
    public static Texture playerStatusBackground;
    public static Texture monsterStatusBackdrop;
    public static Texture statusBarGrey;

    public static Texture statusBarHealth;
    public static Texture statusBarMana;
    public static Texture statusBarXp;

    public static Texture newsTexture;
    public static Texture menuScreenBackdrop;

    /**
     * Four 118-pixel squares taken side by side from the top row of spritesTexture.
     */
    public static TextureRegion spriteFrame1;
    public static TextureRegion spriteFrame2;
    public static TextureRegion spriteFrame3;
    public static TextureRegion spriteFrame4;
    public static Texture spritesTexture;

    public static Texture characterAddTexture;


    public static Texture charactersCreateTexture;
    /**
     * 360x720 columns of charactersCreateTexture. Frame 4 is the third column and frame 3 is the
     * fourth, as assigned in loadGraphics.
     */
    public static TextureRegion characterFrame1;
    public static TextureRegion characterFrame2;
    public static TextureRegion characterFrame3;
    public static TextureRegion characterFrame4;

    public static Drawable listboxHeaderDrawable;
    public static Drawable listboxHeaderDownDrawable;
    public static Texture flagEnglish;
    public static Texture flagIndonesian;
    public static Texture flagMalay;
    public static Texture flagPortuguese;
    public static Texture flagSpanish;
    public static Texture flagThai;
    public static Texture flagPolish;

    public static Texture moreIdle;
    public static Texture moreActive;

    /**
     * A white texture one pixel wide and one font line tall, built from a pixmap. Because the
     * manager does not own it, dispose() frees it explicitly.
     */
    public static Drawable lineHighlightDrawable;
    /**
     * A transparent image, for touch areas and buttons that show nothing of their own.
     */
    public static TextureRegion blankRegion;
    /**
     * Wraps blankRegion so it can be used wherever a Drawable is expected.
     */
    public static Drawable blankDrawable;
    /**
     * The language whose strings texts currently holds. It starts empty, so the first
     * loadLanguages call always parses the file.
     */
    public static String currentLanguage = "";

    /**
     * The cycle order that nextLanguage walks through; the last code wraps around to the first.
     */
    public static final String[] languageCodes = {"en", "id", "ms", "pt", "th", "pl", "es"};
    /**
     * Maps text ids to strings for currentLanguage only. Each language switch clears and refills
     * it.
     */
    public static final HashMap<String, String> texts = new HashMap<>();
    /**
     * Each loader field is set in reloadStep. If its constructor throws, the field stays null. If
     * the later load call throws, the field keeps the partly loaded loader.
     */
    public static LightLoader lightLoader;
    public static Texture gotoWalkIndicator;
    public static TextureRegion gotoWalkIndicatorRegion;
    public static TextureRegion[] analogStickFrames;
    public static Texture analogStickTexture;
    public static TileLoader tileLoader;
    public static SubOutfitLoader subOutfitLoader;
    public static OutfitLoader outfitLoader;
    public static MobLoader mobLoader;
    public static ItemAtlas itemLoader;
    public static IconLoader iconLoader;
    public static EffectLoader effectLoader;
    public static Texture playerIndicatorTexture;
    /**
     * Five 128-pixel frames taken from the top row of player_indicator.png.
     */
    public static TextureRegion[] playerIndicatorFrames;
    public static Texture touchIndicatorTexture;
    public static TextureRegion touchIndicatorRegion;
    public static TextureRegion arcBarRegion;
    
    /**
     * Created lazily by getWhitePixel and owned here, so dispose() frees it separately from the
     * manager.
     */
    public static Texture whitePixelTexture;

    /**
     * Same layout as symbolRegions: thirty 23-pixel cells in two rows of fifteen, each inset by
     * padRegion.
     */
    public static TextureRegion[] statusSymbolRegions;
    /**
     * Groups that reloadGroups treats as done and skips. Only clearLoadedGroups empties the set,
     * and the OUTFITS step of reloadStep adds GRAPHICS to it as well.
     */
    public static final Set<ReloadGroup> loadedGroups = new HashSet<>();

    public static NinePatch scrollbarBackdrop;
    public static NinePatch scrollbar;
    /**
     * Status bar patches keep a fixed 2-pixel column at each side and have no fixed top or bottom
     * rows, so they stretch freely in height and between the end columns in width.
     */
    public static NinePatch statusBarGreyPatch;
    public static NinePatch statusBarHealthPatch;
    public static NinePatch statusBarManaPatch;
    public static NinePatch statusBarMonsterPatch;
    public static NinePatch statusBarXpPatch;
    public static NinePatch questLogPatch;
    public static NinePatch mainMenuPatch;
    public static NinePatch headerPatch;
    public static NinePatch paymentHeaderPatch;
    public static NinePatch objectBarsPatch;
    /**
     * A 3x3 region cut from object_bars.png at (6,1), beside the 5x5 frame used for
     * objectBarsPatch.
     */
    public static TextureRegion objectBarsCapRegion;
    public static NinePatch textfieldListItemIdle;
    public static NinePatch textfieldListItemActive;
    public static NinePatch textfieldListItemHighlightedIdle;
    public static NinePatch textfieldListItemHighlightedActive;
    public static NinePatch conversationBackdrop;
    public static NinePatch contextMenuBackdropIdle;
    public static NinePatch smallBoxPatch;
    public static NinePatch loadingBarPatch;
    public static NinePatch loadingBarBackdropPatch;
    public static NinePatch textfieldUserTextIdle;
    public static NinePatch textfieldUserTextActive;
    public static NinePatch buttonDefaultIdle;
    public static NinePatch buttonDefaultActive;
    public static NinePatch buttonGreenIdle;
    public static NinePatch buttonGreenActive;
    /**
     * Null until loadDictionary finds and parses the dictionary file. A failed reload leaves the
     * previous dictionary in place.
     */
    public static Dictionary dictionary;
    /**
     * Looping animations keyed by id. loadGraphics registers ids 1 to 3 for the quest icons, and
     * adding the same id again replaces the stored animation.
     */
    public static final IntMap<Animation<TextureRegion>> animations;

    static {
        animations = new IntMap<>();
    }

    /**
     * Splits the texture into width x height cells and uses the first frameCount cells of the top
     * row as looping frames, each shown for time seconds. The top row must hold at least
     * frameCount cells or indexing fails. For example, a 128x32 sheet cut at 32x32 gives four
     * frames, and at 0.15 s each one loop lasts 0.6 s.
     */
    public static void addAnimation(int id, Texture tex, int width, int height, int frameCount, float time, boolean flip) {
        TextureRegion[][] tmp = TextureRegion.split(tex, width, height);
        TextureRegion[] frames = new TextureRegion[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frames[i] = tmp[0][i];
            // Flips each region vertically by swapping its V coordinates; the texture itself is
            // not changed.
            if (flip) frames[i].flip(false, true);
        }
        Animation<TextureRegion> animation = new Animation<>(time, frames);
        animation.setPlayMode(Animation.PlayMode.LOOP);
        animations.put(id, animation);
    }

    /**
     * Delegates straight to Sfx with the given id.
     */
    public static void stopSound(int id){
        Sfx.stop(id);
    }

    /**
     * Has to be called before reloadGroups can run a group again, because groups already in
     * loadedGroups are skipped.
     */
    public static void clearLoadedGroups() {
        loadedGroups.clear();
    }

    /**
     * Runs each requested group in the order given and records it in loadedGroups afterwards.
     * Every group's errors are caught and logged, so a failed group is still recorded and will not
     * be retried until clearLoadedGroups is called. For example, passing ReloadGroup.all() on a
     * fresh start runs GRAPHICS first (all eight loader steps), then DICTIONARY, LANGUAGE, SOUND
     * and MAP.
     */
    public static void reloadGroups(ReloadGroup[] groups,  GameSettings settings) {




        AssetManager am =getAssetManager();
        FileHandle baseDirHandle = Gdx.files.external("JTME");
        // Creates the external JTME folder if it is not there yet, before any group runs.
        baseDirHandle.mkdirs();
        String baseDir = baseDirHandle.file().getAbsolutePath();

        for (ReloadGroup group : groups) {




            // A group that already ran is skipped, even if the earlier run failed.
            if (loadedGroups.contains(group)) continue;





            switch (group) {

                case MAP:
                    try {
                        loadMap(settings);
                    } catch (Exception ex) {
                        Gdx.app.error("Assets.reload", "loadClientMap falhou", ex);
                    }
                    break;

                case SOUND:
                    try {
                        String soundPath = Gdx.files.getExternalStoragePath() + "JTME/pack5/";
                        // Sound files are reset and loaded only while Sfx is not initialized.
                        // Later reloads leave the loaded sounds alone and only reapply the
                        // volumes.
                        if (!Sfx.initialized) {

                            Sfx.reset();

                            Sfx.load(soundPath);

                    }

                        // The volumes are applied on every SOUND reload, so changed settings take
                        // effect without loading the sounds again.
                        Sfx.setSfxVolume(settings.getSfxVolume());
                        Sfx.setAmbientVolume(settings.getAmbientVolume());

                    } catch (Exception e) {
                        Gdx.app.error("Assets.reload", "Audio reload falhou", e);
                    }
                    break;

                case LANGUAGE:
                    try {
                        // Clearing first forces a reparse. loadLanguages returns early when the
                        // language is unchanged and texts is non-empty, so without this a reload
                        // of the same language would do nothing.
                        texts.clear();
                        loadLanguages(settings.getLanguage());
                    } catch (Exception ex) {
                        Gdx.app.error("Assets.reload", "loadLanguage falhou", ex);
                    }
                    break;

                case DICTIONARY:
                    try {
                        loadDictionary();
                    } catch (Exception ex) {
                        Gdx.app.error("Assets.reload", "loadDictionary falhou", ex);
                    }
                    break;

                case GRAPHICS:
                    // Rebuilds every loader in LoaderStep declaration order, from ICONS through
                    // OUTFITS. Each step catches and logs its own errors, so one failing step does
                    // not stop the rest.
                    for (LoaderStep step : LoaderStep.values()) {
                        reloadStep(step,settings);
                    }
                    break;

                case UI:
                    // Nothing is loaded for UI here, but the group is still recorded as loaded
                    // below.
                    break;
            }

            // Reached after any case, including ones whose loading failed and only logged an
            // error.
            loadedGroups.add(group);
        }

    }

    /**
     * Disposes and clears the current map before calling loadMap, so a missing file or a disabled
     * minimap leaves nativeMap null afterwards. This path ignores loadedGroups.
     */
    public static void reloadMapData( GameSettings settings) {
            if (nativeMap != null) {
                nativeMap.dispose();
                nativeMap = null;
            }
            loadMap(settings);
        }


    /**
     * all() builds a new array on every call, in declaration order, so a caller may change it
     * without affecting others.
     */
    public static enum ReloadGroup {
        GRAPHICS, UI, DICTIONARY, LANGUAGE, SOUND, MAP;

        public static ReloadGroup[] all() {
            return new ReloadGroup[]{GRAPHICS, UI, DICTIONARY, LANGUAGE, SOUND, MAP};
        }
    }





    /**
     * Returns the code that follows current in languageCodes, wrapping from the end back to the
     * start. For example, "th" at index 4 gives "pl", and "es" at index 6 wraps to "en". An
     * unknown code or null is treated as index 0, so it yields "id", not "en".
     */
    public static String nextLanguage(String current) {

        String[] res = languageCodes;
        int index = -1;



        for (int i = 0; i < res.length; i++) {
            if (res[i].equals(current)) {
                index = i;
                break;
            }
        }

        if (index == -1) {
            index = 0;
        }

        int u = (index + 1) % res.length;
        return res[u];
    }

    /**
     * Each case releases the previous loader through that loader's own release method, builds a
     * new one on the shared manager and the external base folder, and then loads it. Failures are
     * logged and never thrown, and the time the step took is logged in every case.
     */
    public static void reloadStep(LoaderStep step, GameSettings settings) {

        AssetManager manager = getAssetManager();
        FileHandle baseDirHandle = Gdx.files.external("JTME");
        baseDirHandle.mkdirs();
        String baseDir = baseDirHandle.file().getAbsolutePath();

        // Timing starts after the base folder is created, so the logged time covers only the
        // release and load work of the step.
        long start = System.nanoTime();

        switch (step) {
            case ICONS:
                if (iconLoader != null) {
                    iconLoader.unload(manager);
                    iconLoader = null;
                }
                try {
                    iconLoader = new IconLoader(manager, baseDir);
                    iconLoader.loadPacks();
                } catch (Exception ie) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "IconLoader falhou", ie);
                }
                break;

            case EFFECTS:
                if (effectLoader != null) {
                    effectLoader.unloadEffects(manager);
                    effectLoader = null;
                }
                try {
                    effectLoader = new EffectLoader(manager, baseDir);
                    effectLoader.loadEffects();
                } catch (Exception ee) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "EffectLoader falhou", ee);
                }
                break;

            case LIGHTS:
                if (lightLoader != null) {
                    lightLoader.release(manager);
                    lightLoader = null;
                }
                try {
                    lightLoader = new LightLoader(manager, baseDir);
                    lightLoader.load();
                } catch (Exception ie) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "LightLoader falhou", ie);
                }
                break;

            case TILES:
                if (Assets.tileLoader != null) {
                    tileLoader.unloadTiles(manager);
                    tileLoader = null;
                }
                try {
                    tileLoader = new TileLoader(manager, baseDir);
                    tileLoader.load();
                } catch (Exception ie) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "TileLoader falhou", ie);
                }
                break;

            case ITEMS:
                if (itemLoader != null) {
                    itemLoader.unload(manager);
                    itemLoader = null;
                }
                try {
                    itemLoader = new ItemAtlas(manager, baseDir);
                    itemLoader.load();
                } catch (Exception ie) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "ItemLoader falhou", ie);
                }
                break;

            case MOBS:
                if (Assets.mobLoader != null) {
                    mobLoader.releaseTextures(manager);
                    mobLoader = null;
                }
                try {
                    // Mob frames are built for the configured cell size, so a change to that
                    // setting needs this step to run again.
                    mobLoader = new MobLoader(manager, baseDir, settings.getCellSize());
                    mobLoader.rebuild();
                } catch (Exception ie) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "MobLoader falhou", ie);
                }
                break;

            case SUBOUTFITS:
                if (Assets.subOutfitLoader != null) {
                    subOutfitLoader.unload(manager);
                    subOutfitLoader = null;
                }
                try {
                    subOutfitLoader = new SubOutfitLoader(manager, baseDir);
                    subOutfitLoader.load();
                } catch (Exception ie) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "SubOutfitLoader falhou", ie);
                }
                break;

            case OUTFITS:
                if (Assets.outfitLoader != null) {
                    outfitLoader.releaseTextures(manager);
                    outfitLoader = null;
                }
                try {
                    // Both size arguments get the same configured cell size.
                    outfitLoader = new OutfitLoader(manager, baseDir, settings.getCellSize(), settings.getCellSize());
                    outfitLoader.load();
                } catch (Exception e) {
                    Gdx.app.error("Assets.reloadGraphicsStep", "OutfitLoader falhou", e);
                }
                // Calling reloadStep(OUTFITS) directly marks GRAPHICS as loaded too, so a later
                // reloadGroups call skips the whole graphics group.
                loadedGroups.add(ReloadGroup.GRAPHICS);
                break;
        }

        // Integer division truncates toward zero; for example, 2,499,999 ns is logged as 2 ms.
        long elapsedMs = (System.nanoTime() - start) / 1_000_000;
        Gdx.app.log("Assets.timing", step + " levou " + elapsedMs + "ms");
    }



    /**
     * all() returns the same order as values(), which is the order the GRAPHICS group runs its
     * steps in.
     */
    public static enum LoaderStep {
        ICONS, EFFECTS, LIGHTS, TILES, ITEMS, MOBS, SUBOUTFITS, OUTFITS;

        public static LoaderStep[] all() {
            return new LoaderStep[]{ICONS, EFFECTS, LIGHTS, TILES, ITEMS, MOBS, SUBOUTFITS, OUTFITS};
        }
    }



    /**
     * Picks a font by scanning the text and stopping at the first character that falls in the Thai
     * block U+0E00–0E7F, the Lao block U+0E80–0EFF, Latin Extended-A U+0100–017F, or is Ó/ó. Only
     * that first hit counts: in "Zażółć" the character ż (U+017C) selects plFont before any later
     * character is checked. If the chosen font is null, or nothing matched, the default font is
     * used, with uiFont as the last resort.
     */
    public static BitmapFont getFontFor(String text) {
        if (text == null || text.isEmpty()) {
            return uiFontDefault != null ? uiFontDefault : uiFont;
        }
        boolean hasThai = false;
        boolean hasLao = false;
        boolean hasPl = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c >= 0x0E00 && c <= 0x0E7F) {
                hasThai = true;
                break;
            }
            if (c >= 0x0E80 && c <= 0x0EFF) {
                hasLao = true;
                break;
            }
            if (c >= 0x0100 && c <= 0x017F) {
                hasPl = true;
                break;
            }

            // Ó and ó are U+00D3 and U+00F3, below Latin Extended-A, so they need their own check
            // to select the Polish font.
            if (c == 'Ó' || c == 'ó') {
                hasPl = true;
                break;
            }
        }
        if (hasThai && thaiFont != null) {
            return thaiFont;
        }
        if (hasLao && laoFont != null) {
            return laoFont;
        }
        if (hasPl && plFont != null) {
            return plFont;
        }
        return uiFontDefault != null ? uiFontDefault : uiFont;
    }

    /**
     * Disposes the previous mask and replaces it with a snapshot of an OutfitPreview set up with
     * the given outfit arguments. The returned texture is then owned by this class until the next
     * rebuild or dispose().
     */
    public static void rebuildLightMask(GameSettings settings, int slotIndex, int sprPrefix, int iid1, int iid2, int iid3, int iid4, int col1, int col2, int col3, int col4, int col5) {
        if (lightMask != null) {
            lightMask.dispose();
        }
        OutfitPreview slot = new OutfitPreview(settings);
        slot.setOutfit(slotIndex, sprPrefix, iid1, iid2, iid3, iid4, col1, col2, col3, col4, col5);
        lightMask = slot.snapshot();
    }

    public static boolean isAbsolutePath(String p) {
        return isAbsolutePathString(p);
    }

    /**
     * Aplica a fonte correta para o texto a um Label da UI.
     */
    public static void setLabelText(Label label, String text) {
        // A null label is ignored; nothing is set and no error is raised.
        if (label == null) {
            return;
        }

        BitmapFont correctFont = getScaledFont(text);

        Label.LabelStyle currentStyle = label.getStyle();
        // The style is copied and not changed in place, because other labels may share the same
        // LabelStyle object. It is replaced only when the font actually differs.
        if (currentStyle != null && currentStyle.font != correctFont) {
            Label.LabelStyle newStyle = new Label.LabelStyle(currentStyle);
            newStyle.font = correctFont;
            label.setStyle(newStyle);
        }

        // A null text is shown as an empty label.
        label.setText(text != null ? text : "");
    }

    /**
     * Resets the scale of the chosen font to 1. The BitmapFont is shared, so this also undoes any
     * scale another user set on the same font.
     */
    public static BitmapFont getScaledFont(String text) {
        BitmapFont font = getFontFor(text);
        if (font != null) {
            // Reseta a escala da fonte para 1.0
            font.getData().setScale(1.0f);
        }
        return font;
    }

    /**
     * Builds a font of the given pixel size with incremental glyphs, full hinting, linear
     * filtering, gamma 1.2 and 2 pixels of padding on each side of every glyph. Because glyphs are
     * added on demand, the generator must not be disposed while the font is in use.
     */
    public static BitmapFont createFont(FreeTypeFontGenerator generator, int size) {
        FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
        parameter.size = size;
        parameter.incremental = true;
        parameter.hinting = FreeTypeFontGenerator.Hinting.Full;

        parameter.minFilter = Texture.TextureFilter.Linear;
        parameter.magFilter = Texture.TextureFilter.Linear;

        parameter.gamma = 1.2f;

        parameter.padTop = 2;
        parameter.padLeft = 2;
        parameter.padBottom = 2;
        parameter.padRight = 2;

        return generator.generateFont(parameter);
    }
    /**
     * Fonts are disposed before their generators, and the textures built from pixmaps are freed
     * before the manager. Disposing the manager unloads every texture obtained through
     * loadTexture. The Texture fields are not cleared, so they must not be used after this call.
     */
    public static void dispose() {
        if (lightMask != null) {
            lightMask.dispose();
            lightMask = null;
        }
        if (uiFont != null) {
            uiFont.dispose();
            uiFont = null;
        }
        if (uiFontDefault != null) {
            uiFontDefault.dispose();
            uiFontDefault = null;
        }
        if (thaiFont != null) {
            thaiFont.dispose();
            thaiFont = null;
        }
        if (laoFont != null) {
            laoFont.dispose();
            laoFont = null;
        }
        if (plFont != null) {
            plFont.dispose();
            plFont = null;
        }

        if (fontGeneratorDefault != null) {
            fontGeneratorDefault.dispose();
            fontGeneratorDefault = null;
        }

        if (fontGeneratorThai != null) {
            fontGeneratorThai.dispose();
            fontGeneratorThai = null;
        }
        if (fontGeneratorLao != null) {
            fontGeneratorLao.dispose();
            fontGeneratorLao = null;
        }
        if (fontGeneratorPl != null) {
            fontGeneratorPl.dispose();
            fontGeneratorPl = null;
        }

        if (whitePixelTexture != null) {
            whitePixelTexture.dispose();
            whitePixelTexture = null;
        }
        if (lineHighlightDrawable != null) {
            ((TextureRegionDrawable) lineHighlightDrawable).getRegion().getTexture().dispose();
            lineHighlightDrawable = null;
        }

        assetManager.dispose();
    }

    /**
     * Releases the loaders in LoaderStep order and clears each field. loadedGroups is left as it
     * is, so reloadGroups still skips GRAPHICS until clearLoadedGroups is called.
     */
    public static void disposeLoaders() {
        AssetManager manager = getAssetManager();

        if (iconLoader != null) {
            iconLoader.unload(manager);
            iconLoader = null;
        }
        if (effectLoader != null) {
            effectLoader.unloadEffects(manager);
            effectLoader = null;
        }
        if (lightLoader != null) {
            lightLoader.release(manager);
            lightLoader = null;
        }
        if (tileLoader != null) {
            tileLoader.unloadTiles(manager);
            tileLoader = null;
        }
        if (itemLoader != null) {
            itemLoader.unload(manager);
            itemLoader = null;
        }
        if (mobLoader != null) {
            mobLoader.releaseTextures(manager);
            mobLoader = null;
        }
        if (subOutfitLoader != null) {
            subOutfitLoader.unload(manager);
            subOutfitLoader = null;
        }
        if (outfitLoader != null) {
            outfitLoader.releaseTextures(manager);
            outfitLoader = null;
        }
    }

    /**
     * Maps a language code to its flag. Null and unknown codes fall back to the English flag, and
     * every result is null until loadGraphics has run.
     */
    public static Texture getFlagForLanguage(String language) {
        if (language == null) {
            return flagEnglish;
        }
        switch (language) {
            case "th":
                return flagThai;
            case "pl":
                return flagPolish;
            case "es":
                return flagSpanish;
            case "pt":
                return flagPortuguese;
            case "id":
                return flagIndonesian;
            case "ms":
                return flagMalay;
            case "en":
                return flagEnglish;
            default:
                return flagEnglish;
        }
    }

    public static AssetManager getAssetManager() {
        return assetManager;
    }

    /**
     * Accepts a drive letter followed by a backslash or a slash, such as "C:\data" or "d:/x", or
     * any name starting with "/". "C:file" and null are both rejected.
     */
    public static boolean isAbsolutePathString(String file) {
        return file != null && (file.matches("^[A-Za-z]:[\\\\/].*") || file.startsWith("/"));
    }

    /**
     * Builds the 1x1 opaque white texture on first use and returns the same one afterwards. The
     * pixmap is disposed once uploaded because the texture keeps its own GPU copy.
     */
    public static Texture getWhitePixel() {
        if (whitePixelTexture == null) {
            Pixmap pixmap = new Pixmap(1, 1, Pixmap.Format.RGBA8888);
            pixmap.setColor(1, 1, 1, 1);
            pixmap.fill();
            whitePixelTexture = new Texture(pixmap);
            pixmap.dispose();
        }
        return whitePixelTexture;
    }

    /**
     * Returns "" for a null or empty key and uses "en" for a null or empty language. Asking for a
     * different language reloads the shared texts table, which switches the strings for all
     * callers. A missing key returns the key itself, so getText("pt", "btn_ok") with no such entry
     * yields "btn_ok".
     */
    public static String getText(String language, String key) {
        if (key == null || key.isEmpty()) return "";

        if (language == null || language.isEmpty()) {
            language = "en";
        }

        // Does nothing when the language matches currentLanguage and texts is already filled.
        loadLanguages(language);

        if (texts.containsKey(key)) {
            return texts.get(key);
        }
        return key;
    }

    /**
     * The path must already be loaded into the manager, which queueTextures ensures; otherwise the
     * manager's get throws. The filter is set on the shared instance, so a caller that later sets
     * Nearest changes it for every user of that path.
     */
    public static Texture loadTexture(String path) {
        Texture texture = assetManager.get(path, Texture.class);
        texture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        return texture;
    }

    /**
     * Only checks that the file exists in external storage; the file is not read.
     */
    public static boolean packsFileExists() {
        String packsFile = "JTME/packs.properties";
        return Gdx.files.external(packsFile).exists();
    }

    /**
     * Queues every texture that loadGraphics reads and then blocks until all are loaded. This must
     * run before loadGraphics, because loadTexture only fetches assets that are already loaded.
     */
    public static void queueTextures(GameSettings settings) {
        AssetManager am = getAssetManager();
        am.load("pack1/news_1.png", Texture.class);
        am.load("pack1/npc_can_take_quest_icon.png", Texture.class);
        am.load("pack1/npc_done_quest_icon.png", Texture.class);
        am.load("pack1/npc_incomplete_quest_icon.png", Texture.class);
        am.load("pack1/backdrop_scrollbar.png", Texture.class);
        am.load("pack1/scrollbar.png", Texture.class);
        am.load("pack1/indicator_listitemarrow.png", Texture.class);
        am.load("pack1/indicator_trianglemarker.png", Texture.class);
        am.load("pack1/icon_outfit-body.png", Texture.class);
        am.load("pack1/icon_outfit-extras.png", Texture.class);
        am.load("pack1/icon_outfit-face.png", Texture.class);
        am.load("pack1/icon_outfit-hair.png", Texture.class);
        am.load("pack1/icons_symbols.png", Texture.class);
        am.load("pack1/statussymbolsicons.png", Texture.class);
        am.load("pack1/goto_indicator.png", Texture.class);
        am.load("pack1/goto_walk_indicator.png", Texture.class);
        // The minimap marker is queued only if it exists internally, because finishLoading fails
        // on a missing file. loadGraphics then checks isLoaded before using it.
        if (Gdx.files
                .internal("pack1/minimap_player.png")
                .exists()) am.load("pack1/minimap_player.png", Texture.class);
        am.load("pack1/more_idle.png", Texture.class);
        am.load("pack1/more_active.png", Texture.class);
        am.load("pack1/background_playerstatus_125.png", Texture.class);
        am.load("pack1/backdrop_monsterstatus_125.png", Texture.class);
        am.load("pack1/statusbar_grey_125.png", Texture.class);
        am.load("pack1/statusbar_health_125.png", Texture.class);
        am.load("pack1/statusbar_mana_125.png", Texture.class);
        am.load("pack1/statusbar_monster_125.png", Texture.class);
        am.load("pack1/statusbar_xp_125.png", Texture.class);

        am.load("pack1/target_white.png", Texture.class);
        am.load("pack1/target_red.png", Texture.class);
        am.load("pack1/target_cyan.png", Texture.class);

        am.load("pack1/tile_button_ShowChat_idle_175.png", Texture.class);
        am.load("pack1/tile_button_ShowChat_active_175.png", Texture.class);
        am.load("pack1/goldplatinum_status.png", Texture.class);
        am.load("pack1/background_zoneindicator.png", Texture.class);
        am.load("pack1/backdrop_chat.png", Texture.class);
        am.load("pack1/backdrop_pleasewait.png", Texture.class);
        am.load("pack1/grid_background_idle.png", Texture.class);
        am.load("pack1/grid_background_active.png", Texture.class);
        am.load("pack1/backdrop_mainmenu.png", Texture.class);
        am.load("pack1/backdrop_header.png", Texture.class);
        am.load("pack1/backdrop_paymentheader.png", Texture.class);
        am.load("pack1/backdrop_header-listbox.png", Texture.class);
        am.load("pack1/backdrop_header-listbox-down.png", Texture.class);
        am.load("pack1/textfield_listitem_idle.png", Texture.class);
        am.load("pack1/textfield_listitem_active.png", Texture.class);
        am.load(
                "pack1/textfield_listitem_highlighted_idle.png",
                Texture.class);
        am.load(
                "pack1/textfield_listitem_highlighted_active.png",
                Texture.class);
        am.load("pack1/conversation_backdrop.png", Texture.class);
        am.load("pack1/button_back_idle_125.png", Texture.class);
        am.load("pack1/button_back_active_125.png", Texture.class);
        am.load("pack1/button_save_ui.png", Texture.class);
        am.load("pack1/tile_button_close_idle_175.png", Texture.class);
        am.load("pack1/tile_button_close_active_175.png", Texture.class);
        am.load("pack1/backdrop_menuscreen_125.png", Texture.class);
        am.load("pack1/checkbox_active_125.png", Texture.class);
        am.load("pack1/checkbox_idle_125.png", Texture.class);
        am.load("pack1/button_default_idle.png", Texture.class);
        am.load("pack1/button_default_active.png", Texture.class);
        am.load("pack1/button_green_idle.png", Texture.class);
        am.load("pack1/button_green_active.png", Texture.class);

        am.load("pack1/button_delete_idle.png", Texture.class);
        am.load("pack1/button_delete_active.png", Texture.class);
        am.load("pack1/button_drag_handle.png", Texture.class);
        am.load("pack1/lock_idleTexture.png", Texture.class);
        am.load("pack1/lock_activeTexture.png", Texture.class);
        am.load("pack1/settings_idle.png", Texture.class);
        am.load("pack1/settings_active.png", Texture.class);

        am.load("pack1/backdrop_smallbox.png", Texture.class);
        am.load("pack1/textfield_usertext_Idle.png", Texture.class);
        am.load("pack1/textfield_usertext_Active.png", Texture.class);
        am.load("pack1/statusbar_loading.png", Texture.class);
        am.load("pack1/statusbar_loading_backdrop.png", Texture.class);
        am.load("pack1/vocation_background_idle.png", Texture.class);
        am.load("pack1/QuestLog.png", Texture.class);
        am.load(
                "pack1/backdrop_button_contextmenu_idle.png",
                Texture.class);
        am.load(
                "pack1/backdrop_button_contextmenu_active.png",
                Texture.class);
        am.load("pack1/vocation_background_active.png", Texture.class);
        am.load(
                "pack1/tile_button_contextmenu_attack_175.png",
                Texture.class);
        am.load(
                "pack1/tile_button_contextmenu_talk_175.png",
                Texture.class);
        am.load(
                "pack1/tile_button_contextmenu_go_175.png",
                Texture.class);
        am.load(
                "pack1/tile_button_contextmenu_drop_175.png",
                Texture.class);
        am.load(
                "pack1/tile_button_contextmenu_lookmagnifier_175.png",
                Texture.class);
        am.load(
                "pack1/tile_button_contextmenu_useequip_175.png",
                Texture.class);
        am.load(
                "pack1/tile_button_contextmenu_take_175.png",
                Texture.class);
        am.load("pack1/indicator_trianglemarker.png", Texture.class);

        am.load("pack1/backdrop_sprites_125.png", Texture.class);
        am.load("pack1/backdrop_interface.png", Texture.class);

        am.load("pack1/Mainmenu_CharacterAdd_125.png", Texture.class);
        am.load("pack1/characters_create.png", Texture.class);

        am.load(
                "pack1/button_skillAttack_active.png",
                Texture.class);
        am.load(
                "pack1/button_skillAttack_idle.png",
                Texture.class);
        am.load(
                "pack1/button_skillDefense_active.png",
                Texture.class);
        am.load(
                "pack1/button_skillDefense_idle.png",
                Texture.class);
        am.load("pack1/button_amulet_active_175.png", Texture.class);
        am.load("pack1/button_amulet_idle_175.png", Texture.class);
        am.load("pack1/button_armor_active_175.png", Texture.class);
        am.load("pack1/button_armor_idle_175.png", Texture.class);
        am.load("pack1/button_equipped_active_175.png", Texture.class);
        am.load("pack1/button_equipped_idle_175.png", Texture.class);
        am.load("pack1/button_helmet_active_175.png", Texture.class);
        am.load("pack1/button_helmet_idle_175.png", Texture.class);
        am.load("pack1/button_legs_active_175.png", Texture.class);
        am.load("pack1/button_legs_idle_175.png", Texture.class);
        am.load("pack1/button_ring_active_175.png", Texture.class);
        am.load("pack1/button_ring_idle_175.png", Texture.class);
        am.load("pack1/button_shield_active_175.png", Texture.class);
        am.load("pack1/button_shield_idle_175.png", Texture.class);
        am.load(
                "pack1/tile_button_inventory_active_175.png",
                Texture.class);
        am.load(
                "pack1/tile_button_inventory_idle_175.png",
                Texture.class);
        am.load(
                "pack1/tile_button_menu_active_175.png",
                Texture.class);
        am.load(
                "pack1/tile_button_menu_idle_175.png",
                Texture.class);
        am.load(
                "pack1/button_marketplace_active.png",
                Texture.class);
        am.load("pack1/button_marketplace_idle.png", Texture.class);
        am.load("pack1/tile_button_logout_active.png", Texture.class);
        am.load("pack1/tile_button_logout_idle.png", Texture.class);
        am.load("pack1/tile_button_buypot_active.png", Texture.class);
        am.load("pack1/tile_button_buypot_idle.png", Texture.class);
        am.load("pack1/tile_button_switch_active.png", Texture.class);
        am.load("pack1/tile_button_switch_idle.png", Texture.class);
        am.load("pack1/button_eraseline_idle.png", Texture.class);
        am.load("pack1/button_eraseline_active.png", Texture.class);
        am.load(
                "pack1/button_passwordhide_idle.png",
                Texture.class);
        am.load(
                "pack1/button_passwordhide_active.png",
                Texture.class);
        am.load(
                "pack1/button_passwordshow_idle.png",
                Texture.class);
        am.load(
                "pack1/button_passwordshow_active.png",
                Texture.class);
        am.load("pack1/button_randomize_idle.png", Texture.class);
        am.load(
                "pack1/button_randomize_active.png",
                Texture.class);
        am.load(
                "pack1/tile_button_chat-public_active_175.png",
                Texture.class);
        am.load(
                "pack1/tile_button_chat-public_idle_175.png",
                Texture.class);
        am.load(
                "pack1/tile_button_chat-global_active_175.png",
                Texture.class);
        am.load(
                "pack1/tile_button_chat-global_idle_175.png",
                Texture.class);
        am.load(
                "pack1/tile_button_chat-guild_active_175.png",
                Texture.class);
        am.load(
                "pack1/tile_button_chat-guild_idle_175.png",
                Texture.class);
        am.load(
                "pack1/tile_button_chat-private_active_175.png",
                Texture.class);
        am.load(
                "pack1/tile_button_chat-private_idle_175.png",
                Texture.class);
        am.load("pack1/button_okchat_active.png", Texture.class);
        am.load("pack1/button_okchat_idle.png", Texture.class);

        am.load("pack1/flags_eng_125.png", Texture.class);
        am.load("pack1/flags_indo_125.png", Texture.class);
        am.load("pack1/flags_malay_125.png", Texture.class);
        am.load("pack1/flags_pt_125.png", Texture.class);
        am.load("pack1/flags_thai_125.png", Texture.class);
        am.load("pack1/flags_pl_125.png", Texture.class);
        am.load("pack1/flags_es_125.png", Texture.class);

        am.load("pack1/AnalogStick.png", Texture.class);
        am.load("pack1/player_indicator.png", Texture.class);
        am.load("pack1/touch_indicator.png", Texture.class);
        am.load("pack1/arc_bar.png", Texture.class);
        am.load("pack1/object_bars.png", Texture.class);
        am.load("pack1/blank.png", Texture.class);

        // Blocks until the whole queue has loaded and throws if any queued file cannot be loaded.
        am.finishLoading();
    }

    /**
     * Must run after queueTextures. Fonts come first because the line-highlight texture below is
     * sized from uiFont. The language texts, sound and dictionary come after the textures.
     * loadedGroups is not touched here.
     */
    public static void loadGraphics(GameSettings settings) {





        loadFonts();

        Texture npcCanTakeQuestIcon = Assets.loadTexture("pack1/npc_can_take_quest_icon.png");
        // Nearest filtering overrides the Linear filter that loadTexture just set, for every user
        // of this texture.
        npcCanTakeQuestIcon.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        npcCanTakeQuestIcon.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        // Registers animation id 1 as four 32x32 frames shown 0.15 s each and flipped vertically,
        // one 0.6 s loop. Ids 2 and 3 below are built the same way.
        Assets.addAnimation(1, npcCanTakeQuestIcon, 32, 32, 4, 0.15f, true);

        Texture npcDoneQuestIcon = Assets.loadTexture("pack1/npc_done_quest_icon.png");
        npcDoneQuestIcon.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        npcDoneQuestIcon.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        Assets.addAnimation(2, npcDoneQuestIcon, 32, 32, 4, 0.15f, true);

        Texture npcIncompleteQuestIcon = Assets.loadTexture("pack1/npc_incomplete_quest_icon.png");
        npcIncompleteQuestIcon.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        npcIncompleteQuestIcon.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        Assets.addAnimation(3, npcIncompleteQuestIcon, 32, 32, 4, 0.15f, true);

        Texture symbolsPack = loadTexture("pack1/icons_symbols.png");
        symbolsPack.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        symbolsPack.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        // The sheet needs at least two rows of fifteen 23-pixel cells, that is at least 345x46
        // pixels, or the loop below indexes past the grid.
        TextureRegion[][] symbolsGrid = TextureRegion.split(symbolsPack, 23, 23);
        symbolRegions = new TextureRegion[30];
        int symIdx = 0;
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 15; c++) {
                TextureRegion reg = symbolsGrid[r][c];
                // Shrinks each cell by 0.05 texel on every side, so sampling at a cell edge stays
                // inside that cell.
                padRegion(reg, 0.05f);
                symbolRegions[symIdx++] = reg;
            }
        }

        Texture statusPack = loadTexture("pack1/statussymbolsicons.png");
        statusPack.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        statusPack.setWrap(Texture.TextureWrap.ClampToEdge, Texture.TextureWrap.ClampToEdge);
        TextureRegion[][] sgrid = TextureRegion.split(statusPack, 23, 23);
        int sIdx = 0;
        statusSymbolRegions = new TextureRegion[30];
        for (int r = 0; r < 2; r++) {
            for (int c = 0; c < 15; c++) {
                TextureRegion reg = sgrid[r][c];
                padRegion(reg, 0.05f);
                statusSymbolRegions[sIdx++] = reg;
            }
        }

        statusBarGrey = loadTexture("pack1/statusbar_grey_125.png");

        statusBarHealth = loadTexture("pack1/statusbar_health_125.png");

        statusBarMana = loadTexture("pack1/statusbar_mana_125.png");

        statusBarMonster = loadTexture("pack1/statusbar_monster_125.png");

        statusBarXp = loadTexture("pack1/statusbar_xp_125.png");

        playerStatusBackground = loadTexture(
                "pack1/background_playerstatus_125.png");

        monsterStatusBackdrop = loadTexture(
                "pack1/backdrop_monsterstatus_125.png");

        gotoIndicatorTexture = loadTexture("pack1/goto_indicator.png");
        gotoIndicatorTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        gotoIndicatorRegion = new TextureRegion(gotoIndicatorTexture);

        // The marker is present only if queueTextures found and queued it; otherwise minimapPlayer
        // stays null.
        if (assetManager.isLoaded("pack1/minimap_player.png", Texture.class)) {
            minimapPlayer = loadTexture("pack1/minimap_player.png");

            minimapPlayer.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        }

        gotoWalkIndicator = loadTexture("pack1/goto_walk_indicator.png");
        gotoWalkIndicator.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        gotoWalkIndicatorRegion = new TextureRegion(gotoWalkIndicator);

        scrollbarBackdrop = loadPatch("pack1/backdrop_scrollbar.png", 2, 2, 2, 2);

        scrollbar = loadPatch("pack1/scrollbar.png", 2, 2, 2, 2);

        listItemArrow = loadTexture("pack1/indicator_listitemarrow.png");

        triangleMarker = loadTexture("pack1/indicator_trianglemarker.png");

        // Each status bar keeps 2-pixel end columns and stretches everything else.
        statusBarGreyPatch = new NinePatch(statusBarGrey, 2, 2, 0, 0);
        statusBarHealthPatch = new NinePatch(statusBarHealth, 2, 2, 0, 0);
        statusBarManaPatch = new NinePatch(statusBarMana, 2, 2, 0, 0);
        statusBarMonsterPatch = new NinePatch(statusBarMonster, 2, 2, 0, 0);
        statusBarXpPatch = new NinePatch(statusBarXp, 2, 2, 0, 0);

        moreIdle = loadTexture("pack1/more_idle.png");

        moreActive = loadTexture("pack1/more_active.png");

        pleaseWaitPatch = loadPatch("pack1/backdrop_pleasewait.png", 11, 11, 11, 11);
        backdropChatPatch = loadPatch("pack1/backdrop_chat.png", 8, 8, 8, 8);

        goldPlatinumPatch = loadPatch("pack1/goldplatinum_status.png", 8, 8, 8, 8);
        zoneIndicatorPatch = loadPatch("pack1/background_zoneindicator.png", 8, 8, 8, 8);

        skillAttackActive = loadTexture("pack1/button_skillAttack_active.png");

        skillAttackIdle = loadTexture("pack1/button_skillAttack_idle.png");

        skillDefenseActive = loadTexture("pack1/button_skillDefense_active.png");

        skillDefenseIdle = loadTexture("pack1/button_skillDefense_idle.png");

        tileButtonShowChatIdle = loadTexture("pack1/tile_button_ShowChat_idle_175.png");
        tileButtonShowChatActive = loadTexture("pack1/tile_button_ShowChat_active_175.png");

        amuletActive = loadTexture("pack1/button_amulet_active_175.png");
        amuletIdle = loadTexture("pack1/button_amulet_idle_175.png");

        armorActive = loadTexture("pack1/button_armor_active_175.png");
        armorIdle = loadTexture("pack1/button_armor_idle_175.png");

        equippedActive = loadTexture("pack1/button_equipped_active_175.png");
        equippedIdle = loadTexture("pack1/button_equipped_idle_175.png");

        helmetActive = loadTexture("pack1/button_helmet_active_175.png");
        helmetIdle = loadTexture("pack1/button_helmet_idle_175.png");

        legsActive = loadTexture("pack1/button_legs_active_175.png");
        legsIdle = loadTexture("pack1/button_legs_idle_175.png");

        ringActive = loadTexture("pack1/button_ring_active_175.png");
        ringIdle = loadTexture("pack1/button_ring_idle_175.png");

        buttonShieldActive = loadTexture("pack1/button_shield_active_175.png");
        buttonShieldIdle = loadTexture("pack1/button_shield_idle_175.png");

        tileButtonInventoryActive = loadTexture("pack1/tile_button_inventory_active_175.png");
        tileButtonInventoryIdle = loadTexture("pack1/tile_button_inventory_idle_175.png");

        tileMenuActive = loadTexture("pack1/tile_button_menu_active_175.png");
        tileMenuIdle = loadTexture("pack1/tile_button_menu_idle_175.png");

        marketplaceActive = loadTexture("pack1/button_marketplace_active.png");
        marketplaceIdle = loadTexture("pack1/button_marketplace_idle.png");

        logoutActive = loadTexture("pack1/tile_button_logout_active.png");
        logoutIdle = loadTexture("pack1/tile_button_logout_idle.png");

        buyPotActive = loadTexture("pack1/tile_button_buypot_active.png");
        buyPotIdle = loadTexture("pack1/tile_button_buypot_idle.png");

        switchActive = loadTexture("pack1/tile_button_switch_active.png");
        switchIdle = loadTexture("pack1/tile_button_switch_idle.png");

        eraseLineIdle = loadTexture("pack1/button_eraseline_idle.png");
        eraseLineActive = loadTexture("pack1/button_eraseline_active.png");

        contextMenuAttack = loadTexture("pack1/tile_button_contextmenu_attack_175.png");
        contextMenuTalk = loadTexture("pack1/tile_button_contextmenu_talk_175.png");
        contextMenuGo = loadTexture("pack1/tile_button_contextmenu_go_175.png");
        contextMenuDrop = loadTexture("pack1/tile_button_contextmenu_drop_175.png");
        contextMenuLook = loadTexture("pack1/tile_button_contextmenu_lookmagnifier_175.png");
        contextMenuUseEquip = loadTexture("pack1/tile_button_contextmenu_useequip_175.png");
        contextMenuTake = loadTexture("pack1/tile_button_contextmenu_take_175.png");

        // Same path as triangleMarker, so both fields refer to one Texture.
        triangleMarker2 = loadTexture("pack1/indicator_trianglemarker.png");

        outfitBodyIcon = loadTexture("pack1/icon_outfit-body.png");
        outfitExtrasIcon = loadTexture("pack1/icon_outfit-extras.png");
        outfitFaceIcon = loadTexture("pack1/icon_outfit-face.png");
        outfitHairIcon = loadTexture("pack1/icon_outfit-hair.png");

        chatPublicActive = loadTexture("pack1/tile_button_chat-public_active_175.png");
        chatPublicIdle = loadTexture("pack1/tile_button_chat-public_idle_175.png");
        chatGlobalActive = loadTexture("pack1/tile_button_chat-global_active_175.png");
        chatGlobalIdle = loadTexture("pack1/tile_button_chat-global_idle_175.png");
        chatGuildActive = loadTexture("pack1/tile_button_chat-guild_active_175.png");
        chatGuildIdle = loadTexture("pack1/tile_button_chat-guild_idle_175.png");
        chatPrivateActive = loadTexture("pack1/tile_button_chat-private_active_175.png");
        chatPrivateIdle = loadTexture("pack1/tile_button_chat-private_idle_175.png");

        okChatActive = loadTexture("pack1/button_okchat_active.png");
        okChatIdle = loadTexture("pack1/button_okchat_idle.png");

        passwordHideIdle = loadTexture("pack1/button_passwordhide_idle.png");
        passwordHideActive = loadTexture("pack1/button_passwordhide_active.png");

        passwordShowIdle = loadTexture("pack1/button_passwordshow_idle.png");
        passwordShowActive = loadTexture("pack1/button_passwordshow_active.png");

        randomizeIdle = loadTexture("pack1/button_randomize_idle.png");
        randomizeActive = loadTexture("pack1/button_randomize_active.png");

        Texture gridIdleTex = loadTexture("pack1/grid_background_idle.png");
        // Repeat wrapping is set on the shared texture before it is handed to the tiled drawable.
        gridIdleTex.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        gridBackgroundIdleDrawable = new TiledPatchDrawable(gridIdleTex, 5, 5, 5, 5);

        Texture gridActiveTex = loadTexture("pack1/grid_background_active.png");
        gridActiveTex.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        gridBackgroundActiveDrawable = new TiledPatchDrawable(gridActiveTex, 5, 5, 5, 5);

        Texture bgTex = loadTexture("pack1/backdrop_interface.png");
        bgTex.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        interfaceBackdropDrawable = new TiledPatchDrawable(bgTex, 8, 8, 8, 8);

        newsTexture = loadTexture("pack1/news_1.png");

        menuScreenBackdrop = loadTexture("pack1/backdrop_menuscreen_125.png");

        questLogPatch = loadPatch("pack1/QuestLog.png", 16, 16, 16, 16);

        mainMenuPatch = loadPatch("pack1/backdrop_mainmenu.png", 16, 16, 16, 16);

        // The borders are given as left, right, top and bottom: 32-pixel columns and 16-pixel rows
        // here.
        headerPatch = loadPatch("pack1/backdrop_header.png", 32, 32, 16, 16);

        paymentHeaderPatch = loadPatch("pack1/backdrop_paymentheader.png", 32, 16, 20, 16);

        Texture headerTex = loadTexture("pack1/backdrop_header-listbox.png");
        headerTex.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        listboxHeaderDrawable = new TiledPatchDrawable(headerTex, 2, 2, 2, 2);
        Texture headerDownTex = loadTexture("pack1/backdrop_header-listbox-down.png");
        headerDownTex.setWrap(Texture.TextureWrap.Repeat, Texture.TextureWrap.Repeat);
        listboxHeaderDownDrawable = new TiledPatchDrawable(headerDownTex, 2, 2, 2, 2);

        textfieldListItemIdle = loadPatch("pack1/textfield_listitem_idle.png", 16, 16, 8, 8);
        conversationBackdrop = loadPatch("pack1/conversation_backdrop.png", 8, 8, 8, 8);

        textfieldListItemActive = loadPatch("pack1/textfield_listitem_active.png", 16, 16, 8, 8);
        textfieldListItemHighlightedIdle = loadPatch("pack1/textfield_listitem_highlighted_idle.png", 16, 16, 8, 8);
        textfieldListItemHighlightedActive = loadPatch("pack1/textfield_listitem_highlighted_active.png", 16, 16, 8, 8);

        buttonDefaultIdle = loadPatch("pack1/button_default_idle.png", 16, 16, 16, 16);
        buttonDefaultActive = loadPatch("pack1/button_default_active.png", 16, 16, 16, 16);

        buttonGreenIdle = loadPatch("pack1/button_green_idle.png", 16, 16, 16, 16);
        buttonGreenActive = loadPatch("pack1/button_green_active.png", 16, 16, 16, 16);

        vocationBackgroundIdle = loadPatch("pack1/vocation_background_idle.png", 16, 16, 16, 16);
        vocationBackgroundActive = loadPatch("pack1/vocation_background_active.png", 16, 16, 16, 16);

        buttonBackIdle = loadTexture("pack1/button_back_idle_125.png");
        buttonBackActive = loadTexture("pack1/button_back_active_125.png");

        buttonSaveUi = loadTexture("pack1/button_save_ui.png");

        tileButtonCloseIdle = loadTexture("pack1/tile_button_close_idle_175.png");
        tileButtonCloseActive = loadTexture("pack1/tile_button_close_active_175.png");

        lockIdle = loadTexture("pack1/lock_idleTexture.png");
        lockActive = loadTexture("pack1/lock_activeTexture.png");
        checkboxActive = loadTexture("pack1/checkbox_active_125.png");


        checkboxIdle = loadTexture("pack1/checkbox_idle_125.png");


        deleteIdle = loadTexture("pack1/button_delete_idle.png");
        deleteActive = loadTexture("pack1/button_delete_active.png");
        dragHandleTexture = loadTexture("pack1/button_drag_handle.png");
        dragHandleTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        settingsIdle = loadTexture("pack1/settings_idle.png");
        settingsActive = loadTexture("pack1/settings_active.png");
        contextMenuBackdropIdle = loadPatch("pack1/backdrop_button_contextmenu_idle.png", 8, 8, 8, 8);

        smallBoxPatch = loadPatch("pack1/backdrop_smallbox.png", 8, 8, 8, 8);
        // The loading bar keeps 1-pixel end columns with a 5-pixel top row and a 6-pixel bottom
        // row.
        loadingBarPatch = loadPatch("pack1/statusbar_loading.png", 1, 1, 5, 6);
        loadingBarBackdropPatch = loadPatch("pack1/statusbar_loading_backdrop.png", 3, 3, 3, 3);

        textfieldUserTextIdle = loadPatch("pack1/textfield_usertext_Idle.png", 8, 8, 8, 8);
        textfieldUserTextActive = loadPatch("pack1/textfield_usertext_Active.png", 8, 8, 8, 8);


        // These three textures are the manager's queued copies, taken without loadTexture's
        // filter, so assetManager.dispose() releases them.
        targetWhite = assetManager.get("pack1/target_white.png", Texture.class);
        targetRed = assetManager.get("pack1/target_red.png", Texture.class);
        targetCyan = assetManager.get("pack1/target_cyan.png", Texture.class);


        // The checkbox patches have no fixed rows, so only the area between their two end columns
        // stretches horizontally.
        if (checkboxIdle != null) {
            checkboxIdleDrawable = new NinePatchDrawable(new NinePatch(checkboxIdle, 48, 45, 0, 0));
        }
        if (checkboxActive != null) {
            checkboxActiveDrawable = new NinePatchDrawable(new NinePatch(checkboxActive, 45, 48, 0, 0));
        }

        analogStickTexture = loadTexture("pack1/AnalogStick.png");
        analogStickTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        // Takes up to six 140-pixel frames from the top row. A narrower sheet gives fewer frames;
        // for example, a 560-pixel-wide sheet gives four.
        TextureRegion[][] analogStickSplit = TextureRegion.split(analogStickTexture, 140, 140);
        int analogCount = Math.min(6, analogStickSplit[0].length);
        analogStickFrames = new TextureRegion[analogCount];
        for (int i = 0; i < analogCount; i++) {
            analogStickFrames[i] = analogStickSplit[0][i];
        }

        playerIndicatorTexture = loadTexture("pack1/player_indicator.png");
        playerIndicatorTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        TextureRegion[][] playerIndicatorSplit = TextureRegion.split(playerIndicatorTexture, 128, 128);
        // Exactly five 128-pixel frames are read, so the sheet must be at least 640 pixels wide.
        playerIndicatorFrames = new TextureRegion[5];
        for (int i = 0; i < 5; i++) {
            playerIndicatorFrames[i] = playerIndicatorSplit[0][i];
        }

        touchIndicatorTexture = loadTexture("pack1/touch_indicator.png");
        touchIndicatorTexture.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
        touchIndicatorRegion = new TextureRegion(touchIndicatorTexture);

        Texture arcBarTexture = loadTexture("pack1/arc_bar.png");
        arcBarTexture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        arcBarRegion = new TextureRegion(arcBarTexture);

        // Divide object_bars em um NinePatch (0,0,5,5) e uma regiao (6,1,3,3)
        Texture objectBarsSheet = loadTexture("pack1/object_bars.png");
        objectBarsSheet.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
        // A 5x5 frame with 1-pixel borders becomes the stretchable bar patch.
        TextureRegion objectBarsFrame = new TextureRegion(objectBarsSheet, 0, 0, 5, 5);
        objectBarsPatch = new NinePatch(objectBarsFrame, 1, 1, 1, 1);
        objectBarsCapRegion = new TextureRegion(objectBarsSheet, 6, 1, 3, 3);

        blankRegion = new TextureRegion(loadTexture("pack1/blank.png"));
        blankDrawable = new TextureRegionDrawable(blankRegion);


        spritesTexture = loadTexture("pack1/backdrop_sprites_125.png");
        // Four 118-pixel frames side by side, starting at x = 0, 118, 236 and 354.
        spriteFrame1 = region(spritesTexture, 0, 0, 118, 118);
        spriteFrame2 = region(spritesTexture, 118, 0, 118, 118);
        spriteFrame3 = region(spritesTexture, 236, 0, 118, 118);
        spriteFrame4 = region(spritesTexture, 354, 0, 118, 118);

        characterAddTexture = loadTexture("pack1/Mainmenu_CharacterAdd_125.png");

        charactersCreateTexture = loadTexture("pack1/characters_create.png");
        characterFrame1 = region(charactersCreateTexture, 0, 0, 360, 720);
        characterFrame2 = region(charactersCreateTexture, 360, 0, 360, 720);
        // Frame 4 takes the column at x=720 and frame 3 the column at x=1080.
        characterFrame4 = region(charactersCreateTexture, 720, 0, 360, 720);
        characterFrame3 = region(charactersCreateTexture, 1080, 0, 360, 720);

        flagEnglish = loadTexture("pack1/flags_eng_125.png");
        flagIndonesian = loadTexture("pack1/flags_indo_125.png");
        flagMalay = loadTexture("pack1/flags_malay_125.png");
        flagPortuguese = loadTexture("pack1/flags_pt_125.png");
        flagThai = loadTexture("pack1/flags_thai_125.png");
        flagSpanish = loadTexture("pack1/flags_es_125.png");
        flagPolish = loadTexture("pack1/flags_pl_125.png");


        // The strip height is the font line height rounded to whole pixels; a line height of 19.6
        // gives 20. uiFont must already be set, which the loadFonts call at the top of this method
        // guarantees.
        int lineHeight = Math.round(uiFont.getLineHeight());
        Pixmap linePixmap = new Pixmap(1, lineHeight, Pixmap.Format.RGBA8888);
        linePixmap.setColor(1, 1, 1, 1);
        linePixmap.fill();
        Texture lineTex = new Texture(linePixmap);
        linePixmap.dispose();
        lineHighlightDrawable = new TextureRegionDrawable(
                new TextureRegion(lineTex));

        loadLanguages(settings.getLanguage());



        String soundPath = Gdx.files.getExternalStoragePath() +"JTME/pack5/";


        // Sound is loaded only on the first initialization. Unlike the SOUND reload group, this
        // path does not reset Sfx first, and the volumes are applied either way.
        if (!Sfx.initialized){
            Sfx.load(soundPath);
        }
            Sfx.setSfxVolume(settings.getSfxVolume());
            Sfx.setAmbientVolume(settings.getAmbientVolume());


        loadDictionary();
    }


    /**
     * Reads the dictionary from an absolute path under external storage. A missing file or an
     * IOException is logged and leaves the previous dictionary in place. Other runtime exceptions
     * are not caught here and reach the caller, as reloadGroups expects.
     */
    public static void loadDictionary() {
        String packBase = Gdx.files.getExternalStoragePath() + "JTME/pack3/";
        FileHandle dicFile = Gdx.files.absolute(packBase + "dictionary040.cli");
        if (!dicFile.exists()) {
            Gdx.app.error("Assets",   "Dicion\u00e1rio n\u00e3o encontrado em " + dicFile.path());
            return;
        }
        try {
            byte[] fileBytes = dicFile.readBytes();
            dictionary = new Dictionary(fileBytes);
        } catch (IOException ex) {
            Gdx.app.error("Assets",   "Erro ao carregar dicion\u00e1rio de " + dicFile.path(), ex);
        }
    }

    /**
     * Returns early only when the default, Thai and Lao fonts all exist; the Polish font is not
     * checked. Otherwise all four generators and fonts are created at getFontSize(), and the
     * uiFont and uiFontAlt aliases are pointed at the default font on both paths.
     */
    public static void loadFonts() {
        if (uiFontDefault != null && thaiFont != null && laoFont != null) {
            uiFont = uiFontDefault;
            uiFontAlt = uiFontDefault;
            return;
        }

        fontGeneratorDefault = new FreeTypeFontGenerator(Gdx.files.internal("fonts/ui_default.ttf"));
        uiFontDefault = createFont(fontGeneratorDefault, getFontSize());
        // The filter is set on the font's first page texture after it is generated.
        uiFontDefault.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);

        fontGeneratorThai = new FreeTypeFontGenerator(Gdx.files.internal("fonts/ui_thai.ttf"));
        thaiFont = createFont(fontGeneratorThai, getFontSize());
        thaiFont.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);


        fontGeneratorPl = new FreeTypeFontGenerator(Gdx.files.internal("fonts/ui_pl.ttf"));
        plFont = createFont(fontGeneratorPl, getFontSize());
        plFont.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);



        fontGeneratorLao = new FreeTypeFontGenerator(Gdx.files.internal("fonts/ui_lao.ttf"));
        laoFont = createFont(fontGeneratorLao, getFontSize());
        laoFont.getRegion().getTexture().setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);


        uiFont = uiFontDefault;
        uiFontAlt = uiFontDefault;
    }

    public static TextureRegion region(Texture texture, int x, int y, int width, int height) {
        return new TextureRegion(texture, x, y, width, height);
    }

    /**
     * Converts a padding given in texels into UV units per axis and trims the region on all four
     * sides by that much. For example, 0.05 on a 345-pixel-wide texture is about 0.000145 in U, so
     * the region loses 0.1 texel in width in total.
     */
    public static void padRegion(TextureRegion region, float uvPadding) {
        Texture tex = region.getTexture();
        float uu = uvPadding / tex.getWidth();
        float vv = uvPadding / tex.getHeight();
        region.setU(region.getU() + uu);
        region.setV(region.getV() + vv);
        region.setU2(region.getU2() - uu);
        region.setV2(region.getV2() - vv);
    }

    /**
     * The path must already be loaded into the manager. The border sizes are left, right, top and
     * bottom, in pixels.
     */
    public static NinePatch loadPatch(String path, int left, int right, int top, int bottom) {
        Texture texture = loadTexture(path);
        return new NinePatch(texture, left, right, top, bottom);
    }
    /**
     * Parses the internal language XML. For each text element with an id, it takes the child named
     * after the language, or the "en" child if that is missing. A text with neither child is left
     * out, so getText returns its key. A missing file or a parse error is logged and leaves texts
     * empty.
     */
    public static void loadLanguages(String lang) {
        if (currentLanguage.equals(lang) && !texts.isEmpty()) {
            return;
        }

        texts.clear();
        // currentLanguage is set before parsing. Since the early return also needs a non-empty
        // table, a failed or empty load is retried on the next call.
        currentLanguage = lang;

        try {
            XmlReader parser = new XmlReader();
            FileHandle xmlFile = Gdx.files.internal("lang/jtme_languages.xml");

            if (xmlFile.exists()) {
                XmlReader.Element root = parser.parse(xmlFile);
                for (XmlReader.Element text : root.getChildrenByName("text")) {
                    String textId = text.getAttribute("id");
                    XmlReader.Element langNode = text.getChildByName(lang);
                    if (langNode == null) {
                        langNode = text.getChildByName("en"); // Fallback
                    }
                    if (langNode != null) {
                        // Turns a literal backslash followed by n in the XML text into a real line
                        // break.
                        String val = langNode.getText().replace("\\n", "\n");
                        texts.put(textId, val);
                    }
                }
                Gdx.app.log("Assets",  "Idiomas carregados com sucesso: " + lang + " (" + texts.size() + " textos)");
            } else {
                Gdx.app.error("Assets",  "Arquivo de idiomas nao encontrado: " + xmlFile.path());
            }
        } catch (Exception e) {
            Gdx.app.error("Assets",  "Erro ao fazer parser do XML de idiomas: ", e);
        }
    }
    /**
     * With the minimap off, any loaded map is disposed and cleared. With it on, game_data.dat
     * under external JTME/pack6 is parsed into a new NativeMap. A missing file only logs and
     * returns, keeping any map already loaded, and a read failure is logged. reloadMapData
     * disposes the old map before calling this.
     */
    public static void loadMap(GameSettings settings) {
        if (!settings.getShowMinimap()) {
            if (Assets.nativeMap != null) {
                Assets.nativeMap.dispose();
                Assets.nativeMap = null;
            }
            return;
        }

        String base = Gdx.files.getExternalStoragePath();
        String nativePath = base + "JTME/pack6/";

        FileHandle mapFile = Gdx.files.absolute(nativePath + "game_data.dat");
        if (!mapFile.exists()) {
            Gdx.app.log("Assets",  "Mapa nativo n\u00e3o encontrado (ser\u00e1 baixado): " + mapFile.path());
            return;
        }

        try {
            byte[] data = mapFile.readBytes();
            Assets.nativeMap = new NativeMap(data);
        } catch (Exception ex) {
            Gdx.app.error("Assets",  "Falha ao ler arquivo do mapa.", ex);
        }
    }
}
