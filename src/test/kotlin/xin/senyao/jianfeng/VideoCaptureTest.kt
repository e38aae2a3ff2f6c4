/*
 * Exercises the VideoCapture pigeon channels as the Dart side would, through Host.message, along
 * with the reply paths around them. Instances made by withOutput are read back from the
 * registrar's InstanceManager, reached through the VideoCaptureHandler registered on the channel.
 * A throw inside a call comes back as an error list. newInstance sends report their outcome to the
 * callback, and dispatchResult turns a Result into the reply list.
 */
package xin.senyao.jianfeng

import android.util.Range
import app.pigeon.FlutterError
import app.pigeon.MultiCallbackHandler
import app.pigeon.PigeonRegistrar
import app.pigeon.VideoCaptureApi
import app.pigeon.VideoCaptureHandler
import io.flutter.plugin.common.BasicMessageChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The VideoCapture pigeon API through MainActivity's channels, and the pigeon replies. */
@RunWith(RobolectricTestRunner::class)
class VideoCaptureTest {
  private val host = Host()
  /**
   * The option key under which withOutput puts a given frame-rate range.
   */
  private val fpsOption = "camera2.captureRequest.option.android.control.aeTargetFpsRange"

  @Test
  fun videoCaptureIsCreatedReadAndRotated() {
    val output = T.V_2()
    val range = Range(15, 30)
    // withOutput takes an identifier, an output and an optional range, and replies [null].
    // Identifier 1 gets the range; identifier 2 gets none.
    assertEquals(listOf(null), host.message("VideoCapture.withOutput", listOf(1L, output, range)))
    assertEquals(listOf(null), host.message("VideoCapture.withOutput", listOf(2L, output, null)))
    // The instance manager is where the Dart side's identifiers are decoded.
    val handler = host.messenger.handlers["dev.flutter.pigeon.camera_android_camerax.VideoCapture.withOutput"]
    val instances = (handler as VideoCaptureHandler).api.registrar.instanceManager.instances
    val withRange = instances[1L] as T.T_2
    assertEquals(range, withRange.config.config.options[fpsOption])
    // A null range leaves the option out rather than storing null.
    assertFalse(fpsOption in (instances[2L] as T.T_2).config.config.options)

    // getOutput replies the output that was given to withOutput, as a one-item list.
    assertEquals(listOf(output), host.message("VideoCapture.getOutput", listOf(withRange)))

    // Rotation 0 records no transform.
    assertEquals(listOf(null), host.message("VideoCapture.setTargetRotation", listOf(withRange, 0L)))
    assertEquals(emptyList<Int>(), withRange.transforms)
    // 3 is sent twice but recorded once, so setting the current rotation again records nothing.
    host.message("VideoCapture.setTargetRotation", listOf(withRange, 3L))
    host.message("VideoCapture.setTargetRotation", listOf(withRange, 3L))
    assertEquals(listOf(3), withRange.transforms)
  }

  @Test
  fun aThrowInsideACallIsRepliedAsAnErrorList() {
    // The first call takes identifier 1, so the second trips InstanceManager's require.
    host.message("VideoCapture.withOutput", listOf(1L, T.V_2(), null))
    val reply = host.message("VideoCapture.withOutput", listOf(1L, T.V_2(), null)) as List<*>
    // The reply items are the class name, then toString, then a Cause/Stacktrace string; the cause
    // is null here.
    assertEquals("IllegalArgumentException", reply[0])
    assertEquals("java.lang.IllegalArgumentException: Identifier has already been added: 1", reply[1])
    assertTrue((reply[2] as String).startsWith("Cause: null, Stacktrace: java.lang.IllegalArgumentException"))
  }

  @Test
  fun newInstanceRepliesReachTheCallback() {
    // A second API on the same messenger only sends, so it needs no setUp.
    val api = VideoCaptureApi(PigeonRegistrar(host.messenger))
    val heard = ArrayList<Result<Unit>>()
    val channel = "dev.flutter.pigeon.camera_android_camerax.VideoRecordEventStart.pigeon_newInstance"
    // There is no Dart listener yet, so the callback gets a channel-error FlutterError whose
    // message names the channel.
    api.newVideoRecordEventStart(7L) { heard.add(it) }
    // The listener set here checks that the message is the identifier alone and replies [null],
    // which the callback hears as success.
    host.messenger.dart[channel] = { message -> assertEquals(listOf(7L), message); listOf(null) }
    api.newVideoRecordEventStart(7L) { heard.add(it) }
    // A three-item reply is an error, and its first item becomes the FlutterError's code.
    host.messenger.dart["dev.flutter.pigeon.camera_android_camerax.ZoomState.pigeon_newInstance"] =
      { listOf("bad-state", "no camera", null) }
    api.newZoomState(8L, 1.0, 4.0) { heard.add(it) }

    val channelError = heard[0].exceptionOrNull() as FlutterError
    assertEquals("channel-error", channelError.code)
    assertTrue(channelError.message!!.contains(channel))
    assertTrue(heard[1].isSuccess)
    assertEquals("bad-state", (heard[2].exceptionOrNull() as FlutterError).code)
  }

  @Test
  fun dispatchResultRepliesWithTheValueOrTheErrorList() {
    val replies = ArrayList<Any?>()
    // Two handlers are wrapped around one Reply, and dispatchResult reaches that Reply in
    // ResultDispatcher's shape.
    val dispatcher = MultiCallbackHandler(0, MultiCallbackHandler(0, BasicMessageChannel.Reply<Any?> { replies.add(it) }))
    dispatcher.dispatchResult(Result.success(5L))
    dispatcher.dispatchResult(Result.failure(FlutterError("code", "message", "details")))
    dispatcher.dispatchResult(Result.failure(IllegalStateException("closed")))
    assertEquals(listOf(5L), replies[0])
    assertEquals(listOf("code", "message", "details"), replies[1])
    // Only the first two items are compared, since the third holds a stack trace.
    assertEquals(listOf("IllegalStateException", "java.lang.IllegalStateException: closed"), (replies[2] as List<*>).take(2))
  }
}
