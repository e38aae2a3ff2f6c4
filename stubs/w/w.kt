// Stand-ins for camera library classes (outside code, not served by any registry): plain classes
// holding what the app reads, doing the small work that a device would.
package w

import java.util.concurrent.Executor

/** An image analysis owner: it counts under [l] and takes images on. */
class j0_2 {
  val l = Any()
  var n = 0
  val taken = ArrayList<C.q0_2>()

  fun i(image: C.q0_2) {
    taken.add(image)
  }
}

/** CameraX: its scheduler [n], camera repository [a] and camera executor [d]. */
class v_2(val d: Executor) {
  val n = Scheduler()
  val a = CameraRepository()
}

class Scheduler {
  var cleared = 0

  /** Drops the pending retries of initialisation. */
  fun e() {
    cleared++
  }
}

class CameraRepository {
  val a = Any()
  val b: MutableMap<String, C.H_2> = LinkedHashMap()
  val c: MutableSet<C.H_2> = HashSet()
  var d: D2.c_2? = null
  var deinitCompleter: f0.i_2? = null
}
