package app.bridge;

import java.util.function.Supplier;

/** Supplies a binder's DispatcherState. */
public final class DispatcherSupplier implements Supplier<DispatcherState> {

    /** The int is the lambda's id that the call passes; the state needs nothing of the binder. */
    public DispatcherSupplier(int id, BackNavigationBinder binder) {
    }

    @Override
    public DispatcherState get() {
        return new DispatcherState();
    }
}
