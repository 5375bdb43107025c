/*
 * Hands out a new back handler on each call; it starts enabled and has no dispatcher until
 * something registers it.
 */
package app.bridge;

import androidx.lifecycle.LifecycleOwner;

/** Makes the back handler of a BackPressedOwner attached for a lifecycle owner. */
public final class NavigationCallbackFactory {

    /** The handler it makes needs neither the owner nor the BackPressedOwner. */
    public NavigationCallbackFactory(LifecycleOwner owner, BackPressedOwner backPressedOwner) {
    }

    public BackEventHandler create() {
        return new BackEventHandler();
    }
}
