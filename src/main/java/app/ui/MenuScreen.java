/*
 * Builds the main menu on its own Stage and routes every action through the Game. Entering a
 * stored character, New game and Add character each make a fresh GameConnection and a LoginClient
 * bound to it before switching screens. The constructor lays out the backdrop, list, buttons and
 * flag, then fills in the texts and the list and makes the stage the input processor.
 * showButtonTexts and listCharacters run again after a language change or a delete, because both
 * read the current settings and store.
 */
package app.ui;

import app.Game;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.viewport.ScreenViewport;

import java.io.IOException;

import jtme.local.HuntOverlay;

/**
 * The main menu: the stored characters over the menu backdrop (tap one to enter it, or delete it),
 * New game, Add character, Options, and the language flag that cycles the language.
 */
public class MenuScreen extends BaseScreen {

    public final Game game;
    public final Stage stage;
    public final Table characterList;
    public final Image flag;
    public final TextButton newGameButton;
    public final TextButton addCharacterButton;

    public MenuScreen(Game game) {
        this.game = game;
        this.stage = new Stage(new ScreenViewport());
        Image backdrop = new Image(Assets.menuScreenBackdrop);
        backdrop.setFillParent(true);
        stage.addActor(backdrop);

        Table root = new Table();
        root.setFillParent(true);
        characterList = new Table();
        characterList.setBackground(new NinePatchDrawable(Assets.mainMenuPatch));
        characterList.pad(16f);
        // The list keeps at least 240 by 120 units even with no characters, so the panel's
        // background still shows.
        root.add(characterList).minWidth(240f).minHeight(120f).row();
        newGameButton = menuButton(Assets.buttonGreenIdle, Assets.buttonGreenActive, this::newGame);
        addCharacterButton = menuButton(Assets.buttonDefaultIdle, Assets.buttonDefaultActive, this::addCharacter);
        Table buttons = new Table();
        buttons.add(newGameButton).minWidth(160f).pad(4f).row();
        buttons.add(addCharacterButton).minWidth(160f).pad(4f);
        root.add(buttons).padTop(8f).row();
        ImageButton options = imageButton(Assets.settingsIdle, Assets.settingsActive,
                () -> SettingsMenu.showOptionsMenu(game, stage));
        root.add(options).padTop(8f);
        stage.addActor(root);

        // The flag is added after the root table, so it draws on top in the bottom-left corner and
        // is hit first by taps there.
        flag = new Image(Assets.getFlagForLanguage(game.getSettings().getLanguage()));
        flag.setPosition(8f, 8f);
        flag.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                cycleLanguage();
            }
        });
        stage.addActor(flag);
        // menuButton creates buttons with empty text, so the texts must be filled in here before
        // the first frame.
        showButtonTexts();
        listCharacters();
        // Without this the stage receives no touches and none of the click listeners fire.
        Gdx.input.setInputProcessor(stage);
    }

    /** A menu button on the patches given; showButtonTexts sets its text. */
    public final TextButton menuButton(NinePatch idle, NinePatch active, Runnable action) {
        TextButton.TextButtonStyle style = new TextButton.TextButtonStyle();
        style.up = new NinePatchDrawable(idle);
        style.down = new NinePatchDrawable(active);
        style.font = Assets.uiFont;
        TextButton button = new TextButton("", style);
        button.pad(6f, 16f, 6f, 16f);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                action.run();
            }
        });
        return button;
    }

    /** An image button on the textures given. */
    public static ImageButton imageButton(Texture idle, Texture active, Runnable action) {
        ImageButton button = new ImageButton(new TextureRegionDrawable(new TextureRegion(idle)),
                new TextureRegionDrawable(new TextureRegion(active)));
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                action.run();
            }
        });
        return button;
    }

    /**
     * A login client for the flows that log in, joined to the game connection it hands the game
     * server's address to (reply 100).
     */
    public final LoginClient newLoginClient(GameConnection connection) {
        LoginClient client = new LoginClient(game.getSettings(), game);
        client.setGameConnection(connection);
        return client;
    }

    /** New game: the vocation picker, which logs in and opens the registration. */
    public final void newGame() {
        GameConnection connection = new GameConnection();
        game.setScreen(new VocationScreen(game, connection, newLoginClient(connection)));
    }

    /** Add character: the form that stores a character and enters the game. */
    public final void addCharacter() {
        GameConnection connection = new GameConnection();
        game.setScreen(new AddCharacterScreen(game, connection, newLoginClient(connection)));
    }

    /**
     * Enters a stored character: the login that LoginScreen shows (packs, then the game server's
     * address), after which the game connection logs the character in and the world opens.
     */
    public final void enterCharacter(CharacterStore.CharacterRecord character, int slot) {
        GameConnection connection = new GameConnection();
        // Set before the login starts, so the connection already holds the character when the game
        // server's address arrives.
        connection.playerName = character.name;
        connection.playerWorld = character.world;
        login(game, newLoginClient(connection), character.name, character.world, slot);
    }

    /** Runs the login for a character on LoginScreen, as VocationScreen.startGame does. */
    public static void login(Game game, LoginClient client, String name, int world, int slot) {
        GameSettings settings = game.getSettings();
        // The screen is made the client's status view and shown before connecting, so any status
        // the client reports during connect reaches a visible screen.
        LoginScreen screen = new LoginScreen(game, client, name, slot);
        client.setStatusView(screen);
        game.setScreen(screen);
        settings.setDebugMode(false);
        try {
            // The three calls run in order on one client: connect, then the login with the
            // version, language, theme and platform from the settings, then the request for the
            // given world's game server.
            client.connect(settings.getServerHost(), settings.getServerPort(), 5000);
            client.sendLogin(settings.getVersionCode(), settings.getLanguage(), settings.getThemeName(), settings.getPlatformId());
            client.sendConnectGameServer(world);
        } catch (IOException e) {
            client.disconnect();
        }
    }

    /** The buttons' texts in the current language. */
    public final void showButtonTexts() {
        String language = game.getSettings().getLanguage();
        LabelUtil.setButtonText(newGameButton, Assets.getText(language, "id_new_game"));
        LabelUtil.setButtonText(addCharacterButton, Assets.getText(language, "id_add_character_header"));
    }

    /** One row a stored character: its name and world, which enters it, and its delete button. */
    public final void listCharacters() {
        // clearChildren drops the old rows and their listeners, so rebuilding after a delete or a
        // language change leaves no duplicates.
        characterList.clearChildren();
        int slot = 0;
        for (CharacterStore.CharacterRecord c : game.characterStore.getCharacters()) {
            // Row text is the name, two spaces and the world number in brackets, e.g. name Hero in
            // world 3 shows Hero  (3).
            String text = c.name + "  (" + c.world + ")";
            Label row = new Label(text, new Label.LabelStyle(Assets.getFontFor(text), null));
            Table cell = new Table();
            cell.setBackground(new NinePatchDrawable(Assets.textfieldListItemIdle));
            cell.add(row).pad(4f);
            // The slot is the row's position in getCharacters order, copied into a final local so
            // each listener keeps its own value: the third character enters with slot 2.
            final int characterSlot = slot++;
            // A Table only passes touches to its children by default, so the row is made touchable
            // for its own click listener to fire.
            cell.setTouchable(Touchable.enabled);
            cell.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    enterCharacter(c, characterSlot);
                }
            });
            // Each row adds two cells, the character and its delete button, and row() then ends
            // the line.
            characterList.add(cell).fillX().expandX().padBottom(4f);
            characterList.add(imageButton(Assets.deleteIdle, Assets.deleteActive,
                    () -> SettingsMenu.showDeleteDialog(game, stage, () -> {
                        // Runs only when the delete dialog confirms: it removes the record, saves
                        // the store, then rebuilds the list so that later characters move up one
                        // slot.
                        game.characterStore.remove(c);
                        CharacterStore.save(game.characterStore);
                        listCharacters();
                    }))).padLeft(8f).padBottom(4f).row();
        }
    }

    /** Moves to the next language (the settings save it) and shows its flag. */
    public final void cycleLanguage() {
        // Assets.nextLanguage gives the language after the current one; the setting, HuntOverlay,
        // the flag, the button texts and the rows are then all updated to it.
        String next = Assets.nextLanguage(game.getSettings().getLanguage());
        game.getSettings().setLanguage(next);
        HuntOverlay.language(next);
        flag.setDrawable(new TextureRegionDrawable(Assets.getFlagForLanguage(next)));
        showButtonTexts();
        listCharacters();
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(0, 0, 0, 1);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        stage.act(delta);
        stage.draw();
    }

    @Override
    protected Stage windowStage() {
        return stage;
    }
}
