/*
 * Registers the VideoCapture pigeon handlers and sends pigeon_newInstance messages that announce
 * native objects to the Dart side. A PigeonRegistrar pairs the messenger with one InstanceManager,
 * so every API built on it reads and writes the same identifiers. setUp must run before the Dart
 * side calls the three VideoCapture methods. The new-instance sends need no setup; they hand the
 * Dart side's answer to a MultiCallbackHandler that wraps the caller's callback.
 */
package app.pigeon

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger

/** The instances that the Dart side's identifiers stand for. */
class InstanceManager {
  /**
   * Keyed by the Dart side's identifier, and each identifier may be added only once.
   */
  val instances = HashMap<Long, Any>()

  fun addInstance(identifier: Long, instance: Any) {
    // Adding an identifier a second time throws IllegalArgumentException, which reaches the Dart
    // side as an error list.
    require(identifier !in instances) { "Identifier has already been added: $identifier" }
    instances[identifier] = instance
  }
}

/** The messenger and instance manager that the camera pigeon APIs share. */
class PigeonRegistrar(val messenger: BinaryMessenger) {
  /**
   * There is one manager per registrar, so APIs sharing a registrar resolve the same identifiers.
   */
  val instanceManager = InstanceManager()
}

/** The VideoCapture pigeon API and the Dart-side instances that the camera library announces. */
class VideoCaptureApi(val registrar: PigeonRegistrar) {
  /** Registers VideoCaptureHandler on the withOutput (kind 0), getOutput (1) and setTargetRotation (2) channels. */
  fun setUp() {
    // The index in this list becomes the handler's kind, so reordering the names changes which
    // kind each channel's handler gets.
    listOf("withOutput", "getOutput", "setTargetRotation").forEachIndexed { kind, method ->
      BasicMessageChannel<Any?>(registrar.messenger, "dev.flutter.pigeon.camera_android_camerax.VideoCapture.$method")
        .setMessageHandler(VideoCaptureHandler(this, kind))
    }
  }

  /** Tells the Dart side of a new VideoRecordEventStart; the camera library's observers call it. */
  fun newVideoRecordEventStart(identifier: Long, callback: (Result<Unit>) -> Unit) =
    newInstance("VideoRecordEventStart", listOf(identifier), MultiCallbackHandler(0, PendingCallback(callback)))

  /** Tells the Dart side of a new ZoomState; the camera library's observers call it. */
  fun newZoomState(identifier: Long, minZoomRatio: Double, maxZoomRatio: Double, callback: (Result<Unit>) -> Unit) =
    newInstance("ZoomState", listOf(identifier, minZoomRatio, maxZoomRatio), MultiCallbackHandler(1, PendingCallback(callback)))

  /**
   * The channel is per Dart type; for example, ZoomState sends on ...ZoomState.pigeon_newInstance.
   * The message is the identifier followed by the type's fields.
   */
  private fun newInstance(api: String, message: List<Any?>, reply: BasicMessageChannel.Reply<Any?>) =
    BasicMessageChannel<Any?>(registrar.messenger, "dev.flutter.pigeon.camera_android_camerax.$api.pigeon_newInstance")
      .send(message, reply)
}
