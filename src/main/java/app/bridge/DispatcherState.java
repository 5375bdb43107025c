/*
 * Wraps one fresh registry, so each state holds its own handlers.
 */
package app.bridge;

import navigation.DispatcherRegistry;

/** A binder's dispatcher: the back handlers registered with it. */
public final class DispatcherState {

    public final DispatcherRegistry registry = new DispatcherRegistry();
}
