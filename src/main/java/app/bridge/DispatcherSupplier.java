/*
 * Makes a new, empty DispatcherState on every call, so handlers share a registry only if the
 * caller keeps one.
 */
package app.bridge;

import kotlin.jvm.functions.Function0;

/** Supplies a binder's DispatcherState. */
public final class DispatcherSupplier implements Function0<DispatcherState> {

    /** The state needs nothing of the binder. */
    public DispatcherSupplier(BackNavigationBinder binder) {
    }

    @Override
    public DispatcherState invoke() {
        return new DispatcherState();
    }
}
