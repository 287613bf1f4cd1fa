// Stand-in for Flutter's BinaryMessenger: the Android end of the engine's messenger. Messages are
// plain Java objects here, not bytes; MethodChannel and EventChannel use these members, and the
// engine's DartExecutor is the one implementation (it also holds the Dart side).
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /** Handler for Dart's method calls on the channel; null removes it. */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    /** Handler for Dart's listen and cancel on the event channel; null removes it. */
    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** Calls a method on Dart's side of the channel; callback (may be null) gets Dart's answer. */
    void send(String channel, String method, Object arguments, MethodChannel.Result callback);
}
