/*
 * Runs one documents-channel call picked by system properties, after seeding any requested files.
 * It prints the Answer's text and any started activity with its extras; with no method property,
 * it calls getPublicDocumentsPath.
 */
package xin.senyao.jianfeng

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The README's start: MainActivity under Robolectric, with this example playing the Dart side for
 * one documents-channel call given as -D properties: method; its arguments path, paths
 * (comma-separated), uri and displayName, relative paths taken under the emulated Documents folder;
 * files (comma-separated) to put there first. It prints the answer and any activity started.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun run() {
    val host = Host()
    // Blank values count as unset.
    fun prop(name: String) = System.getProperty(name)?.takeIf { it.isNotBlank() }
    // Values that start with / or contain : (as a file: or content: URI does) pass through
    // unchanged. Anything else lands under Documents; for example, a.pdf becomes
    // <root>/Documents/a.pdf.
    fun resolve(path: String) = path.trim().let { if (it.startsWith("/") || ":" in it) it else File(host.documents, it).path }
    // Each seeded file gets the current time and its own name as its body.
    prop("files")?.split(",")?.forEach { host.file(it.trim(), System.currentTimeMillis()) }
    val arguments = HashMap<String, Any?>()
    prop("path")?.let { arguments["path"] = resolve(it) }
    prop("paths")?.let { arguments["paths"] = it.split(",").map(::resolve) }
    prop("uri")?.let { arguments["uri"] = resolve(it) }
    prop("displayName")?.let { arguments["displayName"] = it }
    println(host.call(prop("method") ?: "getPublicDocumentsPath", arguments).text)
    shadowOf(host.activity).nextStartedActivity?.let { println("started: $it ${it.extras}") }
  }
}
