// Stand-ins for camera library classes (outside code, not served by any registry).
package M

/** A settable future's holder. */
class o_2 {
  var p: f0.i_2? = null
}

/** A surface output: its close completer. */
class q_2 {
  var w: f0.i_2? = null
}
