// Stand-in for the Flutter engine's method channels: no codec and no Dart. The host's side delivers a
// call with BinaryMessenger.send, straight to the handler registered for that channel, and reads the
// handler's answer from the Reply it gets back.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler) {
        messenger.handlers[name] = handler
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Delivers [method] with [arguments] on [channel], as the Dart side would; a channel with no handler is not implemented. */
    fun send(channel: String, method: String, arguments: Any?): Reply = Reply().also {
        handlers[channel]?.onMethodCall(MethodCall(method, arguments), it) ?: it.notImplemented()
    }
}

/** What the Dart side gets back: [value] on success, else the error's [code] and [message]. */
class Reply : MethodChannel.Result {
    @Volatile var answered = false
        private set
    var value: Any? = null
        private set
    var code: String? = null
        private set
    var message: String? = null
        private set

    override fun success(result: Any?) { value = result; answered = true }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        code = errorCode; message = errorMessage; answered = true
    }

    override fun notImplemented() = error("notImplemented", "not implemented", null)

    override fun toString() = if (code == null) "success: $value" else "error $code: $message"
}
