/*
 * Forwards each Boolean it receives, together with the bound Game, to
 * SettingsMenu.onQuestIndicatorChanged, so the option's toggle can call a plain Consumer.
 */
package app.ui;

import app.Game;

import java.util.function.Consumer;

/**
 * Binds one Game so SettingsMenu.onQuestIndicatorChanged can be passed as a Consumer (quest indicator option).
 */
public final class QuestIndicatorListener implements Consumer<Boolean> {
    public final Game target;

    public QuestIndicatorListener(Game target) {
        this.target = target;
    }

    @Override
    public final void accept(Boolean value) {
        SettingsMenu.onQuestIndicatorChanged(target, value);
    }
}
