// Stand-in for Flutter's Dart executor and its messenger. Messages pass as Java objects, no codec:
// Dart's calls into Java go through callNative, Java's calls out to Dart reach the DartHalf that
// the start (or a test) plays.
package io.flutter.embedding.engine.dart;

import java.util.HashMap;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class DartExecutor implements BinaryMessenger {

    /** The Dart side, listening on the channels Java calls out on. */
    public interface DartHalf {
        void onMethodCall(String channel, MethodCall call);
    }

    public static DartHalf dartHalf;

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @Override
    public void send(String channel, MethodCall call) {
        if (dartHalf != null) {
            dartHalf.onMethodCall(channel, call);
        }
    }

    /** Dart calling a method on a channel; false when Java registered no handler for it. */
    public boolean callNative(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            return false;
        }
        handler.onMethodCall(call, result);
        return true;
    }
}
