/*
 * Takes its back handler straight from the factory and keeps the Closeables handed to it, in
 * order, for closing later.
 */
package app.bridge;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

/** What a back press is attached for: it gives its handler and keeps what is to be closed with it. */
public class BackPressedOwner {

    public final List<Closeable> closeables = new ArrayList<>();

    public BackEventHandler createNavigationEventHandler(NavigationCallbackFactory factory) {
        return factory.create();
    }

    public void addCloseable(Closeable closeable) {
        closeables.add(closeable);
    }
}
