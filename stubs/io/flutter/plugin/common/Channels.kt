// Stand-in for the Flutter engine's messenger, channels and method calls (the host program is not
// rebuilt). Messages pass as objects, with no codec: the Dart side is played by whoever holds the
// messenger, calling the host's handlers in [BinaryMessenger.handlers] and answering in
// [BinaryMessenger.dart].
package io.flutter.plugin.common

class BinaryMessenger {
  /** The host's handlers (method-call or message handlers) by channel name. */
  val handlers = HashMap<String, Any>()

  /** The Dart side's handlers by channel name: each turns a message into its reply. */
  val dart = HashMap<String, (Any?) -> Any?>()

  /** Sends [message] to the Dart side; [reply] hears its answer, or null when it has no handler. */
  fun <T> send(channel: String, message: T?, reply: BasicMessageChannel.Reply<T>) {
    // Replies at once on the caller's thread, while Flutter delivers replies asynchronously.
    @Suppress("UNCHECKED_CAST")
    reply.reply(dart[channel]?.invoke(message) as T?)
  }

  fun setHandler(channel: String, handler: Any?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler
  }
}

/** A method call: its method name and arguments. */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
  /** The argument under [key] of a map of arguments, or null. */
  fun argument(key: String): Any? = (arguments as Map<*, *>?)?.get(key)
}

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
  interface Result {
    fun success(result: Any?)

    fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

    fun notImplemented()
  }

  interface MethodCallHandler {
    fun onMethodCall(call: MethodCall, result: Result)
  }

  /**
   * Stores the handler itself, while Flutter wraps it to decode calls with the channel's codec.
   */
  fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setHandler(name, handler)
}

class BasicMessageChannel<T>(val messenger: BinaryMessenger, val name: String) {
  fun interface Reply<T> {
    fun reply(reply: T?)
  }

  interface MessageHandler<T> {
    fun onMessage(message: T?, reply: Reply<T>)
  }

  fun setMessageHandler(handler: MessageHandler<T>?) = messenger.setHandler(name, handler)

  fun send(message: T?, reply: Reply<T>) = messenger.send(name, message, reply)
}
