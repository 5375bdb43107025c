/*
 * Pairs the registered handlers, kept in insertion order without duplicates, with the stack that
 * orders them for dispatch.
 */
package navigation;

import java.util.LinkedHashSet;
import java.util.Set;

import app.bridge.BackEventHandler;

/** The back handlers registered with a dispatcher, and their stack. */
public final class DispatcherRegistry {

    public final Set<BackEventHandler> handlers = new LinkedHashSet<>();
    public final DispatcherStack stack = new DispatcherStack();
}
