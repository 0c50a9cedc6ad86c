package app;

import app.ui.TextInputHost;

/**
 * The game: the platform launcher creates it and hands it to LibGDX.
 */
public class Game extends com.badlogic.gdx.Game {

    public TextInputHost textInputHost;

    @Override
    public void create() {
    }
}
