// Stand-in for the camera library's audio source (outside code, not served by any registry).
package W

import java.util.concurrent.Executor

class d_2(val a: Executor) {
  var released = false
}
