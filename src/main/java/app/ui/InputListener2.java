package app.ui;

/**
 * Declares touch, mouse, scroll and key input callbacks, each returning a boolean; positions are
 * int coordinates, while scroll amounts are floats.
 */
public interface InputListener2 {
    boolean touchDown(int x, int y, int pointer, int button);
    boolean touchUp(int x, int y, int pointer, int button);
    boolean touchDragged(int x, int y, int pointer);
    boolean touchCancelled(int x, int y, int pointer, int button);
    boolean mouseMoved(int x, int y);
    boolean scrolled(float amountX, float amountY);
    boolean keyDown(int keycode);
    boolean keyUp(int keycode);
    boolean keyTyped(char character);
}
