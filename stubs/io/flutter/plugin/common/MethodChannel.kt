// Stand-in for Flutter's MethodChannel: a named channel on a BinaryMessenger stand-in.
package io.flutter.plugin.common

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    /**
     * A RuntimeException thrown by the handler reaches the caller of sendFromDart here, whereas
     * Flutter catches it and replies to the Dart side with an error.
     */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setMessageHandler(name, handler)
    }

    fun invokeMethod(method: String, arguments: Any?, result: Result?) {
        messenger.send(name, MethodCall(method, arguments), result)
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}
