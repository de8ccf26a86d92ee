// Stand-in for Flutter's BinaryMessenger, the link between native code and the Dart side. Flutter's
// engine is not served by Maven Central, so calls pass here as MethodCalls, with no codec and no
// threads: a call that the Dart side sends on a channel reaches the handler registered for that
// name, and what native code invokes on a channel reaches what the Dart side listens with there.
package io.flutter.plugin.common

open class BinaryMessenger {
    private val nativeHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val dartListeners = HashMap<String, (MethodCall, MethodChannel.Result?) -> Unit>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) nativeHandlers.remove(channel) else nativeHandlers[channel] = handler
    }

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result?) {
        dartListeners[channel]?.invoke(call, result) ?: result?.notImplemented()
    }

    /** The Dart side listens on [channel] for what native code invokes there. */
    fun listenFromDart(channel: String, listener: (MethodCall, MethodChannel.Result?) -> Unit) {
        dartListeners[channel] = listener
    }

    /** The Dart side sends [call] on [channel]; with no handler there, as in Flutter, notImplemented. */
    fun sendFromDart(channel: String, call: MethodCall, result: MethodChannel.Result) {
        nativeHandlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
