/*
 * Answers Flutter platform calls for two groups of callbacks: camera callbacks, and method-channel
 * calls that reach public documents. Each overridden method branches on `kind` and casts `target`
 * to the type that branch needs. The interface callbacks cover image arrival, Pigeon replies,
 * completer attachment (which returns a debug tag) and future-returning transforms. `onMethodCall`
 * serves document-path, all-files-access, listing, open, share and copy-to-cache requests, and
 * every branch of it answers through `result`. Only `kind` and `target` are held, and both are
 * fixed at construction.
 */
package app.pigeon

import C.A0_2
import C.N0_2

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings

import documents.DocumentListTask

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.concurrent.Executor
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import p.Y0_2

import documents.a4_2
import documents.copyToCache
import documents.openWithViewer
import documents.shareFiles

import xin.senyao.jianfeng.MainActivity

/**
 * `kind` picks the branch in every method and `target` is cast only inside that branch, so a
 * `target` of the wrong type for its `kind` fails with ClassCastException on the first call, not
 * at construction.
 */
class MultiCallbackHandler(val kind: Int, val target: Any?) : BasicMessageChannel.Reply<Any?>, f0.j_2, G.a_2, l.a_2, MethodChannel.MethodCallHandler, C.p0_2 {

  /** The second argument is ignored; only [target] is kept. */
  constructor(kind: Int, unused: Any?, target: Any?) : this(kind, target)

  /**
   * Kind 21 forwards the newest image to `zslControl.c.d`; every other kind bumps the owner's
   * counter and then hands the image to `owner.i`.
   */
  override fun a(image: C.q0_2) {
    when (kind) {
      21 -> {
        val zslControl = target as Y0_2
        try {
          val latest = image.acquireLatestImage()
          // A null result means there is nothing to pass on, so nothing is forwarded.
          if (latest != null) {
            zslControl.c.d(latest)
          }
        } catch (e: IllegalStateException) {
          // Only IllegalStateException is logged and swallowed here; any other exception still
          // propagates to the caller.
          w2.f0_2.c("ZslControlImpl", "Failed to acquire latest image IllegalStateException = ${e.message}")
        }
      }
      else -> {
        val owner = target as w.j0_2
        // The counter changes under the `owner.l` lock, but `owner.i(image)` runs after the lock
        // is released.
        synchronized(owner.l) {
          owner.n++
        }
        owner.i(image)
      }
    }
  }

  override fun apply_2(value: Any?): Any? {
    // `value` must be a non-null Long or the cast throws.
    return (target as a0.B_2).o(value as Long)
  }

  fun dispatchResult(callResult: CallResult) {
    // Two levels of wrapping: `target` is another MultiCallbackHandler, and that handler's
    // `target` is the ResultSink.
    ResultDispatcher.dispatch(callResult, (target as MultiCallbackHandler).target as ResultSink)
  }

  /**
   * The kind 0 branch and the default branch differ only in the channel name and label. A List
   * reply is read as a Pigeon result, while any non-list reply, null included, is reported as a
   * channel error.
   */
  override fun reply(reply: Any?) {
    when (kind) {
      0 -> {
        val callback = (target as PendingCallback).callback
        if (reply is List<*>) {
          // A list of one item or fewer counts as success, and the callback is told so.
          if (reply.size > 1) {
            // Elements 0 and 1 must be Strings; element 2 may be null.
            val error = FlutterError(reply[0] as String, reply[1] as String, reply[2] as String?)
            C.l_2.j(error, "VideoRecordEventStart", callback)
          } else {
            callback(Result.success(Unit))
          }
        } else {
          C.l_2.m(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.VideoRecordEventStart.pigeon_newInstance'.",
            "",
            "VideoRecordEventStart",
            callback,
          )
        }
      }
      else -> {
        // Every kind other than 0 takes this ZoomState path.
        val callback = (target as PendingCallback).callback
        if (reply is List<*>) {
          if (reply.size > 1) {
            val error = FlutterError(reply[0] as String, reply[1] as String, reply[2] as String?)
            C.l_2.j(error, "ZoomState", callback)
          } else {
            callback(Result.success(Unit))
          }
        } else {
          C.l_2.m(
            "channel-error",
            "Unable to establish connection on channel: 'dev.flutter.pigeon.camera_android_camerax.ZoomState.pigeon_newInstance'.",
            "",
            "ZoomState",
            callback,
          )
        }
      }
    }
  }

  /**
   * Each branch answers `result` directly, except the three listing branches, which hand `result`
   * to a DocumentListTask on a new thread and do not answer it themselves.
   */
  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    val activity = target as MainActivity
    when (call.method) {
      "getPublicDocumentsPath" -> {
        try {
          val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)
          // A null directory is returned to Dart as a null path, not as an error.
          result.success(dir?.absolutePath)
        } catch (e: Exception) {
          result.error("PATH", e.message, null)
        }
      }
      "hasAllFilesAccess" -> {
        // Below Android R no all-files-access permission is checked, so the answer is always true
        // there.
        val allow = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          Environment.isExternalStorageManager()
        } else {
          true
        }
        result.success(allow)
      }
      "openAllFilesAccessSettings" -> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          try {
            val intent = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION)
            // The "package:" URI opens the settings page for this app's own package.
            intent.data = Uri.parse("package:" + activity.getPackageName())
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            activity.startActivity(intent)
            // True means the settings screen was launched, not that access was granted.
            result.success(true)
          } catch (e: Exception) {
            result.error("SETTINGS", e.message, null)
          }
        } else {
          // On versions below R nothing is launched and false is returned.
          result.success(false)
        }
      }
      "listPdfDocuments" -> {
        // The integer passed to DocumentListTask (0, 1 or 2) is the only thing that differs
        // between the three listing calls.
        Thread(DocumentListTask(activity, result, 0)).start()
      }
      "listPdfDocumentsMediaStore" -> {
        Thread(DocumentListTask(activity, result, 1)).start()
      }
      "listOfficeDocuments" -> {
        Thread(DocumentListTask(activity, result, 2)).start()
      }
      "openPublicDocumentFile" -> {
        val path = call.argument("path") as String?
        if (path.isNullOrEmpty()) {
          // Both a missing path and an empty path are rejected with code ARG.
          result.error("ARG", "path required", null)
        } else {
          try {
            result.success(openWithViewer(activity, path))
          } catch (e: Exception) {
            result.error("OPEN", e.message, null)
          }
        }
      }
      "sharePublicDocumentFiles" -> {
        val paths = call.argument("paths") as List<*>?
        if (paths.isNullOrEmpty()) {
          result.error("ARG", "paths required", null)
        } else {
          try {
            // The list is cast unchecked to List<String>; success is sent only if shareFiles
            // returns without throwing.
            shareFiles(activity, paths as List<String>)
            result.success(true)
          } catch (e: Exception) {
            result.error("SHARE", e.message, null)
          }
        }
      }
      "materializePdf" -> {
        val uri = call.argument("uri") as String?
        val name = (call.argument("displayName") as String?) ?: "document.pdf"
        // Only `uri` is required, because `displayName` falls back to "document.pdf".
        if (uri == null) {
          result.error("ARG", "uri required", null)
        } else {
          try {
            val path = copyToCache(activity, uri, name)
            if (path != null) {
              result.success(path)
            } else {
              // A null path from copyToCache becomes an IO error with a fixed message, while a
              // thrown exception becomes an IO error carrying its own message.
              result.error("IO", "无法读取该文件", null)
            }
          } catch (e: Exception) {
            result.error("IO", e.message, null)
          }
        }
      }
      "materializeDocument" -> {
        val uri = call.argument("uri") as String?
        val name = (call.argument("displayName") as String?) ?: "document"
        if (uri == null) {
          result.error("ARG", "uri required", null)
        } else {
          try {
            val path = copyToCache(activity, uri, name)
            if (path != null) {
              result.success(path)
            } else {
              result.error("IO", "无法读取该文件", null)
            }
          } catch (e: Exception) {
            result.error("IO", e.message, null)
          }
        }
      }
      else -> {
        // Any method name not matched above is answered through result.notImplemented().
        result.notImplemented()
      }
    }
  }

  /**
   * Each kind stores or uses the given completer and returns a descriptive tag string.
   */
  override fun s(future: f0.i_2): Any {
    when (kind) {
      4 -> {
        val settable = target as M.o_2
        settable.p = future
        return "SettableFuture hashCode: ${settable.hashCode()}"
      }
      5 -> {
        (target as M.q_2).w = future
        return "SurfaceOutputImpl close future complete"
      }
      9 -> {
        val builder = target as N0_2
        val hash = future.hashCode()
        (builder.b.g as A0_2).a.put("androidx.camera.video.VideoCapture.streamUpdate", hash)
        // The same flag is shared by the listener and by the callback added to the future.
        val atomicBoolean = AtomicBoolean(false)
        val listener = T.N_2(atomicBoolean, future, builder)
        future.a(B0.n_2(atomicBoolean, builder, listener, 9), v2.s_2.a())
        builder.b.b(listener)
        // For a hash of 0x1f the tag reads
        // "androidx.camera.video.VideoCapture.streamUpdate[0x1f]".
        return "%s[0x%x]".format("androidx.camera.video.VideoCapture.streamUpdate", future.hashCode())
      }
      10 -> {
        val source = target as W.d_2
        source.a.execute(T.M_2(5, source, future))
        return "AudioSource-release"
      }
      15 -> {
        val preCapture = target as p.J_2
        preCapture.a.h.e(future)
        preCapture.b.b = true
        return "AePreCapture"
      }
      16 -> {
        (target as p.L_2).b.i.c()
        // The future is completed with null right away, on the calling thread, after `c()`
        // returns.
        future.b(null)
        return "invokePostCaptureFuture"
      }
      17 -> {
        (target as C.V_2).b(p.P_2(0, future))
        return "submitStillCapture"
      }
      19 -> {
        (target as p.T_2).a = future
        return "waitFor3AResult"
      }
      20 -> {
        val availability = target as J0.b_2
        (availability.m as Executor).execute(T.M_2(24, availability, future))
        return "FetchData for CameraAvailability"
      }
      22 -> {
        val listener = target as p.o_2
        listener.c = future
        return "RequestCompleteListener[$listener]"
      }
      else -> {
        val cameraX = target as w.v_2
        // `cameraX.n.e()` runs before the repository lock is taken.
        cameraX.n.e()
        val repository = cameraX.a
        val deinitFuture: D2.c_2 = synchronized(repository.a) {
          // With no cameras held, the existing pending future is reused if there is one, otherwise
          // `G.m.n`.
          if (repository.b.isEmpty()) {
            repository.d ?: G.m.n
          } else {
            var pending = repository.d
            if (pending == null) {
              // The pending future is created once and stored in `d`, so later calls return the
              // same one.
              pending = a4_2.a(B.l_2(1, repository))
              repository.d = pending
            }
            // Cameras are copied into `c` before release is requested on each one, and `b` is
            // emptied only after the loop.
            repository.c.addAll(repository.b.values)
            for (camera in repository.b.values) {
              camera.release().a(B.s_2(9, repository, camera), v2.s_2.a())
            }
            repository.b.clear()
            pending
          }
        }
        // Once deinit finishes, the follow-up task runs on the `cameraX.d` executor.
        deinitFuture.a(T.M_2(29, cameraX, future), cameraX.d)
        return "CameraX shutdownInternal"
      }
    }
  }

  /**
   * Kind 8 delegates to `g`; every other kind builds a result-wait future only when `input` is
   * true.
   */
  override fun apply(input: Any?): D2.c_2 {
    when (kind) {
      8 -> return (target as E.s_2).g(input) as D2.c_2
      else -> {
        val pipeline = target as p.Q_2
        // A null input is treated like false.
        val enabled = input as Boolean?
        val future: D2.c_2
        if (enabled == true) {
          val timeoutNanos = pipeline.g
          val scheduler: ScheduledExecutorService = pipeline.c
          val cameraControl = pipeline.d
          val checker = E.t_2(19)
          // Conversion truncates: 2_000_000_000 ns gives 2000 ms, and 1_500_000 ns gives 1 ms.
          val toMillis = TimeUnit.NANOSECONDS.toMillis(timeoutNanos)
          val resultListener = p.T_2(checker)
          cameraControl.r(resultListener)
          val removal = T.M_2(23, cameraControl, resultListener)
          val executor = cameraControl.c
          val resultFuture = resultListener.b
          // The T.M_2 task is attached to the listener's future, so it runs on `cameraControl.c`
          // when that future finishes.
          resultFuture.m.a(removal, executor)
          future = a4_2.a(G.f_2(resultFuture, scheduler, toMillis, 1))
        } else {
          // The false-or-null case returns `G.m.n` with no listener registered.
          future = G.m.n
        }
        return future
      }
    }
  }
}
