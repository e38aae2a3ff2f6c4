// Stand-ins for camera library classes (outside code, not served by any registry).
package E

/** An async step: g hands its input to the function that the library gave it. */
class s_2(val g: (Any?) -> Any?)

/** Kind 19: the checker of the 3A result that a capture-result listener waits for. */
class t_2(val kind: Int)
