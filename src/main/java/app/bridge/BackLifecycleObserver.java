/*
 * Ties a back handler to a lifecycle: ON_START enables it and ON_STOP disables it, and each change
 * re-picks the active handler, while ON_DESTROY or an explicit close unregisters it; other events,
 * such as ON_RESUME, change nothing.
 */
package app.bridge;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.Closeable;

import navigation.DispatcherRegistry;

/** Enables the handler while its owner is started; removes it when the owner is destroyed or this is closed. */
public final class BackLifecycleObserver implements LifecycleEventObserver, Closeable {

    public final BackEventHandler handler;
    public final BackNavigationBinder binder;
    public final Lifecycle lifecycle;

    public BackLifecycleObserver(BackEventHandler handler, BackNavigationBinder binder, Lifecycle lifecycle) {
        this.handler = handler;
        this.binder = binder;
        this.lifecycle = lifecycle;
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            handler.setEnabled(true);
        } else if (event == Lifecycle.Event.ON_STOP) {
            handler.setEnabled(false);
        } else if (event == Lifecycle.Event.ON_DESTROY) {
            close();
        }
    }

    @Override
    public void close() {
        lifecycle.removeObserver(this);
        DispatcherRegistry registry = binder.getDispatcherState().registry;
        // Only a handler that was still registered has its stack entry, back link and the active
        // handler updated, so a second close does nothing more.
        if (registry.handlers.remove(handler)) {
            registry.stack.orderedHandlers.remove(handler);
            // Cleared so that later setEnabled calls no longer refresh a stack the handler has
            // left.
            handler.dispatcher = null;
            registry.stack.refresh();
        }
    }
}
