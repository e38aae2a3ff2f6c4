// Stand-in for the camera library's executors (outside code, not served by any registry).
package v2

import java.util.concurrent.Executor

object s_2 {
  /** An executor that runs each task at once on the calling thread. */
  fun a(): Executor = Executor { it.run() }
}
