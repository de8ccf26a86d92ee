import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** The Result that the Dart side hands with a call, and what came back to it. */
class DartReply : MethodChannel.Result {
    /**
     * These stay null or false until the plugin answers. An unanswered call leaves all three
     * unset.
     */
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        value = result
    }

    /**
     * Only the code is kept. The message and the details are dropped.
     */
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        this.errorCode = errorCode
    }

    override fun notImplemented() {
        notImplemented = true
    }
}

/** Sends [method] on [channel] as the Dart side does. */
fun BinaryMessenger.callFromDart(channel: String, method: String, arguments: Map<String, Any?>? = null) =
    DartReply().also { sendFromDart(channel, MethodCall(method, arguments), it) }
