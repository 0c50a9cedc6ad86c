/*
 * Copies the shown fill of the replaced bar into the new one. This happens only when both are
 * SkillBarActors, the new type is 5 and the old bar's type is also 5. In every other case the new
 * bar keeps its own fill.
 */
package entherame.local;

import app.ui.SkillBarActor;

import com.badlogic.gdx.scenes.scene2d.Actor;

/**
 * Lets a new skill bar go on from the bar it replaces, so a progress bar (type 5) that is
 * updated glides from the fill shown to the new target instead of jumping.
 */
public final class SmoothSkillBar {

    private SmoothSkillBar() {
    }

    public static void init(Actor bar, Actor previous, int type, float target) {
        if (type != 5 || !(bar instanceof SkillBarActor) || !(previous instanceof SkillBarActor)) {
            return;
        }
        SkillBarActor old = (SkillBarActor) previous;
        if (old.type == 5) {
            ((SkillBarActor) bar).shown = old.shown;
        }
    }
}
