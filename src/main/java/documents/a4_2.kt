/*
 * Adapts a resolver that receives a completer into that completer's future.
 */
package documents

/** The future from a resolver. */
object a4_2 {
  /**
   * Hands a new completer to [resolver] and answers the completer's future, tagged with the
   * resolver's answer; a throw from the resolver fails the future.
   */
  fun a(resolver: f0.j_2): D2.c_2 {
    val completer = f0.i_2()
    try {
      completer.m.tag = resolver.s(completer)
    } catch (e: Exception) {
      // Only Exception is caught, so an Error thrown by s propagates to the caller.
      completer.m.completeExceptionally(e)
    }
    return completer.m
  }
}
