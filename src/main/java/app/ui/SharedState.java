/*
 * Holds static references to application services so other code can reach them through one class;
 * nothing here assigns them, so they stay null until code sets them.
 */
package app.ui;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Audio;
import com.badlogic.gdx.Files;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.GL30;

/**
 * Static references to shared service instances.
 */
public class SharedState {
    /**
     * Every field starts null.
     */
    public static Application app;
    public static Graphics graphics;
    public static Audio audio;
    public static Input input;
    public static Files files;
    public static Net net;
    /**
     * gl and gl20 share the GL20 type.
     */
    public static GL20 gl;
    public static GL20 gl20;
    public static GL30 gl30;
}
