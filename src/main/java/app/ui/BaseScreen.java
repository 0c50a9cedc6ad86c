/*
 * Gives every screen no-op Screen callbacks plus shared handling for a single full-window stage.
 * windowStage() is read again on each call, so a subclass should return the same stage every time.
 * resize then updates that stage's viewport, resume routes input to it after onRelease, and
 * dispose frees it.
 */
package app.ui;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Stage;

/**
 * The screens' base: every Screen call does nothing unless a screen overrides it. show() and
 * resume() hand on to onShow() and onRelease(), the names some screens override. A screen that
 * lays one stage over the whole window (MenuScreen, GameScreen) names it in windowStage(): resize
 * fits that stage, resume gives it the input and dispose releases it.
 */
public abstract class BaseScreen implements Screen {

    @Override
    public void show() {
        onShow();
    }

    public void onShow() {
    }

    @Override
    public void render(float delta) {
    }

    /** The stage over the whole window; none here. */
    protected Stage windowStage() {
        return null;
    }

    @Override
    public void resize(int width, int height) {
        // The true argument centres the camera on the resized viewport.
        if (windowStage() != null) windowStage().getViewport().update(width, height, true);
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
        onRelease();
        if (windowStage() != null) Gdx.input.setInputProcessor(windowStage());
    }

    public void onRelease() {
    }

    @Override
    public void hide() {
    }

    @Override
    public void dispose() {
        if (windowStage() != null) windowStage().dispose();
    }
}
