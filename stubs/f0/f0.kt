// Stand-in for the camera library's completer and resolver (outside code, not served by any
// registry).
package f0

import java.util.concurrent.Executor

/** A completer: sets the future [m] it owns. */
class i_2 {
  val m = D2.c_2()

  /** Sets the future's value; false when it was already done. */
  fun b(value: Any?): Boolean = m.complete(value)

  /** Runs [runnable] on [executor] when the future is cancelled. */
  fun a(runnable: Runnable, executor: Executor) {
    m.whenComplete { _, _ -> if (m.isCancelled) executor.execute(runnable) }
  }
}

/** A resolver: hands a completer on and answers the future's tag. */
fun interface j_2 {
  fun s(future: i_2): Any
}
