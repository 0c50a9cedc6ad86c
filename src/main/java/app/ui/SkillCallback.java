package app.ui;

/**
 * Callbacks for skill message visibility, progress and label text.
 */
public interface SkillCallback {

  public void showSkillMessage(int x, String iconKey);

  public void hideSkillMessage(int x, String iconKey);

  public void setProgress(float progress);

  public void setLabel(String label);
}
