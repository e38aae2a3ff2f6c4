// Stand-in for a merged lambda of the camera library (outside code, not served by any registry).
package B0

import java.util.concurrent.atomic.AtomicBoolean

/** Kind 9: on cancel of a stream update, sets the flag and removes the capture callback. */
class n_2(val flag: AtomicBoolean, val builder: C.N0_2, val callback: T.N_2, val kind: Int) : Runnable {
  override fun run() {
    flag.set(true)
    builder.b.callbacks.remove(callback)
  }
}
