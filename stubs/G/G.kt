// Stand-ins for the camera library's future helpers (outside code, not served by any registry).
package G

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** An async function from an input to a future. */
interface a_2 {
  fun apply(input: Any?): D2.c_2
}

object m {
  /** A future completed with null. */
  val n: D2.c_2 = D2.c_2().apply { complete(null) }
}

/**
 * Kind 1: completes the completer with [resultFuture]'s value, or with null when it has not come
 * after [timeoutMillis].
 */
class f_2(
  val resultFuture: D2.c_2,
  val scheduler: ScheduledExecutorService,
  val timeoutMillis: Long,
  val kind: Int,
) : f0.j_2 {
  override fun s(future: f0.i_2): Any {
    resultFuture.whenComplete { value, _ -> future.b(value) }
    scheduler.schedule({ future.b(null) }, timeoutMillis, TimeUnit.MILLISECONDS)
    return "TimeoutFuture[$timeoutMillis ms]"
  }
}
