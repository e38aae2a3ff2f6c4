// Stand-in for the Flutter engine's method-call result (outside code, not served by any registry).
package F3

interface j_2 {
  /** Success with a value. */
  fun c(value: Any?)

  /** An error with its code, message and details. */
  fun b(code: String, message: String?, details: Any?)

  /** The method is not implemented. */
  fun a()
}
