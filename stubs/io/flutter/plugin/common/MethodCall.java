// Stand-in for Flutter's embedding (no registry here serves it): only what this app calls.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {

    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key, where the arguments are a map. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Only map arguments are read; Flutter's also reads a JSONObject.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
