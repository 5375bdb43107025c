/*
 * Holds the flag that decides whether this handler may take back events.
 */
package app.bridge;

import navigation.DispatcherRegistry;

/** A handler of back events, taking them while enabled and registered with a dispatcher. */
public final class BackEventHandler {

    public DispatcherRegistry dispatcher;
    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        // A handler that is not registered, or was closed, has a null dispatcher, so toggling it
        // refreshes no stack.
        if (dispatcher != null) {
            dispatcher.stack.refresh();
        }
    }
}
