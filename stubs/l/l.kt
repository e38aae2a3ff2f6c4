// Stand-in for the camera library's function interface (outside code, not served by any registry).
package l

interface a_2 {
  fun apply_2(value: Any?): Any?
}
