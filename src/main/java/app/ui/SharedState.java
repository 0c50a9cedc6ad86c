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
     * Every field starts null; KeyBindings reads platform and input, so both must be set before it
     * is used.
     */
    public static Application platform;
    public static Graphics assets;
    public static Audio audio;
    public static Input input;
    public static Files network;
    public static Net saves;
    public static GL20 fonts;
    public static GL20 textures;
    public static GL30 sounds;
}
