// Stand-in for the Flutter engine's obfuscated messaging interfaces (outside code, not served by
// any registry): a reply, a method-call handler and a message handler.
package G3

/** A reply to a message. */
fun interface c_2 {
  fun g(reply: Any?)
}

/** A method-call handler of a method channel. */
interface m {
  fun p(call: B.i_2, result: F3.j_2)
}

/** A message handler of a basic message channel. */
interface b_2 {
  fun b(message: Any?, result: c_2)
}
