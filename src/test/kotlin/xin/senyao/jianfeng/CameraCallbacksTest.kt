/*
 * Checks MultiCallbackHandler's numbered kinds, each acting on the object it wraps. Most checks
 * run the handler as a resolver through a4_2.a, then assert on the future, its tag and the
 * target's state. Queue is an executor that holds tasks until runAll, so a test can assert both
 * before and after posted work runs. Each test covers one handler entry point: the resolver kinds,
 * the stream-update capture callback, shutdown, apply, and the image and value calls.
 */
package xin.senyao.jianfeng

import app.pigeon.MultiCallbackHandler
import documents.a4_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** MultiCallbackHandler's kinds that the camera library calls, each method's kinds in one test. */
@RunWith(RobolectricTestRunner::class)
class CameraCallbacksTest {
  /** An executor that runs its tasks only when told to. */
  private class Queue : Executor {
    val tasks = ArrayList<Runnable>()

    override fun execute(task: Runnable) {
      tasks.add(task)
    }

    /**
     * Copies and clears the list before running, so tasks queued while these run wait for the next
     * runAll instead of disturbing this iteration.
     */
    fun runAll() = tasks.toList().also { tasks.clear() }.forEach { it.run() }
  }

  /**
   * The handler is passed as the resolver, so its s receives the new completer and whatever s
   * answers becomes the future's tag.
   */
  private fun future(kind: Int, target: Any) = a4_2.a(MultiCallbackHandler(kind, target))

  @Test
  fun resolverKindsActOnTheirTargetAndTagTheFuture() {
    val settable = M.o_2()
    // Kind 4 leaves settable.p holding the completer of the returned future, which is tagged with
    // settable's hash code.
    val settableFuture = future(4, settable)
    assertSame(settable.p!!.m, settableFuture)
    assertEquals("SettableFuture hashCode: ${settable.hashCode()}", settableFuture.tag)
    val surface = M.q_2()
    // Kind 5 stores the completer on surface.w in the same way; no tag is checked.
    assertSame(future(5, surface), surface.w!!.m)
    val listener = p.o_2()
    // Kind 22 stores the completer on listener.c, and the tag embeds the listener's toString in
    // brackets.
    val completed = future(22, listener)
    assertSame(listener.c!!.m, completed)
    assertEquals("RequestCompleteListener[$listener]", completed.tag)
    // Here the future comes from constructing p.T_2 rather than from a4_2.a. Its field b is the
    // future of completer a and carries the tag waitFor3AResult.
    val waiter = p.T_2(E.t_2(19))
    assertSame(waiter.a!!.m, waiter.b)
    assertEquals("waitFor3AResult", waiter.b.tag)
    // A resolver that throws gives a future that has already failed, with no tag set.
    assertTrue(a4_2.a { throw IllegalStateException("no camera") }.isCompletedExceptionally)

    val audioExecutor = Queue()
    val audio = W.d_2(audioExecutor)
    // Kind 10 only posts the release to the audio executor, so neither the release nor the
    // future's completion happens until runAll.
    val released = future(10, audio)
    assertFalse(audio.released || released.isDone)
    audioExecutor.runAll()
    assertTrue(audio.released && released.isDone)

    val precapture = p.J_2(p.CameraControl(v2.s_2.a()))
    // Kind 15 completes its future during the call itself.
    assertTrue(future(15, precapture).isDone && precapture.b.b)

    val postCapture = p.L_2()
    // Kind 16 also completes at once, after exactly one call counted on postCapture.b.i.
    assertTrue(future(16, postCapture).isDone)
    assertEquals(1, postCapture.b.i.calls)

    val session = C.V_2()
    // Kind 17 submits one still capture to the session and stays pending until that capture runs.
    val still = future(17, session)
    assertFalse(still.isDone)
    session.captures.single().run()
    assertTrue(still.isDone)

    val availabilityExecutor = Queue()
    // Kind 20's future takes the value given to J0.b_2, but only once its executor runs the queued
    // task.
    val availability = future(20, J0.b_2(availabilityExecutor, "available"))
    availabilityExecutor.runAll()
    assertEquals("available", availability.get())
  }

  @Test
  fun streamUpdateCompletesOnItsTaggedCaptureAndACancelRemovesTheCallback() {
    val key = "androidx.camera.video.VideoCapture.streamUpdate"
    val config = C.N0_2()
    val update = future(9, config)
    // Kind 9 adds exactly one repeating capture callback to the session config builder.
    val callback = config.b.callbacks.single()
    val hash = callback.completer.hashCode()
    // The tag is the key plus the completer's hash code in hex; for example, a hash of 255 gives
    // ...streamUpdate[0xff]. The same hash is stored under the key in the builder's tag bundle g.
    assertEquals("$key[0x${Integer.toHexString(hash)}]", update.tag)
    assertEquals(hash, (config.b.g as C.A0_2).a[key])
    // A completed capture whose bundle holds a different value (hash + 1) leaves the future
    // pending; only the matching hash completes it.
    callback.onCaptureCompleted(mapOf(key to hash + 1))
    assertFalse(update.isDone)
    callback.onCaptureCompleted(mapOf(key to hash))
    assertTrue(update.isDone)

    val cancelled = future(9, config)
    // A second update adds its own callback beside the first one.
    assertEquals(2, config.b.callbacks.size)
    cancelled.cancel(false)
    // Cancelling the second future removes only its callback, and the first, already completed,
    // stays registered.
    assertEquals(listOf(callback), config.b.callbacks)
    assertTrue(config.b.callbacks.none { it.completer.m === cancelled })
  }

  @Test
  fun shutdownReleasesEveryCameraOnceAndReusesThePendingDeinit() {
    val executor = Queue()
    val cameraX = w.v_2(executor)
    val (front, back, extra) = listOf(C.H_2(), C.H_2(), C.H_2())
    // Two cameras, keyed "0" and "1", are registered before the first shutdown; extra is added
    // later.
    cameraX.a.b.putAll(mapOf("0" to front, "1" to back))
    // Kind 0 starts one deinit future, kept in cameraX.a.d, and empties the camera map at once.
    val first = future(0, cameraX)
    assertEquals("CameraX shutdownInternal", first.tag)
    val deinit = cameraX.a.d!!
    assertTrue(cameraX.a.b.isEmpty())

    // A camera added while the deinit is pending is released by the second shutdown, which keeps
    // the same deinit future instead of making a new one.
    cameraX.a.b["2"] = extra
    val second = future(0, cameraX)
    assertSame(deinit, cameraX.a.d)
    // Across both calls every camera is released exactly once, and cameraX.n.cleared counts one
    // clear per shutdown.
    assertEquals(listOf(1, 1, 1), listOf(front, back, extra).map { it.releases })
    assertEquals(2, cameraX.n.cleared)

    front.released.complete(null)
    back.released.complete(null)
    // The deinit waits for every released camera, including the one joined later, and resets a.d
    // to null when the last one completes.
    assertFalse(deinit.isDone)
    extra.released.complete(null)
    assertTrue(deinit.isDone)
    assertNull(cameraX.a.d)
    // Both shutdown futures still wait, finishing only when the executor runs its queued work.
    assertFalse(first.isDone || second.isDone)
    executor.runAll()
    assertTrue(first.isDone && second.isDone)

    // With no cameras left, shutdown still completes, again through the executor.
    val empty = future(0, cameraX)
    executor.runAll()
    assertTrue(empty.isDone)
  }

  @Test
  fun applyHandsOnOrWaitsForThe3AResult() {
    // Kind 8's apply returns the future that the wrapped function gives for the input, here one
    // already completed with "frame".
    val next = MultiCallbackHandler(8, E.s_2 { input -> D2.c_2().apply { complete(input) } }).apply("frame")
    assertEquals("frame", next.get())

    val delays = ArrayList<Long>()
    // Records each schedule delay in milliseconds while still scheduling the task for real.
    val scheduler = object : ScheduledThreadPoolExecutor(1) {
      override fun schedule(command: Runnable, delay: Long, unit: TimeUnit) =
        super.schedule(command, delay, unit).also { delays.add(unit.toMillis(delay)) }
    }
    val control = p.CameraControl(v2.s_2.a())
    // Kind 1 with true waits for a result: 2_000_000_000 ns schedules a 2000 ms timeout and adds
    // one listener to control.
    val waiting = MultiCallbackHandler(1, p.Q_2(2_000_000_000L, scheduler, control)).apply(true)
    assertEquals(listOf(2000L), delays)
    val listener = control.listeners.single()
    // A result handed to the listener completes the waiting future with that result and removes
    // the listener.
    listener.a!!.b("converged")
    assertEquals("converged", waiting.get(1, TimeUnit.SECONDS))
    assertTrue(control.listeners.isEmpty())

    // With 1_000_000 ns (1 ms), no result arrives, so the timeout completes the future with null.
    val timedOut = MultiCallbackHandler(1, p.Q_2(1_000_000L, scheduler, control)).apply(true)
    assertNull(timedOut.get(5, TimeUnit.SECONDS))
    scheduler.shutdown()

    // Cleared first, so the emptiness checked below comes from the false and null calls alone.
    control.listeners.clear()
    // For false or null input, apply returns G.m.n itself without waiting or registering a
    // listener.
    assertSame(G.m.n, MultiCallbackHandler(1, p.Q_2(1L, scheduler, control)).apply(false))
    assertSame(G.m.n, MultiCallbackHandler(1, p.Q_2(1L, scheduler, control)).apply(null))
    assertTrue(control.listeners.isEmpty())
  }

  @Test
  fun imagesAreHandedOnAndValuesMapped() {
    val zsl = p.Y0_2()
    val reader = C.q0_2().apply { images.addAll(listOf("old", "newer", "newest")) }
    val zslHandler = MultiCallbackHandler(21, zsl)
    // Kind 21 moves the reader's latest image into zsl.c and drops the older ones. The second call
    // finds the reader empty and adds nothing.
    zslHandler.a(reader)
    zslHandler.a(reader)
    assertEquals(listOf("newest"), zsl.c.images.toList())
    assertTrue(reader.images.isEmpty())
    // A closed reader's acquireLatestImage throws here, yet a returns normally and adds nothing.
    reader.closed = true
    zslHandler.a(reader)
    assertEquals(1, zsl.c.images.size)

    val owner = w.j0_2()
    // Kind 0 on w.j0_2 passes the reader itself on, counted once in owner.n.
    MultiCallbackHandler(0, owner).a(reader)
    assertEquals(1, owner.n)
    assertEquals(listOf(reader), owner.taken)

    // apply_2 maps 41 through the wrapped function to 42.
    assertEquals(42L, MultiCallbackHandler(0, a0.B_2 { it + 1 }).apply_2(41L))
  }
}
