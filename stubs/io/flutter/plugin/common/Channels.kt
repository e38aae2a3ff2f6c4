// Stand-in for the Flutter engine's messenger and channels (the host program is not rebuilt).
// Messages pass as objects, with no codec: the Dart side is played by whoever holds the messenger,
// calling the host's handlers in [BinaryMessenger.handlers] and answering in [BinaryMessenger.dart].
package io.flutter.plugin.common

class BinaryMessenger {
  /** The host's handlers (G3.m or G3.b_2) by channel name. */
  val handlers = HashMap<String, Any>()

  /** The Dart side's handlers by channel name: each turns a message into its reply. */
  val dart = HashMap<String, (Any?) -> Any?>()

  /** Sends [message] to the Dart side; [reply] hears its answer, or null when it has no handler. */
  fun send(channel: String, message: Any?, reply: G3.c_2) {
    reply.g(dart[channel]?.invoke(message))
  }

  fun setHandler(channel: String, handler: Any?) {
    if (handler == null) handlers.remove(channel) else handlers[channel] = handler
  }
}

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
  fun setMethodCallHandler(handler: G3.m?) = messenger.setHandler(name, handler)
}

class BasicMessageChannel(val messenger: BinaryMessenger, val name: String) {
  fun setMessageHandler(handler: G3.b_2?) = messenger.setHandler(name, handler)

  fun send(message: Any?, reply: G3.c_2) = messenger.send(name, message, reply)
}
