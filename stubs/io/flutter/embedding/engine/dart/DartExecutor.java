// Stand-in for Flutter's embedding (no registry here serves it): only what this app calls.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor extends BinaryMessenger {

    /**
     * Returns itself; Flutter's returns a separate wrapping messenger.
     */
    public BinaryMessenger getBinaryMessenger() {
        return this;
    }
}
