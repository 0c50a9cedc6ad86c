/*
 * Brings a test device into the world: copies the pack2 and pack6 folders into the external JTME
 * folder, reloads every loader step and the map, then connects to the given server. It waits until
 * the game screen is a GameScreen whose hunt has started. until polls a condition on the device's
 * clock, and step sends one move and waits for it to finish.
 */
package app.ui;

import app.Game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;

import device.Device;

import java.io.File;
import java.util.function.BooleanSupplier;

import server.GameServer;

/**
 * Enters the world for a test as a login leaves it: the login server stand-in's graphics and map
 * packs in the game folder, the assets reloaded, then the game connection to the game server.
 */
final class WorldEntry {

    private WorldEntry() {
    }

    static GameScreen enter(Device device, GameServer server) {
        device.waitMillis(3800);
        GameSettings settings = loadPacks(device);
        settings.setPlayerName("Hero");
        // Connects over loopback to the port the given GameServer listens on; the settings' player
        // name is set first.
        new GameConnection().connect("127.0.0.1", server.port);
        // until returns silently after its limit, so a failed entry shows up as a
        // ClassCastException on the return below.
        until(device, () -> device.game().getScreen() instanceof GameScreen
                && ((GameScreen) device.game().getScreen()).huntStarted);
        return (GameScreen) device.game().getScreen();
    }

    /** The graphics and map packs in the game folder, and the assets reloaded from them. */
    static GameSettings loadPacks(Device device) {
        FileHandle base = Gdx.files.external("JTME");
        new FileHandle(new File("stubs/data/login/pack2")).copyTo(base);
        new FileHandle(new File("stubs/data/login/pack6")).copyTo(base);
        GameSettings settings = ((Game) device.game()).getSettings();
        // Every loader step is reloaded before the map, from the folders just copied.
        for (Assets.LoaderStep step : Assets.LoaderStep.all()) Assets.reloadStep(step, settings);
        Assets.loadMap(settings);
        return settings;
    }

    static void until(Device device, BooleanSupplier condition) {
        // At most 100 waits of 50 ms, about 5 s of device time; it never fails by itself, so
        // callers assert afterwards.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) device.waitMillis(50);
    }

    /** Asks for a move (the stick's codes 101-104) and waits until it is answered and walked. */
    static void step(Device device, GameScreen screen, int code) {
        screen.requestMove((byte) code);
        // Done once the request has been answered (moveRequested false) and walkDirection has gone
        // back below zero.
        until(device, () -> !screen.moveRequested && screen.walkDirection < 0);
    }
}
