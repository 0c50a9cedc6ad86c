/*
 * Sets the game up when LibGDX calls create. The saved settings load first so that HuntOverlay
 * gets their language, then the stored characters load, then the splash screen is shown. Each
 * frame renders the current screen and then advances Sfx. An exception or error thrown by either
 * replaces the screen with a crash screen that holds the stack trace. dispose resets the sounds
 * and the loaded asset groups after the library's own teardown.
 */
package app;

import app.ui.Assets;
import app.ui.CharacterStore;
import app.ui.CrashScreen;
import app.ui.GameScreen;
import app.ui.GameSettings;
import app.ui.SettingsStore;
import app.ui.Sfx;
import app.ui.SplashScreen;
import app.ui.TextInputHost;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;

import java.io.PrintWriter;
import java.io.StringWriter;

import jtme.local.HuntOverlay;

/**
 * The game: the platform launcher creates it and hands it to LibGDX. It owns the settings and the
 * character store that the screens read, starts on the splash, and shows the crash screen when an
 * error escapes a screen.
 */
public class Game extends com.badlogic.gdx.Game {

    public TextInputHost textInputHost;

    public GameSettings settings;

    public CharacterStore characterStore;

    @Override
    public void create() {
        settings = SettingsStore.load();
        HuntOverlay.language(settings.getLanguage());
        characterStore = CharacterStore.load();
        setScreen(new SplashScreen(this));
    }

    @Override
    public void render() {
        try {
            super.render();
            // Sfx.update runs only when the screen rendered without throwing.
            Sfx.update(Gdx.graphics.getDeltaTime());
        } catch (RuntimeException | Error e) {
            // A failure while the crash screen itself renders is rethrown, so a broken crash
            // screen cannot replace itself every frame.
            if (getScreen() instanceof CrashScreen) {
                throw e;
            }
            StringWriter details = new StringWriter();
            e.printStackTrace(new PrintWriter(details));
            Gdx.app.error("Game", "Erro em " + getScreen(), e);
            // setScreen hides the failing screen and shows the crash screen; the failing screen is
            // not disposed here.
            setScreen(new CrashScreen(this, details.toString()));
        }
    }

    /** The activity ends: the sounds and the loaded asset groups go, so the next start loads them again. */
    @Override
    public void dispose() {
        super.dispose();
        Sfx.reset();
        Assets.clearLoadedGroups();
    }

    /** The world screen while it is shown, else null. */
    public GameScreen getGameScreen() {
        return getScreen() instanceof GameScreen ? (GameScreen) getScreen() : null;
    }

    public GameSettings getSettings() {
        return settings;
    }

    /** The display's size as the screens lay out on it. */
    public Graphics getDisplayConfig() {
        return Gdx.graphics;
    }
}
