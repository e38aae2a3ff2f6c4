/*
 * Gives the tests a started MainActivity on fake storage and calls its registered handlers
 * directly, in place of a Dart engine. call blocks the test thread, idling the main looper until
 * the Answer has text, because an answer may be posted to the main looper from another thread.
 * message reads the pigeon reply right after the handler returns. Answer records the outcome:
 * value and delivering thread for success, and a text line for every outcome.
 */
package xin.senyao.jianfeng

import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.content.ContentValues
import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.file.Files

/**
 * The host's part under Robolectric: emulated storage (root with Documents under it, all-files
 * access granted, an empty media index), MainActivity started on it, and the Dart side calling
 * MainActivity's channels.
 */
class Host {
  /**
   * Each Host gets a fresh temporary directory, so tests share no files.
   */
  val root: File = Files.createTempDirectory("storage").toFile()
  val documents: File
  val activity: MainActivity
  val messenger get() = activity.flutterEngine!!.dartExecutor.binaryMessenger

  init {
    // Storage is faked before the activity is built, pointing both the external root and the
    // public root at root.
    ShadowEnvironment.addExternalDir("emulated")
    ShadowEnvironment.setExternalStorageDirectory(root.toPath())
    ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath())
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    // Resolves to root/Documents and is created, so files can be written into it at once.
    documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).apply { mkdirs() }
    // setup() runs the activity through create, start and resume before it is handed back.
    activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
  }

  /** Writes [text] to [name] under [dir], last modified at [modifiedMs]. */
  fun file(name: String, modifiedMs: Long, text: String = name, dir: File = documents) =
    File(dir, name).apply { parentFile.mkdirs(); writeText(text); setLastModified(modifiedMs) }

  /** Adds a row to the device's media index. */
  fun mediaRow(name: String, mime: String, modifiedSec: Long, relativePath: String = "Documents/"): Uri =
    activity.contentResolver.insert(
      MediaStore.Files.getContentUri("external"),
      ContentValues().apply {
        put(MediaStore.MediaColumns.DISPLAY_NAME, name)
        put(MediaStore.MediaColumns.MIME_TYPE, mime)
        put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
        // DATE_MODIFIED is in seconds, unlike file's milliseconds. The returned URI ends in the
        // new row's id.
        put(MediaStore.MediaColumns.DATE_MODIFIED, modifiedSec)
      },
    )!!

  /** Calls [method] on the documents channel and waits for its answer on the UI thread. */
  fun call(method: String, arguments: Map<String, Any?>? = null): Answer {
    // A fresh Answer is made per call, so a stale text never ends the wait.
    val answer = Answer()
    (messenger.handlers[MainActivity.CHANNEL] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, arguments), answer)
    // Waits at most 10 s. success, error and notImplemented all set text, so text marks any
    // answer; after a timeout the Answer comes back with null text.
    val until = System.currentTimeMillis() + 10_000
    while (answer.text == null && System.currentTimeMillis() < until) {
      Thread.sleep(2)
      // Idling runs the tasks posted to the main looper, such as an answer sent from another
      // thread via runOnUiThread.
      shadowOf(Looper.getMainLooper()).idle()
    }
    return answer
  }

  /** Sends [message] on the pigeon channel [name], as the Dart side, and answers the reply. */
  fun message(name: String, message: Any?): Any? {
    // Only a reply given before onMessage returns is seen; otherwise null is answered.
    var reply: Any? = null
    (messenger.handlers["dev.flutter.pigeon.camera_android_camerax.$name"] as BasicMessageChannel.MessageHandler<Any?>).onMessage(message) { reply = it }
    return reply
  }
}

/** A method call's answer as the Dart side sees it. */
class Answer : MethodChannel.Result {
  var value: Any? = null
  var text: String? = null
  var onMainThread = false

  override fun success(result: Any?) {
    value = result
    // Records whether the main looper delivered the answer, for tests that require it.
    onMainThread = Looper.myLooper() == Looper.getMainLooper()
    // Set last, so once call sees text, the value and thread are already recorded.
    text = "success: $result"
  }

  override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
    // Details are dropped, so only code and message reach the text.
    text = "error: $errorCode $errorMessage"
  }

  override fun notImplemented() {
    text = "notImplemented"
  }
}
