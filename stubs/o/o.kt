// Stand-in for the camera library's Camera2 options (outside code, not served by any registry).
package o

import android.hardware.camera2.CaptureRequest

object a_2 {
  /** The option that holds the value of a CaptureRequest key. */
  fun v(key: CaptureRequest.Key<*>): Any = "camera2.captureRequest.option." + key.name
}
