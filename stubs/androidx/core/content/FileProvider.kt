// Stand-in for androidx.core's FileProvider (androidx.core is not on Maven Central): it turns a
// file under the app's cache dir or external storage into a content URI of the authority.
package androidx.core.content

import android.content.Context
import android.net.Uri
import android.os.Environment
import java.io.File

object FileProvider {
  fun getUriForFile(context: Context, authority: String, file: File): Uri {
    val path = file.canonicalPath
    // Fixed roots; the real FileProvider reads its roots from the provider's XML paths.
    val roots = listOf("cache" to context.cacheDir, "external" to Environment.getExternalStorageDirectory())
    for ((name, root) in roots) {
      val base = root.canonicalPath + "/"
      if (path.startsWith(base)) {
        return Uri.parse("content://$authority/$name/" + Uri.encode(path.removePrefix(base), "/"))
      }
    }
    throw IllegalArgumentException("Failed to find configured root that contains $path")
  }
}
