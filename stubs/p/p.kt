// Stand-ins for camera library classes (outside code, not served by any registry): plain classes
// holding what the app reads, doing the small work that a device would.
package p

import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService

/** The ZSL control: its image ring [c]. */
class Y0_2 {
  val c = ImageRing()
}

class ImageRing {
  val images = ArrayDeque<Any>()

  fun d(image: Any) {
    images.addLast(image)
  }
}

/** A capture-result listener waiting for the result that [checker] accepts; [b] its future. */
class T_2(val checker: E.t_2) {
  var a: f0.i_2? = null
  val b: D2.c_2 = documents.a4_2.a(app.pigeon.MultiCallbackHandler(19, this))
}

/** A capture request's complete listener. */
class o_2 {
  var c: f0.i_2? = null
}

/** The AE precapture step: the camera control [a] and its state [b]. */
class J_2(val a: CameraControl) {
  val b = PrecaptureState()
}

class PrecaptureState {
  var b = false
}

/** A camera control, running its work on [c]. */
class CameraControl(val c: Executor) {
  val h = FocusMetering()
  val listeners = ArrayList<T_2>()

  /** Adds a capture-result listener. */
  fun r(listener: T_2) {
    listeners.add(listener)
  }
}

/** Focus and metering: the AE precapture triggers, completed once the device has run them. */
class FocusMetering {
  fun e(completer: f0.i_2) {
    completer.b(null)
  }
}

/** The post-capture step: its capture [b]. */
class L_2 {
  val b = StillCapture()
}

class StillCapture {
  val i = PostCapture()
}

class PostCapture {
  var calls = 0

  fun c() {
    calls++
  }
}

/** Kind 0: the end of a still capture, completing its completer. */
class P_2(val kind: Int, val completer: f0.i_2) : Runnable {
  override fun run() {
    completer.b(null)
  }
}

/** The 3A wait of a capture pipeline: timeout [g] in ns, scheduler [c], camera control [d]. */
class Q_2(val g: Long, val c: ScheduledExecutorService, val d: CameraControl)
