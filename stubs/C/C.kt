// Stand-ins for camera library classes (outside code, not served by any registry): plain classes
// holding what the app reads, doing the small work that a device would.
package C

/** An image reader: its queued images, newest last. */
class q0_2 {
  val images = ArrayDeque<Any>()
  var closed = false

  /** The newest image or null, dropping the older ones. */
  fun acquireLatestImage(): Any? {
    check(!closed) { "ImageReader is closed" }
    return images.lastOrNull().also { images.clear() }
  }
}

/** Hears that an image reader has an image available. */
interface p0_2 {
  fun a(image: q0_2)
}

/** A session config holder and its builder [b]. */
class N0_2 {
  val b = SessionConfigBuilder()
}

class SessionConfigBuilder {
  /** The tag bundle of the session's captures. */
  val g: Any = A0_2()
  val callbacks = ArrayList<T.N_2>()

  /** Adds a repeating capture callback. */
  fun b(callback: T.N_2) {
    callbacks.add(callback)
  }
}

/** A mutable tag bundle. */
class A0_2 {
  val a: MutableMap<String, Any?> = HashMap()
}

/** A capture session: the still captures submitted and not yet ended, in order. */
class V_2 {
  val captures = ArrayList<p.P_2>()

  fun b(capture: p.P_2) {
    captures.add(capture)
  }
}

/** A camera: release() counts and answers [released], which the device completes. */
class H_2 {
  var releases = 0
  val released = D2.c_2()

  fun release(): D2.c_2 {
    releases++
    return released
  }
}

/** Mutable options. */
open class y0_2 {
  val options = LinkedHashMap<Any?, Any?>()

  fun y(option: Any?, priority: Y_2, value: Any?) {
    options[option] = value
  }
}

enum class Y_2 { ALWAYS_OVERRIDE }

/** Immutable options. */
class E0_2(val options: Map<Any?, Any?>) {
  companion object {
    fun v(options: y0_2) = E0_2(LinkedHashMap(options.options))
  }
}
