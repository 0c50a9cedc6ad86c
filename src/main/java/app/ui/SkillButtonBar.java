/*
 * Manages a bar of skill image buttons whose ids start at 101, so id 101 is slot 0. It shows
 * progress or fade overlays on the buttons, swaps their icons and enables or disables them. The
 * parallel per-slot arrays hold the shared state. showSkillBar clears the old overlay before
 * attaching a new one, and updateButton with state 0 resets the slot through resetButton.
 */
package app.ui;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.utils.Scaling;

import entherame.local.SmoothSkillBar;

/**
 * 스킬바 버튼 관리 — 진행 표시, 아이콘 업데이트.
 */
public class SkillButtonBar {

  /**
   * Buttons and their default up and down images, indexed by slot.
   */
  public final ImageButton[] buttons;
  public final Drawable[] upDrawables;
  public final Drawable[] downDrawables;
  /**
   * Overlay actor attached to each slot's button, or null when there is none.
   */
  public final Actor[] skillOverlays = new Actor[2];
  /**
   * Last nonzero state given to updateButton for each slot; it is set back to 0 on reset.
   */
  public final int[] counts = new int[2];
  /**
   * Overlay removed by the last showSkillBar call, handed to SmoothSkillBar.init and then dropped.
   */
  private Actor smoothPrevious;

  public SkillButtonBar(ImageButton[] buttons, Drawable[] upDrawables, Drawable[] downDrawables) {
    this.buttons = buttons;
    this.upDrawables = upDrawables;
    this.downDrawables = downDrawables;
  }

  /**
   * Ids outside the button range are ignored. Otherwise this detaches any overlay and re-enables
   * the button.
   */
  public void clearOverlay(int buttonId) {
    int idx = buttonId - 101;
    if (idx < 0 || idx >= buttons.length) return;
    Actor actor = skillOverlays[idx];
    if (actor != null) {
      actor.remove();
      skillOverlays[idx] = null;
    }
    buttons[idx].setDisabled(false);
  }

  /**
   * Restores the default images, removes the image drawable, zeroes the count and clears the
   * overlay.
   */
  public void resetButton(int buttonId) {
    int idx = buttonId - 101;
    if (idx < 0 || idx >= buttons.length) return;
    counts[idx] = 0;
    ImageButton btn = buttons[idx];
    ImageButton.ImageButtonStyle style = btn.getStyle();
    style.imageUp = upDrawables[idx];
    style.imageDown = downDrawables[idx];
    btn.setStyle(style);
    btn.getImage().setDrawable(null);
    clearOverlay(buttonId);
  }

  /**
   * Takes a slot index, not an id. It runs from the bar's callback and does not detach the actor.
   */
  public final void releaseButton(int idx) {
    buttons[idx].setDisabled(false);
    skillOverlays[idx] = null;
  }

  public void showSkillBar(int buttonId, int barType, int percent) {
    smoothPrevious = null;
    int idx = buttonId - 101;
    if (idx >= 0 && idx < skillOverlays.length) {
      // Captured before clearOverlay nulls the slot.
      smoothPrevious = skillOverlays[idx];
    }
    clearOverlay(buttonId);

    idx = buttonId - 101;
    if (idx < 0 || idx >= buttons.length) return;

    Color color;
    float progress;
    float fadeOut;
    // Types 1 and 4 use percent as the fade value and disable the button. Type 5 clamps percent
    // into a fraction, so 40 gives 0.4 and 150 gives 1.0, and keeps the button enabled. Any other
    // type returns with the old overlay already cleared.
    switch (barType) {
      case 1:
        color = Color.RED;
        fadeOut = percent;
        progress = 0.0f;
        buttons[idx].setDisabled(true);
        break;
      case 4:
        color = Color.GREEN;
        fadeOut = percent;
        progress = 0.0f;
        buttons[idx].setDisabled(true);
        break;
      case 5:
        color = Color.GREEN;
        fadeOut = 0.0f;
        progress = MathUtils.clamp(percent / 100.0f, 0.0f, 1.0f);
        buttons[idx].setDisabled(false);
        break;
      default:
        return;
    }

    ImageButton button = buttons[idx];
    // Eight percent of the height, capped at 6, so a 50-pixel button gives 4.
    float height = Math.min(6.0f, button.getHeight() * 0.08f);
    final int finalIdx = idx;
    Actor bar = new SkillBarActor(barType, color, fadeOut, progress, () -> releaseButton(finalIdx));
    SmoothSkillBar.init(bar, smoothPrevious, barType, progress);
    smoothPrevious = null;
    // The bar ignores touches, so clicks reach the button.
    bar.setTouchable(Touchable.disabled);
    bar.setSize(button.getWidth() - 4.0f, height);
    bar.setPosition(2.0f, 2.0f);
    button.addActor(bar);
    bar.toFront();
    skillOverlays[idx] = bar;
  }

  public void updateButton(int buttonId, int state, int progress) {
    // State 0 means the skill slot is reset to its defaults.
    if (state == 0) {
      resetButton(buttonId);
      return;
    }
    int idx = buttonId - 101;
    if (idx < 0 || idx >= buttons.length) return;

    counts[idx] = state;
    ImageButton btn = buttons[idx];

    // 버튼 구조 변경 없이 기존 이미지만 교체
    btn.getImage().setScaling(Scaling.none);
    btn.getImageCell().expand().center();

    ImageButton.ImageButtonStyle style = btn.getStyle();
    Drawable iconDrawable = null;
    IconLoader loader = Assets.iconLoader;
    // With no loader or no icon, the default images are used.
    WeightedFrames icon = (loader != null) ? loader.getIcon(state) : null;
    if (icon != null) {
      // Only the first frame is shown, as a still image.
      iconDrawable = new TextureRegionDrawable(icon.getKeyFrame(0.0f));
    }
    if (iconDrawable != null) {
      style.imageUp = iconDrawable;
      style.imageDown = style.imageUp;
    } else {
      style.imageUp = upDrawables[idx];
      style.imageDown = downDrawables[idx];
    }
    btn.setStyle(style);
    btn.getImage().setSize(btn.getWidth(), btn.getHeight());
    btn.getImage().setPosition(0.0f, 0.0f);

    // Any positive progress disables the button.
    if (progress > 0) {
      btn.setDisabled(true);
    } else {
      btn.setDisabled(false);
    }
  }
}
