/*
 * Registers back-press handlers for a lifecycle owner through a dispatcher state that is created
 * lazily and shared by every call on one binder. attachBackCallback skips owners whose lifecycle
 * is already destroyed, puts a disabled handler at the front of the dispatcher stack, and
 * registers a cleanup observer both with the lifecycle and as a closeable of the back-pressed
 * owner.
 */
package app.bridge;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import kotlin.Lazy;
import kotlin.LazyKt;
import navigation.DispatcherRegistry;
import navigation.DispatcherStack;

public final class BackNavigationBinder {

    public final ActivityHost host;

    /**
     * Built on the first getDispatcherState call from a supplier that holds this binder, and then
     * reused for every later call.
     */
    public final Lazy<DispatcherState> dispatcherProvider = LazyKt.lazy(
            new DispatcherSupplier(this)
    );

    public final DispatcherState getDispatcherState() {
        return dispatcherProvider.getValue();
    }

    public BackNavigationBinder(ActivityHost host) {
        this.host = host;
    }

    /**
     * Registers a back handler for the owner unless its lifecycle is already destroyed.
     */
    public final void attachBackCallback(LifecycleOwner owner, BackPressedOwner backPressedOwner) {
        Lifecycle lifecycle = owner.getLifecycle();
        if (lifecycle.getCurrentState() == Lifecycle.State.DESTROYED) {
            return;
        }
        BackEventHandler handler = backPressedOwner.createNavigationEventHandler(new NavigationCallbackFactory(owner, backPressedOwner));
        // The handler starts disabled, and nothing in this method enables it.
        handler.setEnabled(false);
        DispatcherRegistry dispatcherRegistry = getDispatcherState().registry;
        // The stack push and dispatcher assignment run only when add reports the handler as newly
        // added to the registry.
        if (dispatcherRegistry.handlers.add(handler)) {
            DispatcherStack dispatcherStack = dispatcherRegistry.stack;
            if (handler.dispatcher != null) {
                throw new IllegalArgumentException("Handler '" + handler + "' is already registered with a dispatcher");
            }
            // addFirst puts the newest handler at the head of the ordered handlers before refresh
            // is called on the stack.
            dispatcherStack.orderedHandlers.addFirst(handler);
            handler.dispatcher = dispatcherRegistry;
            dispatcherStack.refresh();
        }
        // One observer object gets the handler, this binder and the lifecycle, and is handed to
        // both the lifecycle and backPressedOwner's closeables.
        BackLifecycleObserver removeBackLifecycleObserver = new BackLifecycleObserver(handler, this, lifecycle);
        lifecycle.addObserver(removeBackLifecycleObserver);
        backPressedOwner.addCloseable(removeBackLifecycleObserver);
    }
}
