/*
 * Raw Consumer that casts each value to Integer and hands it, with the stored ChatPanel, to
 * ChatPanel.showCount; non-Integer input throws ClassCastException.
 */
package app.ui;


import java.util.function.Consumer;

public final class IntegerConsumer implements Consumer {
    public final ChatPanel target;
    public IntegerConsumer(ChatPanel target) {
        this.target = target;
    }

    @Override
    public final void accept(Object count) {
        ChatPanel.showCount(this.target, (Integer) count);
    }

    public Consumer andThen(Consumer after) {
        return Consumer.super.andThen(after);
    }
}
