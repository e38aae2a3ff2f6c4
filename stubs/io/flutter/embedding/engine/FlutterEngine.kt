// Stand-in for the Flutter engine (the host program is not rebuilt): it only holds the messenger
// between the host's handlers and the Dart side.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * The real engine needs a Context.
 */
class FlutterEngine {
  val dartExecutor = DartExecutor()
}

class DartExecutor {
  val binaryMessenger = BinaryMessenger()
}
