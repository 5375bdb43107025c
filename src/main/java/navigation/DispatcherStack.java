/*
 * Keeps the registered handlers in a deque whose first element is the newest, and makes the first
 * enabled one the active handler.
 */
package navigation;

import java.util.ArrayDeque;
import java.util.Deque;

import app.bridge.BackEventHandler;

/** The registered back handlers, newest first, and the one that now takes back events. */
public final class DispatcherStack {

    public final Deque<BackEventHandler> orderedHandlers = new ArrayDeque<>();
    public BackEventHandler activeHandler;

    /** Brings the stack up to date: the first enabled handler, if any, takes back events. */
    public void refresh() {
        // Cleared first, so an empty deque, or one where every handler is disabled, leaves no
        // active handler.
        activeHandler = null;
        for (BackEventHandler handler : orderedHandlers) {
            if (handler.isEnabled()) {
                activeHandler = handler;
                return;
            }
        }
    }
}
