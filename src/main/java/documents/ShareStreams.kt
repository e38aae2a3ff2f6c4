/*
 * Makes every shared stream readable by the app that receives the intent.
 */
package documents

import android.content.ClipData
import android.content.Intent
import android.net.Uri

object ShareStreams {
  /** Puts every stream into the intent's ClipData and grants read access, so the chosen app may read them. */
  fun attach(intent: Intent, streams: ArrayList<Uri>) {
    // streams must not be empty, because streams[0] throws IndexOutOfBoundsException on an empty
    // list.
    val clip = ClipData.newRawUri(null, streams[0])
    for (stream in streams.drop(1)) {
      clip.addItem(ClipData.Item(stream))
    }
    intent.clipData = clip
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
  }
}
