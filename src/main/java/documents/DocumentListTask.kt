/*
 * Builds the chosen document list on the calling thread and posts the answer to the UI thread.
 */
package documents

import android.app.Activity
import io.flutter.plugin.common.MethodChannel

/**
 * Lists documents off the UI thread and answers [result] on it: mode 0 the PDFs, 1 the MediaStore
 * PDFs alone, 2 the Office documents.
 */
class DocumentListTask(val activity: Activity, val result: MethodChannel.Result, val mode: Int) : Runnable {
  override fun run() {
    // Only a closure is chosen here, so the list is built on this thread while result is touched
    // only on the UI thread.
    val answer: () -> Unit = try {
      // Any mode other than 0 or 1 lists Office documents.
      val list = when (mode) {
        0 -> findPdfDocuments(activity)
        1 -> ArrayList<MutableMap<String, Any?>>().also {
          addPdfsFromMediaStore(activity, LinkedHashSet(), it, LinkedHashSet())
        }
        else -> findOfficeDocuments(activity)
      }
      { result.success(list) }
    } catch (e: Exception) {
      { result.error("LIST", e.message, null) }
    }
    activity.runOnUiThread(answer)
  }
}
