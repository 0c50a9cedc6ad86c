package app.ui;

import com.badlogic.gdx.Screen;

/**
 * The screens' base: every Screen call does nothing unless a screen overrides it. show() and
 * resume() hand on to onShow() and onRelease(), the names some screens override.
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

    @Override
    public void resize(int width, int height) {
    }

    @Override
    public void pause() {
    }

    @Override
    public void resume() {
        onRelease();
    }

    public void onRelease() {
    }

    @Override
    public void hide() {
    }

    @Override
    public void dispose() {
    }
}
