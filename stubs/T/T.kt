// Stand-ins for camera library classes (outside code, not served by any registry): VideoCapture and
// its builder, and merged lambdas holding only the kinds used.
package T

import java.util.concurrent.atomic.AtomicBoolean

/** Kind 5: releases an audio source, then completes; 23: removes a capture-result listener from
 * its camera control; 24: completes with the camera availability's data; 29: finishes the CameraX
 * shutdown and completes. */
class M_2(val kind: Int, val source: Any, val completer: Any) : Runnable {
  override fun run() {
    when (kind) {
      5 -> {
        (source as W.d_2).released = true
        (completer as f0.i_2).b(null)
      }
      23 -> (source as p.CameraControl).listeners.remove(completer)
      24 -> (completer as f0.i_2).b((source as J0.b_2).data)
      else -> (completer as f0.i_2).b(null)
    }
  }
}

/** A repeating capture callback that completes [completer] on the capture tagged with its hash. */
class N_2(val flag: AtomicBoolean, val completer: f0.i_2, val builder: C.N0_2) {
  fun onCaptureCompleted(tags: Map<String, Any?>) {
    if (!flag.get() && tags["androidx.camera.video.VideoCapture.streamUpdate"] == completer.hashCode()) {
      completer.b(null)
    }
  }
}

/** A video output. */
class V_2

/** VideoCapture's builder: its mutable options [m_2] hold the output. */
class O_2(output: V_2) {
  val m_2 = C.y0_2().apply { y(OUTPUT, C.Y_2.ALWAYS_OVERRIDE, output) }

  companion object {
    const val OUTPUT = "camerax.video.VideoCapture.videoOutput"
  }
}

/** A VideoCapture use case: its config, target rotation and the transforms it sent. */
class T_2(val config: U.a_2) {
  var rotation = 0
  val transforms = ArrayList<Int>()

  fun L(): Any? = config.config.options[O_2.OUTPUT]

  /** Sets the target rotation; true when it changed. */
  fun B(rotation: Int): Boolean {
    if (rotation == this.rotation) return false
    this.rotation = rotation
    return true
  }

  /** Sends the transform for the current rotation. */
  fun P() {
    transforms.add(rotation)
  }
}
