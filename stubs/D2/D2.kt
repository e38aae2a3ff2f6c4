// Stand-in for the camera library's listenable future (outside code, not served by any registry):
// a CompletableFuture whose listeners run on the executor they name once it is done.
package D2

import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor

open class c_2 : CompletableFuture<Any?>() {
  /** The tag that the future's resolver answered. */
  var tag: Any? = null

  /** The future underneath, where listeners attach. */
  val m: c_2
    get() = this

  fun a(listener: Runnable, executor: Executor) {
    whenComplete { _, _ -> executor.execute(listener) }
  }
}
