/*
 * Runs the world view for one character on one world. The constructor makes a stage over a
 * ScreenViewport and makes it the input processor. createWorld then builds the camera, batch,
 * player sprite, movement checker and touch HUD, and links the connection back to this screen. The
 * connection's callbacks feed state in: placePlayer, walkPlayer, experience and gold. Each render
 * advances the current step, polls the held direction for the next one, and draws the map,
 * entities, player, bars, labels and lights in one batch, with the stage on top. The first gold
 * after login starts HuntOverlay through enterWorld, and hide ends it through leaveWorld.
 */
package app.ui;

import app.Game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.IntArray;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jtme.local.HuntOverlay;

/**
 * The world screen for one character on one world: the map around the player, the entities, the
 * player and the touch HUD, fed by the game connection.
 */
public class GameScreen extends BaseScreen implements StageOwner {

    /** The anchor X the toasts centre on; 0 or less means the viewport's centre. */
    public static float toastAnchorX;

    /** The play area's right edge, which the toasts keep inside on mobile. */
    public static float playAreaRight = Gdx.graphics.getWidth();

    /** The play area's left edge, which the toasts keep inside on mobile. */
    public static float playAreaLeft;

    public final Game game;
    public final String characterName;
    public final int world;
    /**
     * May be null; createWorld and show skip their connection work when it is.
     */
    public final GameConnection connection;
    public final LoginClient loginClient;
    /**
     * It is built before createWorld because the HUD and the key listener are added to it there,
     * and it is made the input processor so key presses reach keyAction.
     */
    public final Stage stage;

    public GameScreen(Game game, String characterName, int world, GameConnection connection, LoginClient loginClient) {
        this.game = game;
        this.characterName = characterName;
        this.world = world;
        this.connection = connection;
        this.loginClient = loginClient;
        this.stage = new Stage(new ScreenViewport());
        Gdx.input.setInputProcessor(stage);
        createWorld(connection);
    }

    @Override
    public Stage getStage() {
        return stage;
    }

    /** The touch HUD: chat, slots, stick, buttons and status. */
    public ChatOverlay chatPanel;

    public ChatPanel getChatPanel() {
        return chatPanel;
    }

    /** The HUD: the touch HUD's actors on the stage, hidden together. */
    public Hud getHud() {
        // The returned hide makes the stage's whole root invisible, so every actor on the stage
        // disappears, not only the HUD's.
        return chatPanel == null ? null : () -> stage.getRoot().setVisible(false);
    }

    @Override
    public void render(float delta) {
        // The screen is cleared to black and the world is drawn with its own camera and batch
        // first, so the stage's HUD lands on top of it.
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        renderWorld(delta);
        stage.act(delta);
        stage.draw();
    }

    @Override
    protected Stage windowStage() {
        return stage;
    }

    @Override
    public void resize(int width, int height) {
        // The view range follows the grid for the zoom mode and the new size.
        game.getSettings().recalculateGridSize();
        super.resize(width, height);
        // The HUD lays itself out again for the new size before the overlays are raised above it.
        if (chatPanel != null) chatPanel.onResize(width, height);
        // The HUD brings its parts to the front as it lays out; the shop, the dialog and the cancel
        // overlay stay above them.
        OutfitShop.bringToFront();
        DialogPanel.bringCurrentToFront();
        if (CancelOverlay.overlay != null) CancelOverlay.overlay.toFront();
    }

    @Override
    public void dispose() {
        super.dispose();
        // The batch made in createWorld belongs to this screen and is released here.
        batch.dispose();
    }

    // The world view: the map around the player, the entities and the player.

    /** Tiles drawn on each side of the player: half the grid for the zoom mode (View Distance). */
    public int viewRangeX, viewRangeY;
    /** Lights drawn in the last frame (Enable Lights). */
    public int lightsDrawn;

    /**
     * The map is keyed by id; ChatOverlay receives this same instance, so both see the same
     * entities.
     */
    public final Map<Integer, WorldEntity> entities = new HashMap<>();
    public PlayerSprite player;
    public OrthographicCamera camera;
    public SpriteBatch batch;
    public MovementChecker movementChecker;
    /**
     * The tile the player stands on, or, during a step, the tile being walked to: walkPlayer moves
     * it at the step's start.
     */
    public final TilePos playerPosition = new TilePos(0, 0, 0);
    /**
     * playerX/playerY are the drawn pixel position; walkFrom is the step's starting pixel
     * position; walkElapsed and walkDuration are in seconds.
     */
    public float playerX, playerY, walkFromX, walkFromY, walkElapsed, walkDuration;
    /** Direction of the step being walked, -1 when standing. */
    public int walkDirection = -1;
    /**
     * True from a sent move until the server answers with walkPlayer or placePlayer; while it is
     * set, requestMove sends nothing.
     */
    public boolean moveRequested;
    /**
     * Set by enterWorld and cleared by leaveWorld. It gates every HuntOverlay call and makes gold
     * enter the world only once.
     */
    public boolean huntStarted;
    public long xp, nextXp, gold, seconds;
    /**
     * Seconds of rendering so far; they pick the tile animation frames and the light frames.
     */
    public float stateTime;

    /** Sets up the world's camera, batch and player; the constructor calls it. */
    public void createWorld(GameConnection connection) {
        // A zero width keeps the previous edge.
        if (Gdx.graphics.getWidth() > 0) playAreaRight = Gdx.graphics.getWidth();
        camera = new OrthographicCamera();
        // A y-down projection so rows grow downward like map rows; every region is therefore drawn
        // with a negative height to stay upright.
        camera.setToOrtho(true, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        batch = new SpriteBatch();
        player = new PlayerSprite(game.getSettings());
        // The sprite draws from the camera position less these cells: the camera centres the
        // player's tile.
        player.setCellOffsetX(0.5f);
        player.setCellOffsetY(0.5f);
        movementChecker = new MovementChecker(this);
        chatPanel = new ChatOverlay(this, stage, game, connection, game.getSettings(), entities, player);
        chatPanel.onStageResized();
        // Every key press on the stage goes to keyAction, whose result tells the stage whether the
        // press was handled.
        stage.addListener(new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                return keyAction(keycode);
            }
        });
        if (connection != null) {
            // This link lets the connection's packet handlers call back into this screen.
            connection.screen = this;
            connection.playerName = characterName;
            connection.playerWorld = world;
        }
    }

    /** The tiles at a map position and floor, or null off the map. */
    public MapTile getTileAt(int x, int y, int z) {
        IntArray ids = Assets.nativeMap == null ? null : Assets.nativeMap.getTileIds(x, y, z);
        // A new MapTile wraps the ids on each call.
        return ids == null ? null : new MapTile(ids);
    }

    /**
     * Places the player on a tile with no animation: it sets the tile and pixel position at once,
     * cancels any step or pending request, faces the direction and hides the cancel overlay. For
     * example, with a 32 px cell, x 10 gives playerX 320.
     */
    public void placePlayer(int x, int y, int z, int direction) {
        int cell = game.getSettings().getCellSize();
        playerPosition.set(x, y, z);
        playerX = x * cell;
        playerY = y * cell;
        walkDirection = -1;
        moveRequested = false;
        player.stopLoop();
        player.setBaseState(direction);
        CancelOverlay.hide();
    }

    /** The server's answer to a move: one step from the player's tile, taking ms. */
    public void walkPlayer(int direction, int ms) {
        int cell = game.getSettings().getCellSize();
        // The step starts from the tile's pixel position, not from playerX. Example: from (10,5),
        // direction 1, cell 32, walkFrom is (320,160), the tile becomes (11,5), and ms 250 gives
        // walkDuration 0.25.
        walkFromX = playerPosition.x * cell;
        walkFromY = playerPosition.y * cell;
        // Directions 0-3 are north, east, south and west: east adds 1 to x, west subtracts 1,
        // south adds 1 to y (downward on this camera), and north subtracts 1.
        playerPosition.set(playerPosition.x + (direction == 1 ? 1 : direction == 3 ? -1 : 0),
                playerPosition.y + (direction == 2 ? 1 : direction == 0 ? -1 : 0), playerPosition.z);
        walkDirection = direction;
        walkElapsed = 0f;
        walkDuration = ms / 1000f;
        // Clearing the request here still leaves walkDirection blocking new moves until the step
        // finishes in renderWorld.
        moveRequested = false;
        player.setDurationMs(ms);
        player.startLoop(direction);
    }

    public void experience(long xp, long next) {
        this.xp = xp;
        this.nextXp = next;
        if (huntStarted) HuntOverlay.experience(xp, next);
    }

    /** Balance and time; the first one after the login, which follows the experience, enters the world. */
    public void gold(long gold, long seconds) {
        this.gold = gold;
        this.seconds = seconds;
        chatPanel.setAmount(gold);
        chatPanel.setTime(seconds);
        // The cast passes the balance to HuntOverlay as an int. Any gold before the hunt starts
        // enters the world; after that, only the values update.
        if (huntStarted) HuntOverlay.gold((int) gold);
        else enterWorld();
    }

    /** The held direction code (100-103 north, east, south, west) from the stick or the arrow keys, or null. */
    public Byte heldDirection() {
        // The stick wins over the keys, and among held keys the first match in the order up,
        // right, down, left wins.
        if (chatPanel != null && chatPanel.getStickDirection() != null) return chatPanel.getStickDirection();
        if (Gdx.input.isKeyPressed(Input.Keys.UP)) return 100;
        if (Gdx.input.isKeyPressed(Input.Keys.RIGHT)) return 101;
        if (Gdx.input.isKeyPressed(Input.Keys.DOWN)) return 102;
        if (Gdx.input.isKeyPressed(Input.Keys.LEFT)) return 103;
        return null;
    }

    /**
     * Asks the server for a step when MovementChecker allows it (a solid tile refuses it too);
     * otherwise the player only turns.
     */
    public void requestMove(byte code) {
        // Only one step is walked or awaited at a time.
        if (walkDirection >= 0 || moveRequested) return;
        // Both checks must pass to send; code - 100 turns the 100-103 code into the 0-3 direction
        // the server and sprite use.
        if (movementChecker.canMove(playerPosition, code) && !movementChecker.isSolid(playerPosition, code)) {
            try {
                connection.move(code - 100);
                // The flag is set only after the send succeeds, so a failed send is tried again on
                // a later frame while the direction is held.
                moveRequested = true;
            } catch (IOException e) {
                Gdx.app.error("GameScreen", "Falha ao enviar movimento", e);
            }
        } else {
            player.setBaseState(code - 100);
        }
    }

    /** Advances the player's step, then draws the map, the entities and the player. */
    public void renderWorld(float delta) {
        stateTime += delta;
        int cell = game.getSettings().getCellSize();
        if (walkDirection >= 0) {
            // The clamp makes t end at exactly 1 and the player land on the tile's pixel position.
            // Example: duration 0.25, elapsed 0.1, t 0.4, from 320 to 352 draws at 332.8.
            walkElapsed = Math.min(walkElapsed + delta, walkDuration);
            // A zero or negative duration finishes the step in its first frame.
            float t = walkDuration <= 0f ? 1f : walkElapsed / walkDuration;
            playerX = MathUtils.lerp(walkFromX, playerPosition.x * cell, t);
            playerY = MathUtils.lerp(walkFromY, playerPosition.y * cell, t);
            if (t >= 1f) {
                walkDirection = -1;
                // Requesting the next step at once keeps a held direction walking without a
                // standing frame; the walk loop stops only when no request went out.
                Byte held = heldDirection();
                if (held != null) requestMove(held);
                if (!moveRequested) player.stopLoop();
            }
        } else {
            Byte held = heldDirection();
            if (held != null) requestMove(held);
        }
        // The projection is set again each frame so it follows the window size; the camera then
        // centres on the middle of the player's cell.
        camera.setToOrtho(true, Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        camera.position.set(playerX + cell / 2f, playerY + cell / 2f, 0f);
        camera.update();
        batch.setProjectionMatrix(camera.combined);
        batch.begin();
        drawMap(cell);
        // Entities are drawn by ascending posY, so lower ones cover higher ones. Health bars,
        // labels and the bubble come in later passes so they stay above every sprite.
        List<WorldEntity> sorted = new ArrayList<>(entities.values());
        sorted.sort((a, b) -> Float.compare(a.posY, b.posY));
        for (WorldEntity entity : sorted) entity.draw(batch, camera, game.getSettings(), delta);
        player.draw(batch, camera, delta);
        for (WorldEntity entity : sorted) entity.drawHealth(batch, camera, game.getSettings());
        for (WorldEntity entity : sorted) entity.drawLabel(batch, game.getSettings(), 1f);
        player.drawBubble(batch, game.getSettings(), 1f);
        // Lights are drawn while the batch is still open, after everything else.
        drawLights();
        batch.end();
        if (huntStarted) HuntOverlay.frame();
    }

    public void drawMap(int cell) {
        if (Assets.nativeMap == null || Assets.tileLoader == null) return;
        // The range is half the grid and the loops are inclusive, so a grid width of 15 gives
        // viewRangeX 7 and 15 columns, from the player's x - 7 to x + 7. Only the player's floor
        // is drawn.
        viewRangeX = game.getSettings().getGridWidth() / 2;
        viewRangeY = game.getSettings().getGridHeight() / 2;
        for (int y = playerPosition.y - viewRangeY; y <= playerPosition.y + viewRangeY; y++) {
            for (int x = playerPosition.x - viewRangeX; x <= playerPosition.x + viewRangeX; x++) {
                IntArray ids = Assets.nativeMap.getTileIds(x, y, playerPosition.z);
                // The ids at one position are drawn in list order, each later one over the
                // earlier.
                for (int i = 0; ids != null && i < ids.size; i++) {
                    TileDefinition tile = Assets.tileLoader.getTile(ids.get(i));
                    if (tile == null || tile.regions.length == 0) continue;
                    // Performance Mode freezes the tiles' animations.
                    int frame = game.getSettings().isPerformanceMode() ? 0
                            : (int) (stateTime / Math.max(0.05f, tile.minDelays[0])) % tile.regions.length;
                    TextureRegion region = tile.regions[frame];
                    float px = x * cell + tile.offsetX[frame];
                    float py = y * cell + tile.offsetY[frame];
                    // Drawing from py + cell with a negative height keeps the region upright under
                    // the y-down camera.
                    batch.draw(region, px, py + cell, cell, -cell);
                }
            }
        }
    }

    /** Lights the entities and the player added this frame, drawn additively while Enable Lights is on, then recycled. */
    public void drawLights() {
        // GL_ONE as the destination factor adds the light's colour to what is already drawn.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
        lightsDrawn = 0;
        for (WorldEntity.Overlay light : WorldEntity.overlays) {
            TextureRegion region = light.icon.getRegion(stateTime);
            // With lights off, every light is skipped but still recycled below, so the list never
            // grows across frames.
            if (region == null || !game.getSettings().isLightsEnabled()) continue;
            lightsDrawn++;
            batch.setColor(light.tint == null ? Color.WHITE : light.tint);
            batch.draw(region, light.x, light.y + region.getRegionHeight(), region.getRegionWidth(), -region.getRegionHeight());
        }
        // Colour and blending go back to the normal alpha blend so the next frame's tiles are
        // neither tinted nor additive.
        batch.setColor(Color.WHITE);
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        // The lights are pooled and the list is emptied, so each frame draws only the lights added
        // since the last one.
        WorldEntity.overlayPool.addAll(WorldEntity.overlays);
        WorldEntity.overlays.clear();
    }

    /**
     * A press of an action's bound key (KeyBindings) does what the HUD does for that action, as a
     * tap does: chat, the two skills, buy potion, the quest, map and status modes, the inventory
     * slots. The extended inventory has nothing in the HUD and stays a binding only.
     */
    public boolean keyAction(int keycode) {
        // The first action bound to the key decides; a key bound to nothing returns false and is
        // not consumed.
        for (InputAction action : InputAction.all()) {
            if (KeyBindings.getKeyCode(action) != keycode) continue;
            switch (action) {
                case CHAT: return tap(chatPanel.chatButton);
                case USE_SKILL_1: return tap(chatPanel.skillButtons[0]);
                case USE_SKILL_2: return tap(chatPanel.skillButtons[1]);
                case OPEN_BUY_POTION: return tap(chatPanel.buyPotionButton);
                case OPEN_QUESTS: return showPanel(0);
                case OPEN_MINIMAP: return showPanel(1);
                case OPEN_CHARACTER_INFO: return showPanel(2);
                // Returning false leaves the press unconsumed.
                case SHOWEXTENDEDINVENTORY: return false;
                // The remaining actions index the inventory buttons by their ordinal distance from
                // USE_INV_1: USE_INV_1 taps button 0, and the action two places after it taps
                // button 2.
                default: return tap(chatPanel.inventoryButtons[action.ordinal() - InputAction.USE_INV_1.ordinal()]);
            }
        }
        return false;
    }

    /** The HUD button's tap listeners, as a tap on it runs them. */
    public static boolean tap(Actor button) {
        // A missing button reports the key as unhandled. Otherwise the result is true even when no
        // ClickListener runs; other listener types are not called.
        if (button == null) return false;
        for (EventListener listener : button.getListeners()) {
            if (listener instanceof ClickListener) ((ClickListener) listener).clicked(new InputEvent(), 0, 0);
        }
        return true;
    }

    /** The quest slot's mode (0 quest, 1 map, 2 status rows), as the mode button sets it. */
    public boolean showPanel(int panel) {
        ChatOverlay.setActivePanel(chatPanel, panel);
        // The relayout makes the slot show the newly chosen mode.
        chatPanel.relayout();
        return true;
    }

    /** Starts the hunt feed with this screen as its token. */
    public void enterWorld() {
        // The flag is set before begin so the experience and gold that follow go to HuntOverlay.
        huntStarted = true;
        HuntOverlay.begin(this, xp, nextXp, gold);
    }

    /**
     * Shown before any connection (an added character), it logs in at the game server address the
     * settings keep from the login server's last hand-off; before any packs are loaded, the login
     * runs first and the world opens from its hand-off.
     */
    @Override
    public void show() {
        super.show();
        // Three cases. With no socket and no mob packs yet, the full login runs through
        // MenuScreen. With no socket but packs loaded, the saved game server is connected
        // directly. An already connected screen does nothing.
        if (connection != null && connection.socket == null && Assets.mobLoader == null && loginClient != null) {
            MenuScreen.login(game, loginClient, characterName, world, 0);
        } else if (connection != null && connection.socket == null) {
            connection.connect(game.getSettings().getServerHostAlt(), game.getSettings().getServerPortAlt());
            // Until the world arrives the player may give up and go back to the menu.
            CancelOverlay.show(game, stage, true);
        }
    }

    @Override
    public void hide() {
        // Every hide, including a switch to another screen, ends the hunt and logs out.
        leaveWorld();
    }

    /** Ends the hunt and the game connection. */
    public void leaveWorld() {
        if (huntStarted) HuntOverlay.leave();
        huntStarted = false;
        // An unknown id fades the world's music out.
        Sfx.music.play(-1);
        // Logout is sent only over an open socket.
        if (connection != null && connection.socket != null) connection.logout();
    }

    /** What CancelOverlay hides of the HUD. */
    public interface Hud {
        /**
         * It has a single method, so getHud can return a lambda.
         */
        void hide();
    }
}
