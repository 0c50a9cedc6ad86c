package app.ui;

/**
 * What the upper popup is shown with. UpperPopupMessage only passes it along and never calls
 * it, so it has no members.
 */
public interface PopupCallback {
}
