/*
 * Holds the error type and reply shape of pigeon calls. ResultDispatcher folds a Result into the
 * list the Dart side decodes: one item on success, and code, message and details on failure.
 * PendingCallback and the two typealiases only name the pieces that carry an outcome.
 */
package app.pigeon

import android.util.Log
import io.flutter.plugin.common.BasicMessageChannel

/** An error that keeps the code, message and details that the other side sees. */
class FlutterError(val code: String, override val message: String?, val details: Any?) : Throwable(message)

/** What a pigeon reply reports its outcome to. */
class PendingCallback(val callback: (Result<Unit>) -> Unit)

/** The outcome of an async host call. */
typealias CallResult = Result<Any?>

/** The reply that an outcome is handed to. */
typealias ResultSink = BasicMessageChannel.Reply<Any?>

object ResultDispatcher {
  /** Hands [result] to [sink] in pigeon's shape: [value] on success, else the three-item error list. */
  fun dispatch(result: CallResult, sink: ResultSink) {
    sink.reply(
      result.fold({ listOf(it) }) { exception ->
        if (exception is FlutterError) {
          listOf(exception.code, exception.message, exception.details)
        } else {
          // Any other throwable is reported by class name, toString and a cause-plus-stack-trace
          // string. For example, IllegalStateException("closed") gives IllegalStateException and
          // java.lang.IllegalStateException: closed.
          listOf(
            exception.javaClass.simpleName,
            exception.toString(),
            "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}",
          )
        }
      },
    )
  }
}
