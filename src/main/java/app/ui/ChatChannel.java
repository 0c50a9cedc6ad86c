/*
 * Names the four chat channels; a channel's ordinal is what gets sent as its number.
 */
package app.ui;

/**
 * The chat channels, each with its own tab and message list in the chat panel.
 */
public enum ChatChannel {
    LOCAL,
    GLOBAL,
    GUILD,
    PRIVATE
}
