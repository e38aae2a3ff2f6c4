/*
 * Serves three Pigeon video-capture messages, with `kind` choosing which one. Each message arrives
 * as a list, and the handler replies with a one-item list on success or a three-item list on
 * error. Kind 0 builds a capture object and registers it under an identifier supplied by Dart; the
 * other two kinds act on an existing capture object passed in the message.
 */
package app.pigeon

import C.E0_2
import C.y0_2

import android.hardware.camera2.CaptureRequest
import android.util.Log
import android.util.Range

import io.flutter.plugin.common.BasicMessageChannel

/**
 * One instance serves exactly one message type, chosen by `kind`.
 */
class VideoCaptureHandler(
  val api: VideoCaptureApi,
  val kind: Int,
) : BasicMessageChannel.MessageHandler<Any?> {

  override fun onMessage(message: Any?, result: BasicMessageChannel.Reply<Any?>) {
    when (kind) {
      0 -> {
        val args = message as List<Any?>
        // Arguments are the identifier, the video output and an optional fps range.
        val identifier = args[0] as Long
            val videoOutput = args[1] as T.V_2
        val fpsRange = args[2] as Range<*>?
            val response: List<Any?> = try {
          val instanceManager = api.registrar.instanceManager
          val builder = T.O_2(videoOutput)
          val sessionConfig: y0_2 = builder.m_2
            if (fpsRange != null) {
                // The fps option is set, with ALWAYS_OVERRIDE, only when a range was sent;
                // otherwise the config is left without it.
                sessionConfig.y(o.a_2.v(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE), C.Y_2.ALWAYS_OVERRIDE, fpsRange)
            }
          // The new object is stored under the Dart-supplied identifier so later messages can
          // refer to it.
          instanceManager.addInstance(identifier, T.T_2(U.a_2(E0_2.v(sessionConfig))))
          // A one-element list holding null signals success with no return value.
          listOf(null)
        } catch (exception: Throwable) {
          // A FlutterError keeps its own code, message and details; any other throwable is
          // reported as its class name, its text, and its cause plus stack trace.
          if (exception is FlutterError) {
            listOf(exception.code, exception.message, exception.details)
          } else {
            listOf(
              exception.javaClass.simpleName,
              exception.toString(),
              "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}",
            )
          }
        }
        // `reply` is called exactly once per message, on both the success and the error path.
        result.reply(response)
      }
      1 -> {
        val args = message as List<Any?>
        val videoCapture = args[0] as T.T_2
        val response: List<Any?> = try {
          // The value returned by `L()` is sent back as the single success element.
          listOf(videoCapture.L())
        } catch (exception: Throwable) {
          if (exception is FlutterError) {
            listOf(exception.code, exception.message, exception.details)
          } else {
            listOf(
              exception.javaClass.simpleName,
              exception.toString(),
              "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}",
            )
          }
        }
        result.reply(response)
      }
      else -> {
        val args = message as List<Any?>
        val videoCapture = args[0] as T.T_2
        // The rotation arrives as a Long and is narrowed with `toInt()` before use.
        val rotation = args[1] as Long
        val response: List<Any?> = try {
          if (videoCapture.B(rotation.toInt())) {
            // `P()` is called only when `B` reports true for the new rotation.
            videoCapture.P()
          }
          listOf(null)
        } catch (exception: Throwable) {
          if (exception is FlutterError) {
            listOf(exception.code, exception.message, exception.details)
          } else {
            listOf(
              exception.javaClass.simpleName,
              exception.toString(),
              "Cause: ${exception.cause}, Stacktrace: ${Log.getStackTraceString(exception)}",
            )
          }
        }
        result.reply(response)
      }
    }
  }
}
