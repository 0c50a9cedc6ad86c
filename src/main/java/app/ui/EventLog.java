/*
 * Defines a sink for text events tagged with an integer type, with flush and clear, plus a shared
 * NOOP instance that ignores every call so callers can hold a log without null checks.
 */
package app.ui;

public interface EventLog {
    EventLog NOOP = new EventLog() {
        @Override
        public void log(String text, int eventType) {
        }

        @Override
        public void flush() {
        }

        @Override
        public void clear() {
        }
    };

    void log(String text, int eventType);

    void flush();

    void clear();
}
