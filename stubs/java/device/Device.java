/*
 * Stand-in for the Android device: it builds and resumes the launcher under Robolectric, plays the
 * GL thread (frames through LibGDX's AndroidGraphics with a GL10 that draws nothing), turns device
 * commands into touches, keys and editor input, and prints what the screen shows.
 */
package device;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.InputMultiplexer;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.LifecycleListener;
import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.graphics.TextureData;
import com.badlogic.gdx.graphics.glutils.FileTextureData;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.ui.TextField;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import app.ui.GameScreen;
import app.ui.PlayerSprite;
import app.ui.WorldEntity;

import jtme.game.android.AndroidLauncher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

public class Device {

    public ActivityController<AndroidLauncher> controller;
    public AndroidLauncher activity;
    private final GL10 gl10;
    private final PrintStream out;

    public Device(PrintStream out) {
        this.out = out;
        // Nothing here may reach the servers' addresses that the code names: settings not yet
        // pointed at a stand-in point at this machine.
        android.content.SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences("jtme_settings", android.content.Context.MODE_PRIVATE);
        if (!prefs.contains("settings")) {
            prefs.edit().putString("settings", "{\"serverHost\":\"127.0.0.1\",\"serverHostAlt\":\"127.0.0.1\"}").commit();
        }
        // The device plays any sound file as two seconds of audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Every GL call is answered with fixed values: any String result is the version text,
        // every boolean is true, every int is 0 and anything else is null. For example, glGetError
        // always gives 0, which is GL_NO_ERROR, and glGetString gives the same text whatever it is
        // asked. A real GL driver answers from its actual state.
        gl10 = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
                (proxy, method, args) -> {
                    Class<?> type = method.getReturnType();
                    if (type == String.class) {
                        return "OpenGL ES 2.0";
                    }
                    if (type == boolean.class) {
                        return true;
                    }
                    if (type == int.class) {
                        return 0;
                    }
                    return null;
                });
        start();
    }

    /** Builds and resumes the launcher, then plays the GL thread's setup. */
    private void start() {
        controller = Robolectric.buildActivity(AndroidLauncher.class).setup();
        activity = controller.get();
        idle();
        try {
            Method setup = AndroidGraphics.class.getDeclaredMethod("setupGL", GL10.class);
            setup.setAccessible(true);
            setup.invoke(graphics(), gl10);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        surfaceChanged();
    }

    /** Ends the activity as a user closing the app does, then starts the launcher again on the same storage. */
    public void restart() {
        controller.pause();
        activity.finish();
        // The GL thread, which the device plays, ends a finishing activity's lifecycle listeners
        // (the audio), then its game.
        for (LifecycleListener listener : activity.getLifecycleListeners()) {
            listener.dispose();
        }
        game().dispose();
        controller.stop().destroy();
        start();
    }

    public AndroidGraphics graphics() {
        return (AndroidGraphics) ((AndroidApplication) activity).getGraphics();
    }

    public Game game() {
        return (Game) activity.getApplicationListener();
    }

    private void surfaceChanged() {
        graphics().onSurfaceChanged(gl10, activity.gameView.getWidth(), activity.gameView.getHeight());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One frame on the GL thread, then the UI thread's queue. */
    public void frame() {
        // On a real device the GL thread draws frames continuously on its own. Here a frame runs
        // only when frame, frames, waitMillis or one of the input commands calls it, so the game
        // stands still between those calls.
        graphics().onDrawFrame(gl10);
        idle();
    }

    public void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    /** Frames keep running while time passes, about 60 a second. */
    public void waitMillis(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // The main looper's clock moves 16 ms per loop while the thread also sleeps 16 ms. A
            // slow frame therefore gives fewer than about 60 frames in the waited time, rather
            // than dropping frames as a real device would.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(16));
            frame();
            try {
                Thread.sleep(16);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void touch(int action, float x, float y) {
        touch(activity.gameView, action, x, y);
    }

    /** The game view takes the touch as its own; the window hands it, as a finger's, to the topmost view under it. */
    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    public void tap(float x, float y) {
        tap(activity.gameView, x, y);
    }

    private void tap(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        frame();
        touch(view, MotionEvent.ACTION_UP, x, y);
        frames(2);
    }

    /** Drags as a finger: an Android view on top of the game (the hunt analyzer) takes it where it lies. */
    public void drag(float x1, float y1, float x2, float y2) {
        View window = activity.getWindow().getDecorView();
        touch(window, MotionEvent.ACTION_DOWN, x1, y1);
        frame();
        for (int i = 1; i <= 10; i++) {
            touch(window, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
            frame();
        }
        touch(window, MotionEvent.ACTION_UP, x2, y2);
        frames(2);
    }

    public void hold(float x, float y, long millis) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        waitMillis(millis);
        touch(MotionEvent.ACTION_UP, x, y);
        frames(2);
    }

    /**
     * Taps the centre of the first visible actor that shows the text (an image shows its file name),
     * else, as a finger, the centre of the first visible Android view that shows it (its text or
     * description).
     */
    public boolean tap(String text) {
        // A frame first, so a screen set a moment ago is laid out where it shows.
        frame();
        for (Stage stage : stages()) {
            for (Actor actor : visibleActors(stage.getRoot(), new ArrayList<>())) {
                if (text.equals(textOf(actor))) {
                    Vector2 point = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
                    stage.stageToScreenCoordinates(point);
                    tap(point.x, point.y);
                    return true;
                }
            }
        }
        View view = viewShowing(activity.getWindow().getDecorView(), text);
        if (view != null) {
            int[] at = new int[2];
            view.getLocationInWindow(at);
            tap(activity.getWindow().getDecorView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
        }
        return view != null;
    }

    private static View viewShowing(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (text.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = viewShowing(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Types into the native editor as a keyboard does: each key replaces the selection. */
    public void type(String text) {
        EditText editor = activity.editText;
        for (char ch : text.toCharArray()) {
            int start = Math.max(0, Math.min(editor.getSelectionStart(), editor.getSelectionEnd()));
            int end = Math.max(0, Math.max(editor.getSelectionStart(), editor.getSelectionEnd()));
            // The text is changed directly in the editor's content, not through an input method or
            // key events. Listeners that only watch keys see none of this typing, unlike on a real
            // keyboard.
            editor.getText().replace(start, end, String.valueOf(ch));
        }
        frame();
    }

    public void enter() {
        activity.editText.onEditorAction(EditorInfo.IME_ACTION_SEND);
        frame();
    }

    public void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        frames(2);
    }

    /** Presses a key by its LibGDX name ("Escape" or ESCAPE); LibGDX key codes are Android's. */
    public void key(String name) {
        int code = Input.Keys.valueOf(name);
        if (code < 0) {
            try {
                code = Input.Keys.class.getField(name).getInt(null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("no key " + name);
            }
        }
        activity.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        frame();
        activity.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        frames(2);
    }

    /** Turns the device between portrait and landscape. */
    public void rotate() {
        boolean land = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        RuntimeEnvironment.setQualifiers(land ? "+port" : "+land");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        activity.getWindow().getDecorView().requestLayout();
        idle();
        surfaceChanged();
        frames(2);
    }

    public List<Stage> stages() {
        List<Stage> stages = new ArrayList<>();
        collect(Gdx.input.getInputProcessor(), stages);
        return stages;
    }

    private static void collect(InputProcessor processor, List<Stage> stages) {
        if (processor instanceof Stage) {
            stages.add((Stage) processor);
        } else if (processor instanceof InputMultiplexer) {
            for (InputProcessor inner : ((InputMultiplexer) processor).getProcessors()) {
                collect(inner, stages);
            }
        }
    }

    private static List<Actor> visibleActors(Group group, List<Actor> into) {
        if (!group.isVisible()) {
            return into;
        }
        for (int i = group.getChildren().size - 1; i >= 0; i--) {
            Actor child = group.getChildren().get(i);
            if (!child.isVisible()) {
                continue;
            }
            into.add(child);
            if (child instanceof Group) {
                visibleActors((Group) child, into);
            }
        }
        return into;
    }

    private static String textOf(Actor actor) {
        if (actor instanceof Label) {
            return ((Label) actor).getText().toString();
        }
        if (actor instanceof TextButton) {
            return ((TextButton) actor).getText().toString();
        }
        if (actor instanceof TextField) {
            TextField field = (TextField) actor;
            return field.getText().isEmpty() ? field.getMessageText() : field.getText();
        }
        if (actor instanceof Image && ((Image) actor).getDrawable() instanceof TextureRegionDrawable) {
            TextureData data = ((TextureRegionDrawable) ((Image) actor).getDrawable()).getRegion().getTexture().getTextureData();
            return data instanceof FileTextureData ? ((FileTextureData) data).getFileHandle().name() : null;
        }
        return null;
    }

    /** The current screen's class, the visible actors with text, then the visible views with text. */
    public String screen() {
        StringBuilder text = new StringBuilder();
        Object screen = game().getScreen();
        text.append("game ").append(game().getClass().getName()).append(" frame ").append(Gdx.graphics.getFrameId()).append('\n');
        text.append("screen ").append(screen == null ? "none" : screen.getClass().getSimpleName()).append('\n');
        for (Stage stage : stages()) {
            for (Actor actor : visibleActors(stage.getRoot(), new ArrayList<>())) {
                String shown = textOf(actor);
                if (shown != null && !shown.isEmpty()) {
                    Vector2 point = actor.localToStageCoordinates(new Vector2());
                    text.append(String.format("  %s \"%s\" %.0f %.0f%n", actor.getClass().getSimpleName(), shown, point.x, point.y));
                }
            }
        }
        if (screen instanceof GameScreen) {
            world((GameScreen) screen, text);
        }
        views(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    /**
     * The world's view range and the lights drawn, one line for the player and one per entity:
     * name, tile and floor, then what the game server set on them (the player's action, bubble
     * and icon; an entity's stance, bars, target marker, head icon, overlay text, and whether it
     * is hidden).
     */
    private static void world(GameScreen world, StringBuilder text) {
        PlayerSprite p = world.player;
        text.append(String.format("  world view range %d x %d, lights %d%n", world.viewRangeX, world.viewRangeY, world.lightsDrawn));
        text.append(String.format("  player \"%s\" %d %d %d action %d%s%s%n", world.characterName, world.playerPosition.x,
                world.playerPosition.y, world.playerPosition.z, p.transitioning ? p.currentState : 0,
                p.bubbleText == null ? "" : " bubble \"" + p.bubbleText + "\"", p.showIcon ? " icon" : ""));
        for (WorldEntity e : world.entities.values()) {
            text.append(String.format("  entity \"%s\" %d %d %d stance %d", e.getName(), e.getPosition().x, e.getPosition().y,
                    e.getPosition().z, e.frameA));
            if (e.barActive) {
                text.append(String.format(" bars %.0f%% %.0f%% level %d", e.healthRatio * 100, e.barRatioB * 100, e.barIcon));
            } else if (e.twoBars) {
                text.append(String.format(" bars %.0f%% %.0f%%", e.healthRatio * 100, e.healthRatioB * 100));
            } else if (e.singleBar) {
                text.append(String.format(" health %.0f%%", e.healthRatio * 100));
            }
            if (e.hitActive) text.append(" acting ").append(e.frameB);
            if (e.targetMarker != 0) text.append(" marker ").append(e.targetMarker);
            if (e.hasHeadIcon) text.append(" head-icon");
            if (e.overlayText != null) text.append(" overlay \"").append(e.overlayText).append('"');
            if (!e.isVisible()) text.append(" hidden");
            text.append('\n');
        }
    }

    private static void views(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (view instanceof TextView) {
            TextView shown = (TextView) view;
            text.append(String.format("  view %s \"%s\" %dx%d at %d %d%n", view instanceof EditText ? "editor" : "text",
                    shown.getText(), view.getWidth(), view.getHeight(), at[0], at[1]));
        } else if (view.getContentDescription() != null) {
            text.append(String.format("  view icon \"%s\" %dx%d at %d %d%n", view.getContentDescription(),
                    view.getWidth(), view.getHeight(), at[0], at[1]));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                views(group.getChildAt(i), text);
            }
        }
    }

    /** Runs device commands, one a line, until the reader ends. */
    public void run(BufferedReader commands) throws IOException {
        String line;
        while ((line = commands.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            out.println("> " + line);
            String[] words = line.split("\\s+");
            String rest = line.substring(words[0].length()).trim();
            switch (words[0]) {
                case "frames":
                    frames(Integer.parseInt(words[1]));
                    break;
                case "wait":
                    waitMillis(Long.parseLong(words[1]));
                    break;
                case "tap":
                    if (words.length == 3 && words[1].matches("-?[0-9.]+") && words[2].matches("-?[0-9.]+")) {
                        tap(Float.parseFloat(words[1]), Float.parseFloat(words[2]));
                    } else if (!tap(rest)) {
                        out.println("nothing shows \"" + rest + "\"");
                    }
                    break;
                case "drag":
                    drag(Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3]), Float.parseFloat(words[4]));
                    break;
                case "hold":
                    hold(Float.parseFloat(words[1]), Float.parseFloat(words[2]), Long.parseLong(words[3]));
                    break;
                case "type":
                    type(rest);
                    break;
                case "enter":
                    enter();
                    break;
                case "back":
                    back();
                    break;
                case "key":
                    key(words[1]);
                    break;
                case "rotate":
                    rotate();
                    break;
                case "restart":
                    restart();
                    break;
                case "screen":
                    out.print(screen());
                    break;
                default:
                    out.println("unknown command " + words[0]);
            }
        }
    }
}
