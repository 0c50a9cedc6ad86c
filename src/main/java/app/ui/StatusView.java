/*
 * Declares four callbacks through which a login flow reports notices, messages, progress and label
 * text.
 */
package app.ui;

/**
 * Callbacks of the login client: notices, messages, progress and label text.
 */
public interface StatusView {

  public void showNotice(int code, String text);

  public void showMessage(int code, String text);

  public void setProgress(float progress);

  public void setLabel(String label);
}
