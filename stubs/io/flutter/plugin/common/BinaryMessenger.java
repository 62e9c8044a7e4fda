// Stand-in for Flutter's BinaryMessenger: method calls pass as objects, without a codec.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void send(String channel, MethodCall call);
}
