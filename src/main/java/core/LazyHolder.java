package core;

import java.util.function.Supplier;

/** Computes its value once, on first use, and returns it from then on. */
public final class LazyHolder {

    private Supplier<?> supplier;
    private Object value;

    public LazyHolder(Supplier<?> supplier) {
        this.supplier = supplier;
    }

    public synchronized Object getValue() {
        if (supplier != null) {
            value = supplier.get();
            supplier = null;
        }
        return value;
    }
}
