// Stand-ins for outside code (not served by any registry): B.s_2 and B.l_2 are merged lambdas of
// the camera library, holding only the kinds used.
package B

import w.CameraRepository

/** Kind 9: a camera of the repository finished releasing; the last one completes the deinit. */
class s_2(val kind: Int, val repository: CameraRepository, val camera: C.H_2) : Runnable {
  override fun run() {
    synchronized(repository.a) {
      repository.c.remove(camera)
      if (repository.c.isEmpty()) {
        repository.d = null
        repository.deinitCompleter?.b(null)
        repository.deinitCompleter = null
      }
    }
  }
}

/** Kind 1: the resolver of the repository's deinit future. */
class l_2(val kind: Int, val repository: CameraRepository) : f0.j_2 {
  override fun s(future: f0.i_2): Any {
    synchronized(repository.a) { repository.deinitCompleter = future }
    return "CameraRepository-deinit"
  }
}
