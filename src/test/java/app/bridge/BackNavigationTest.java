/*
 * Checks the back-navigation wiring against a real LifecycleRegistry. A handler attached through
 * the binder is registered, and it is enabled only while its owner is started. The newest enabled
 * handler is the active one, and closing or destroying unregisters it. A destroyed owner gets
 * nothing, and a handler already bound to another registry is refused.
 */
package app.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import org.junit.Test;

import navigation.DispatcherRegistry;
import navigation.DispatcherStack;

public class BackNavigationTest {

    private static final class Owner implements LifecycleOwner {
        /**
         * createUnsafe skips the main-thread check, so plain JUnit threads can drive the state
         * changes.
         */
        final LifecycleRegistry registry = LifecycleRegistry.createUnsafe(this);

        Owner(Lifecycle.State state) {
            // Setting the state here lets a test start an owner at any state before anything
            // observes it.
            registry.setCurrentState(state);
        }

        @Override
        public Lifecycle getLifecycle() {
            return registry;
        }
    }

    private final BackNavigationBinder binder = new BackNavigationBinder(new ActivityHost() {
    });
    /**
     * The test relies on getDispatcherState returning the same state each time, so these fields
     * see what attach changes.
     */
    private final DispatcherRegistry dispatcher = binder.getDispatcherState().registry;
    private final DispatcherStack stack = dispatcher.stack;

    @Test
    public void handlerFollowsItsOwnerFromCreatedToDestroyed() throws Exception {
        Owner owner = new Owner(Lifecycle.State.CREATED);
        binder.attachBackCallback(owner, new BackPressedOwner());
        // The newest handler sits first in the deque.
        BackEventHandler handler = stack.orderedHandlers.peekFirst();
        assertTrue(dispatcher.handlers.contains(handler));
        assertSame(dispatcher, handler.dispatcher);
        // A CREATED owner has not started, so the handler stays disabled and nothing is active.
        assertFalse(handler.isEnabled());
        assertNull(stack.activeHandler);

        owner.registry.setCurrentState(Lifecycle.State.STARTED);
        // Reaching STARTED sends ON_START, which enables the handler and refreshes the stack.
        assertTrue(handler.isEnabled());
        assertSame(handler, stack.activeHandler);

        BackPressedOwner newer = new BackPressedOwner();
        binder.attachBackCallback(new Owner(Lifecycle.State.RESUMED), newer);
        BackEventHandler newest = stack.orderedHandlers.peekFirst();
        // A RESUMED owner has already passed ON_START, so the newer handler is enabled and, being
        // first, takes over.
        assertSame(newest, stack.activeHandler);
        // Closing the newer owner's first closeable unregisters its handler, and the older one
        // becomes active again.
        newer.closeables.get(0).close();
        assertFalse(dispatcher.handlers.contains(newest));
        assertSame(handler, stack.activeHandler);

        // DESTROYED sends ON_STOP and then ON_DESTROY, which unregisters the handler and removes
        // the observer.
        owner.registry.setCurrentState(Lifecycle.State.DESTROYED);
        assertTrue(dispatcher.handlers.isEmpty());
        assertTrue(stack.orderedHandlers.isEmpty());
        assertNull(handler.dispatcher);
        assertNull(stack.activeHandler);
        // Zero observers shows that the observer took itself off the lifecycle.
        assertEquals(0, owner.registry.getObserverCount());
    }

    @Test
    public void destroyedOwnerGetsNothing() {
        Owner owner = new Owner(Lifecycle.State.CREATED);
        owner.registry.setCurrentState(Lifecycle.State.DESTROYED);
        BackPressedOwner backPressedOwner = new BackPressedOwner();
        // Attaching to an owner that is already destroyed must register nothing and keep no
        // closeable.
        binder.attachBackCallback(owner, backPressedOwner);
        assertTrue(dispatcher.handlers.isEmpty());
        assertTrue(backPressedOwner.closeables.isEmpty());
    }

    @Test
    public void handlerOfAnotherDispatcherIsRefused() {
        BackPressedOwner elsewhere = new BackPressedOwner() {
            @Override
            public BackEventHandler createNavigationEventHandler(NavigationCallbackFactory factory) {
                BackEventHandler handler = super.createNavigationEventHandler(factory);
                // A handler that already points at another registry makes attach throw
                // IllegalArgumentException.
                handler.dispatcher = new DispatcherRegistry();
                return handler;
            }
        };
        assertThrows(IllegalArgumentException.class,
                () -> binder.attachBackCallback(new Owner(Lifecycle.State.CREATED), elsewhere));
    }
}
