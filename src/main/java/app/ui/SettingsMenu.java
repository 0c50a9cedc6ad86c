/*
 * Builds the scene2d options menu and key-binding menu, and applies each changed option to
 * game.settings, saving through SettingsStore. After a change the menu is rebuilt from scratch by
 * calling buildOptionsMenu or buildControlsMenu again, so shown values are always read back from
 * the current settings. Option listeners call an on...Changed method, which forwards to a set...
 * method that turns a choice index into a stored value and saves. Rebinding keys relies on two
 * static fields shared by every call: pendingBinding marks the row that shows the press-key
 * prompt, and captureListener grabs the next key on the stage. cancelCapture clears both before
 * any new capture and whenever the controls menu is left.
 */
package app.ui;

import app.Game;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Event;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.InputListener;
import com.badlogic.gdx.scenes.scene2d.Stage;

public class SettingsMenu {
    
    /**
     * Action now waiting for a key, or null when no capture runs; buildControlsMenu compares each
     * row against it to pick the prompt text.
     */
    public static InputAction pendingBinding = null;
    /**
     * The exact listener instance added to the stage during a capture, kept so cancelCapture can
     * remove it; null when none is attached.
     */
    public static InputListener captureListener = null;
    
    public static void showOptionsMenu(Game game, Stage stage) {
        buildOptionsMenu(game, stage);
    }

    /**
     * Most texts fall back to a literal default when Assets.getText returns null; labels without a
     * fallback are passed on as returned. Item ids are grouped by tens (10s controls, 20s video,
     * 30s interface, 40s audio), and each group header is added with 1 as second argument and no
     * action.
     */
    public static void buildOptionsMenu(Game game, Stage stage) {
        String loc = game.settings.getLanguage();
        String title = Assets.getText(loc, "id_options");
        if (title == null) title = "Options";
        
        String helpOptions = Assets.getText(loc, "id_help_options_default");
        
        // Each item below is preceded by its own help(...) call; defaultHelp receives the generic
        // options text.
        OptionsMenu.MenuBuilder builder = OptionsMenu.createMenu(game.settings).title(title).closable(true).defaultHelp(helpOptions);
        
        // === Grupo: Controles ===
        if (!Assets.isMobilePlatform()) {
            // Reached only when Assets.isMobilePlatform() is false, so on mobile items 10 and 11
            // are never added.
            String cat1 = Assets.getText(loc, "id_cat_controls");
            if (cat1 == null) cat1 = "CONTROLES";
            builder.addItem(10, 1, " " + cat1.toUpperCase(), null);
            
            String controlsLabel = Assets.getText(loc, "id_controls_keybinds");
            String helpControls = Assets.getText(loc, "id_help_controls");
            
            // The keybind entry goes through showControlsLater, which closes open menus and defers
            // opening the controls menu to the next frame.
            builder.help(helpControls).addItem(11, 0, controlsLabel, () -> showControlsLater(game, stage));
        }
        
        // === Grupo: Vídeo e Gráficos ===
        final String cat2 = Assets.getText(loc, "id_cat_video") != null ? Assets.getText(loc, "id_cat_video") : "VÍDEO E GRÁFICOS";
        builder.addItem(20, 1, " " + cat2.toUpperCase(), null);
        
        final String fpsLabel = Assets.getText(loc, "id_show_fps") != null ? Assets.getText(loc, "id_show_fps") : "Show FPS";
        builder.help(Assets.getText(loc, "id_help_fps")).addToggle(21, fpsLabel, game.settings.isShowFps(), new BooleanAction(game));

        // The selected index is stored as the frame rate level by setFpsLimit, so this order
        // defines the levels: 0 is V-Sync, 1 is 30 FPS, up to 4 for unlimited.
        final String[] fpsLimitOptions = { "V-Sync", "30 FPS", "60 FPS", "120 FPS", "Ilimitado" };
        final String fpsLimitLabel = Assets.getText(loc, "id_fps_limit") != null ? Assets.getText(loc, "id_fps_limit") : "Limite de FPS";
        String helpFpsLimit = Assets.getText(loc, "id_help_fps_limit");
        if (helpFpsLimit == null) helpFpsLimit = "Controla o limite de quadros. Valores menores economizam bateria.";
        builder.help(helpFpsLimit).addChoice(22, fpsLimitLabel, fpsLimitOptions, game.settings.getFrameRateLevel(), new FpsLimitListener(game));

        final String enableLightsLabel = Assets.getText(loc, "id_enable_lights") != null ? Assets.getText(loc, "id_enable_lights") : "Enable Lights";
        String helpLights = Assets.getText(loc, "id_help_enable_lights");
        if (helpLights == null) helpLights = "Ativa ou desativa a iluminação dinâmica. Desligue para mais desempenho.";
        builder.help(helpLights).addToggle(23, enableLightsLabel, game.settings.isLightsEnabled(), new LightsListener(game));

        final String viewDistanceLabel = Assets.getText(loc, "id_view_distance");
        // Index 0 is near, 1 far, 2 very far, matching the cases in applyResolution.
        final String[] distanceList = {
            Assets.getText(loc, "id_view_near"),
            Assets.getText(loc, "id_view_far"),
            Assets.getText(loc, "id_view_very_far")
        };
        String helpViewDist = Assets.getText(loc, "id_help_view_distance");
        // This listener also takes the stage, because a new view distance resizes the window and
        // rebuilds this menu.
        builder.help(helpViewDist).addChoice(24, viewDistanceLabel, distanceList, game.settings.getZoomMode(), new ViewDistanceListener(game, stage));

        final String performanceModeLabel = Assets.getText(loc, "id_performance_mode") != null ? Assets.getText(loc, "id_performance_mode") : "Performance Mode";
        String helpPerfMode = Assets.getText(loc, "id_help_performance_mode");
        if (helpPerfMode == null) helpPerfMode = "Congela as animações dos tiles do mapa para melhorar o desempenho.";
        builder.help(helpPerfMode).addToggle(25, performanceModeLabel, game.settings.isPerformanceMode(), new PerformanceModeListener(game));
        
        // === Grupo: Interface e HUD ===
        final String cat3 = Assets.getText(loc, "id_cat_interface") != null ? Assets.getText(loc, "id_cat_interface") : "INTERFACE E HUD";
        builder.addItem(30, 1, " " + cat3.toUpperCase(), null);

        final String clickToWalkLabel = Assets.getText(loc, "id_click_to_walk") != null ? Assets.getText(loc, "id_click_to_walk") : "Click to Walk";
        String helpCtw = Assets.getText(loc, "id_help_click_to_walk");
        if (helpCtw == null)
            helpCtw = "Enables or disables moving by tapping on the screen.";
        builder.help(helpCtw).addToggle(31, clickToWalkLabel, game.settings.isClickToWalk(), new ClickToWalkListener(game));

        final String analogLabel = Assets.getText(loc, "id_analog_indicator") != null ? Assets.getText(loc, "id_analog_indicator") : "Movement Indicator";
        String helpAnalog = Assets.getText(loc, "id_help_analog_indicator");
        if (helpAnalog == null) helpAnalog = "Exibe um indicador visual abaixo do personagem ao se movimentar.";
        builder.help(helpAnalog).addToggle(32, analogLabel, game.settings.isMovementIndicator(), new BooleanConsumer(game));

        final String circularBarsLabel = Assets.getText(loc, "id_circular_bars");
        String helpCiclo = Assets.getText(loc, "id_help_circular_bars");
        builder.help(helpCiclo).addToggle(33, circularBarsLabel, game.settings.isCircularBars(), new CircularBarsListener(game));

        // Labels "0%" to "100%" in steps of 5: index i shows i*5 percent. Bar distance and both
        // volume choices share this array.
        final String[] percentages = new String[21];
        for (int i = 0; i <= 20; i++) {
            percentages[i] = (i * 5) + "%";
        }
        
        final String barDistanceLabel = Assets.getText(loc, "id_bar_distance") != null ? Assets.getText(loc, "id_bar_distance") : "Bar Distance";
        float distVal = game.settings.getBarDistance();
        // Converte o valor (0.5 + 0.1 por passo) de volta para o índice 0-20
        int currentDistIndex = MathUtils.clamp(Math.round((distVal - 0.5f) / 0.1f), 0, 20);
        String helpBarDist = Assets.getText(loc, "id_help_bar_distance");
        if (helpBarDist == null) helpBarDist = "Ajusta a distância das barras de HP e MP em relação ao personagem.";
        builder.help(helpBarDist).addChoice(34, barDistanceLabel, percentages, currentDistIndex, new ResultConsumer(game));

        // --- Indicadores de Quest ---
        final String questIndicatorLabel = Assets.getText(loc, "id_quest_indicator");
        String helpQuest = Assets.getText(loc, "id_help_quest_indicator");
        builder.help(helpQuest).addToggle(35, questIndicatorLabel, game.settings.isQuestIndicator(), new QuestIndicatorListener(game));

        // --- Níveis de Criaturas ---
        final String showCreatureLevelsLabel = Assets.getText(loc, "id_show_creature_levels");
        String helpCreatureLevels = Assets.getText(loc, "id_help_creature_levels");
        builder.help(helpCreatureLevels).addToggle(36, showCreatureLevelsLabel, game.settings.isShowCreatureLevels(),
                new CreatureLevelsListener(game));
        
        // === Grupo: Áudio ===
        final String cat4 = Assets.getText(loc, "id_cat_audio") != null ? Assets.getText(loc, "id_cat_audio") : "ÁUDIO";
        builder.addItem(40, 1, " " + cat4.toUpperCase(), null);
        
        final String soundFxLabel = Assets.getText(loc, "id_sound_effect_volume");
        // Inverse of setSfxVolume (index*0.05): a volume of 0.35 times 20 rounds to index 7, shown
        // as "35%".
        int sfxValScaled = Math.round(game.settings.getSfxVolume() * 20);
        String helpSfxVolume = Assets.getText(loc, "id_help_sfx_volume");
        builder.help(helpSfxVolume).addChoice(41, soundFxLabel, percentages, sfxValScaled, new ConsumerAdapter(game));

        final String ambientLabel = Assets.getText(loc, "id_ambient_volume");
        int ambientValScaled = Math.round(game.settings.getAmbientVolume() * 20);
        String helpAmbientVolume = Assets.getText(loc, "id_help_music_volume");
        builder.help(helpAmbientVolume).addChoice(42, ambientLabel, percentages, ambientValScaled, new AmbientVolumeListener(game));

        // Building and showing happen only after every item is added; the menu reflects settings
        // as read during this call.
        OptionsMenu.show(stage, builder.build());
    }
    
    /**
     * applyResolution already rebuilds the menu; a second rebuild is posted to run on the next
     * frame, after the resize has taken effect.
     */
    public static void setViewDistance(Game game, Stage stage, Integer index) {
        applyResolution(game, stage, index);
        Gdx.app.postRunnable(() -> showOptionsAgain(game, stage));
    }

    /**
     * Stores the zoom mode, resizes the window on desktop, saves and rebuilds the menu. Example on
     * a 1920x1080 monitor: index 1 gives 1440x810; index 0 gives 1056x594, whose height is then
     * raised to the 600 minimum, giving 1056x600.
     */
    public static void applyResolution(Game game, Stage stage, int index) {
        // Armazena na configuração o índice da seleção
        game.settings.setZoomMode(index);
        
        // Only desktop gets a new window size and stored window dimensions; other platforms just
        // store the zoom mode, recalculate the grid, save and resize the screen.
        if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
            int monW = Gdx.graphics.getDisplayMode().width;
            int monH = Gdx.graphics.getDisplayMode().height;
            
            int targetW, targetH;
            
            switch (index) {
                case 0: // Perto (55% da largura, 55% da altura)
                    targetW = (int)(monW * 0.55F);
                    targetH = (int)(monH * 0.55F);
                    break;
                case 1: // Longe (75% da largura, 75% da altura)
                    targetW = (int)(monW * 0.75F);
                    targetH = (int)(monH * 0.75F);
                    break;
                case 2: // Bem Longe (95% da largura, 90% da altura)
                // The default shares the very far case, so any index other than 0 or 1 uses 95% by
                // 90%.
                default:
                    targetW = (int)(monW * 0.95F);
                    targetH = (int)(monH * 0.9F);
                    break;
            }

            // Tamanho mínimo da janela
            targetW = Math.max(targetW, 800);
            // The 800x600 minimum is applied after the percentage, so small monitors still get at
            // least that size.
            targetH = Math.max(targetH, 600);

            Gdx.graphics.setWindowedMode(targetW, targetH);
            game.settings.setWindowWidth(targetW);
            game.settings.setWindowHeight(targetH);
        }
        
        // Runs after the zoom mode and window size are stored and before saving.
        game.settings.recalculateGridSize();
        SettingsStore.save(game.settings);
        
        // Only screens that are BaseScreen get resized to the new size.
        if (game.getScreen() instanceof BaseScreen) {
            ((BaseScreen) game.getScreen()).resize(Gdx.graphics.getWidth(), Gdx.graphics.getHeight());
        }
        
        // Rebuilds the options menu so the choice shows the newly stored zoom mode.
        buildOptionsMenu(game, stage);
    }
    
    public static void showOptionsAgain(Game game, Stage stage) {
        buildOptionsMenu(game, stage);
    }

    /**
     * Closes open menus first, then opens the controls menu on the next frame instead of inside
     * the current click handler.
     */
    public static void showControlsLater(Game game, Stage stage) {
        OptionsMenu.closeMenus();
        Gdx.app.postRunnable(() -> showControls(game, stage));
    }
    
    public static void showControls(Game game, Stage stage) {
        showControlsMenu(game, stage);
    }
    
    public static void showControlsMenu(Game game, Stage stage) {
        // The back action of the controls menu reopens the options menu.
        buildControlsMenu(game, stage, () -> showOptionsMenu(game, stage));
    }
    
    /**
     * One binding row per InputAction in enum order, with ids from 100 upward; the reset button
     * takes the id after the last row. Both close and back cancel any running capture first, so
     * the stage listener is not left attached after the menu goes away.
     */
    public static void buildControlsMenu(Game game, Stage stage, Runnable backCallback) {
        String loc = game.settings.getLanguage();
        String title = Assets.getText(loc, "id_controls_keybinds");
        if (title == null) title = "Controls";
        OptionsMenu.MenuBuilder builder = OptionsMenu.createMenu(game.settings)
            .title(title)
            .closable(true)
            .onClose(() -> closeCapture(stage))
            .onBack(() -> closeCaptureAndRun(stage, backCallback));
            
        int btnIndex = 100;
        for (InputAction action : InputAction.values()) {
            // The text key is "id_action_" plus the lower-cased enum name; if no text is found,
            // the action's own label is used.
            String label = Assets.getText(loc, "id_action_" + action.name().toLowerCase());
            if (label == null) label = action.getLabel();
            
            // The row under capture shows the press-key prompt with highlight index 1; every other
            // row shows its current key name with 0.
            boolean isCapturing = (action == pendingBinding);
            String value;
            int highlightIdx;
            
            if (isCapturing) {
                String press = Assets.getText(loc, "id_press_key");
                if (press == null) press = "Press Key...";
                value = "[ " + press + " ]";
                highlightIdx = 1;
            } else {
                value = "[" + KeyBindings.getKeyName(action) + "]";
                highlightIdx = 0;
            }
            
            // Each row's callback keeps the capture state as it was when the menu was built; any
            // change rebuilds the menu and so creates new callbacks.
            final boolean finalIsCapturing = isCapturing;
            // Post-increment: the row gets the current id and the next row the following one.
            builder.addBindingRow(btnIndex++, highlightIdx, label, null, value,
                () -> onBindingClicked(finalIsCapturing, stage, game, backCallback, action)
            );
        }
        
        String resetText = Assets.getText(loc, "id_reset_defaults");
        if (resetText == null) resetText = "Reset Defaults";
        builder.addButton(btnIndex, resetText, () -> resetBindings(stage, game, backCallback));
        OptionsMenu.show(stage, builder.build());
    }

    public static void closeCapture(Stage stage) {
        cancelCapture(stage);
    }

    public static void closeCaptureQuietly(Stage stage) {
        cancelCapture(stage);
    }

    public static void closeCaptureAndRun(Stage stage, Runnable action) {
        cancelCapture(stage);
        action.run();
    }

    /**
     * Clicking the row under capture cancels it and redraws; clicking any other row starts
     * capturing for that action, and startCapture drops any earlier capture first.
     */
    public static void onBindingClicked(boolean isCapturing, Stage stage, Game game, Runnable backCallback, InputAction action) {
        if (isCapturing) {
            cancelCapture(stage);
            buildControlsMenu(game, stage, backCallback);
        } else {
            startCapture(game, stage, action, backCallback);
        }
    }

    /**
     * Any capture is cancelled before the reset, then the menu is rebuilt so rows show the default
     * keys.
     */
    public static void resetBindings(Stage stage, Game game, Runnable backCallback) {
        cancelCapture(stage);
        KeyBindings.resetToDefaults();
        buildControlsMenu(game, stage, backCallback);
    }
    
    /**
     * Order matters: cancel the earlier capture, set pendingBinding, rebuild so the row shows the
     * prompt, and only then attach the new listener.
     */
    public static void startCapture(Game game, Stage stage, InputAction action, Runnable backCallback) {
        cancelCapture(stage); // Limpar estado anterior se houver
        pendingBinding = action;
        buildControlsMenu(game, stage, backCallback); // Atualiza a UI para mostrar [ Press Key... ]
        
        // Capturador absoluto de teclas do Scene2D
        captureListener = new InputListener() {
            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                // Escape ends the capture without changing the binding, so Escape itself cannot be
                // assigned here.
                if (keycode == com.badlogic.gdx.Input.Keys.ESCAPE) {
                    closeCaptureQuietly(stage);
                    buildControlsMenu(game, stage, backCallback);
                    return true;
                }
                
                // Assigna e impede propagação
                KeyBindings.setKeyCode(action, keycode);
                // Settings are saved right after the new key code is set, before the listener is
                // removed.
                SettingsStore.save(game.settings);
                
                // Removes this listener and clears pendingBinding so later keys reach normal
                // handling; the rebuild must follow so the row shows the new key instead of the
                // prompt. Returning true marks the event as handled.
                closeCaptureQuietly(stage);
                buildControlsMenu(game, stage, backCallback); // Reconstroi restaurando o valor novo e removendo status de pendente
                
                return true;
            }
        };
        
        // Adiciona o listener de captura ao Stage
        stage.addCaptureListener(captureListener);
    }
    
    /**
     * Can be called with no capture active. pendingBinding is cleared in all cases, but the
     * listener is removed and forgotten only when the stage is non-null.
     */
    public static void cancelCapture(Stage stage) {
        pendingBinding = null;
        if (captureListener != null && stage != null) {
            stage.removeCaptureListener(captureListener);
            captureListener = null;
        }
    }

    /**
     * True only for an InputEvent of type touchDown; any other event, including non-input events,
     * gives false.
     */
    public static boolean isTouchDown(Event event) {
        return event instanceof InputEvent && ((InputEvent) event).getType() == InputEvent.Type.touchDown;
    }

    /**
     * A confirmation that cannot be closed without choosing: yes runs onDelete and no passes null.
     */
    public static void showDeleteDialog(Game game, Stage stage, Runnable onDelete) {
        String loc = game.settings.getLanguage();
        String header = Assets.getText(loc, "id_really_delete_header");
        String msg = Assets.getText(loc, "id_really_delete_character_entry_text");
        String yes = Assets.getText(loc, "id_yes");
        String no = Assets.getText(loc, "id_no");
        
        OptionsMenu.show(stage, OptionsMenu.createMenu(game.settings)
            .title(header != null ? header : "Delete Character")
            .message(msg != null ? msg : "Are you sure?")
            .closable(false)
            .confirm(yes != null ? yes : "Yes", no != null ? no : "No", onDelete, null)
            .build());
    }

    // --- Handlers das opções: aplicam o valor e salvam as configurações ---
    public static void setMovementIndicator(Game game, Boolean val) { game.settings.setMovementIndicator(val); SettingsStore.save(game.settings); }
    /**
     * The index maps to volume as index*0.05, so 7 gives 0.35 and 20 gives 1.0; the value is
     * applied to Sfx at once, then saved.
     */
    public static void setAmbientVolume(Game game, Integer val) { float vol = val * 0.05F; game.settings.setAmbientVolume(vol); Sfx.setAmbientVolume(vol); SettingsStore.save(game.settings); }
    /**
     * The boolean setters only store the value and save immediately; nothing else is applied here.
     */
    public static void setShowCreatureLevels(Game game, Boolean val) { game.settings.setShowCreatureLevels(val); SettingsStore.save(game.settings); }
    public static void setClickToWalk(Game game, Boolean val) { game.settings.setClickToWalk(val); SettingsStore.save(game.settings); }
    public static void setPerformanceMode(Game game, Boolean val) { game.settings.setPerformanceMode(val); SettingsStore.save(game.settings); }
    /**
     * applyDisplaySettings makes the new limit take effect without a restart.
     */
    public static void setFpsLimit(Game game, Integer val) { game.settings.setFrameRateLevel(val); game.settings.applyDisplaySettings(); SettingsStore.save(game.settings); }
    public static void setLightsEnabled(Game game, Boolean val) { game.settings.setLightsEnabled(val); SettingsStore.save(game.settings); }
    /**
     * Index 0 gives 0.5, 8 gives 1.3 and 20 gives 2.5; buildOptionsMenu reverses this mapping to
     * select the current entry.
     */
    public static void setBarDistance(Game game, Integer val) { float dist = val * 0.1F + 0.5F; game.settings.setBarDistance(dist); SettingsStore.save(game.settings); }
    public static void setSfxVolume(Game game, Integer val) { float vol = val * 0.05F; game.settings.setSfxVolume(vol); Sfx.setSfxVolume(vol); SettingsStore.save(game.settings); }
    public static void setShowFps(Game game, Boolean val) { game.settings.setShowFps(val); SettingsStore.save(game.settings); }
    public static void setCircularBars(Game game, Boolean val) { game.settings.setCircularBars(val); SettingsStore.save(game.settings); }
    public static void setQuestIndicator(Game game, Boolean val) { game.settings.setQuestIndicator(val); SettingsStore.save(game.settings); }

    // --- Chamados pelos listeners das opções ---
    public static void onMovementIndicatorChanged(Game game, Boolean val) { setMovementIndicator(game, val); }
    /**
     * Each handler forwards its value unchanged to the matching setter.
     */
    public static void onAmbientVolumeChanged(Game game, Integer val) { setAmbientVolume(game, val); }
    public static void onShowCreatureLevelsChanged(Game game, Boolean val) { setShowCreatureLevels(game, val); }
    /**
     * Only this handler needs the stage, because the setter resizes the window and rebuilds the
     * menu.
     */
    public static void onViewDistanceChanged(Game game, Stage stage, Integer val) { setViewDistance(game, stage, val); }
    public static void onClickToWalkChanged(Game game, Boolean val) { setClickToWalk(game, val); }
    public static void onPerformanceModeChanged(Game game, Boolean val) { setPerformanceMode(game, val); }
    public static void onFpsLimitChanged(Game game, Integer val) { setFpsLimit(game, val); }
    public static void onLightsChanged(Game game, Boolean val) { setLightsEnabled(game, val); }
    public static void onBarDistanceChanged(Game game, Integer val) { setBarDistance(game, val); }
    public static void onSfxVolumeChanged(Game game, Integer val) { setSfxVolume(game, val); }
    public static void onShowFpsChanged(Game game, Boolean val) { setShowFps(game, val); }
    public static void onCircularBarsChanged(Game game, Boolean val) { setCircularBars(game, val); }
    public static void onQuestIndicatorChanged(Game game, Boolean val) { setQuestIndicator(game, val); }
}
