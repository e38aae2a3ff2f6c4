// Stand-in for the camera library's logger (outside code, not served by any registry).
package w2

import android.util.Log

object f0_2 {
  fun c(tag: String, message: String) {
    Log.w(tag, message)
  }
}
