// Stand-in for Flutter's embedding (no registry here serves it): only what this app calls.
// It stands in for the Dart side too: calls from Dart go to the handler set on their channel,
// and what the app sends to Dart is kept. No codec: values pass as they are.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A class here; Flutter's BinaryMessenger is an interface that passes encoded ByteBuffer messages.
 */
public class BinaryMessenger {

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    /** The calls the app made to Dart, in order. */
    public final List<MethodCall> sentToDart = new ArrayList<>();

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void send(MethodCall call) {
        sentToDart.add(call);
    }

    /** A call from Dart on the channel; not implemented where no handler is set. */
    public void callFromDart(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(call, result);
        }
    }
}
