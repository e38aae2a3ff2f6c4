/*
 * Fails a pigeon callback's Result, either with the given throwable or with a FlutterError built
 * from code, message and details.
 */
package C

import app.pigeon.FlutterError

/** Reports the failure of a pigeon call to its callback. */
object l_2 {
  fun j(error: Throwable, apiName: String, callback: (Result<Unit>) -> Unit) {
    callback(Result.failure(error))
  }

  fun m(code: String, message: String?, details: Any?, apiName: String, callback: (Result<Unit>) -> Unit) {
    callback(Result.failure(FlutterError(code, message, details)))
  }
}
