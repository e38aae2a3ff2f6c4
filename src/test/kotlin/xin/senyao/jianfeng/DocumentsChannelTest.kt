/*
 * Drives the documents method channel through Host, as the Dart side would, over Robolectric's
 * emulated storage and media index. Each test seeds files or media rows, then calls a method. It
 * then checks the Answer's value or error text and, for viewer and share calls, the intent the
 * activity started. All-files access starts out granted, and denyAllFilesAccess switches the
 * app-op off to cover the denied path.
 */
package xin.senyao.jianfeng

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Process
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import java.io.File

/** The documents channel as MainActivity registers it, on emulated storage. */
@RunWith(RobolectricTestRunner::class)
class DocumentsChannelTest {
  private val host = Host()

  /**
   * Sets MANAGE_EXTERNAL_STORAGE to MODE_IGNORED for this app. hasAllFilesAccess then answers
   * false, and the PDF listing comes back empty.
   */
  private fun denyAllFilesAccess() {
    val appOps = host.activity.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
    shadowOf(appOps).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), host.activity.packageName, AppOpsManager.MODE_IGNORED)
  }

  /**
   * Gives the display names in answer order; each entry is a map that also carries uri, size and
   * dateModifiedMs.
   */
  private fun names(answer: Answer) = (answer.value as List<*>).map { (it as Map<*, *>)["displayName"] }

  /**
   * Pops the next started intent, so each check sees only what was started since the last pop;
   * null means nothing was started.
   */
  private fun started(): Intent? = shadowOf(host.activity).nextStartedActivity

  @Test
  fun allFilesAccessIsReportedAndItsSettingsOpened() {
    assertEquals(true, host.call("hasAllFilesAccess").value)
    val settings = host.call("openAllFilesAccessSettings")
    assertEquals(true, settings.value)
    // The settings intent targets this app's package and carries FLAG_ACTIVITY_NEW_TASK.
    val intent = started()!!
    assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
    assertEquals(Uri.parse("package:xin.senyao.jianfeng"), intent.data)
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

    denyAllFilesAccess()
    assertEquals(false, host.call("hasAllFilesAccess").value)
  }

  @Test
  fun listPdfDocumentsMergesWalkAndMediaStoreOnceEachNewestFirst() {
    // old.pdf is both on disk and in the index, so the merge must keep it only once. Its body
    // "12345" makes it 5 bytes.
    host.file("old.pdf", 1_000_000L, "12345")
    // An upper-case extension in Download, which lies under root but outside Documents, is still
    // walked and matched.
    host.file("new.PDF", 3_000_000L, dir = File(host.root, "Download"))
    // Not a PDF and the newest file of all, so its absence from the answer shows the filter at
    // work.
    host.file("notes.txt", 4_000_000L)
    // Media rows take seconds, so 1_000 s matches the file's 1_000_000 ms.
    host.mediaRow("old.pdf", "application/pdf", 1_000L)
    // gone.pdf has an index row but no file.
    host.mediaRow("gone.pdf", "application/pdf", 2_000L, "Documents/Lost/")

    val answer = host.call("listPdfDocuments")
    // Newest first: new.PDF at 3_000_000 ms, then gone.pdf at 2_000 s = 2_000_000 ms, then old.pdf
    // at 1_000_000 ms.
    assertEquals(listOf("new.PDF", "gone.pdf", "old.pdf"), names(answer))
    val entries = answer.value as List<Map<*, *>>
    assertEquals(Uri.fromFile(File(host.documents, "old.pdf")).toString(), entries[2]["uri"])
    assertTrue(answer.onMainThread)
    assertEquals(5L, entries[2]["size"])
    // gone.pdf has no file, so its entry uses the index's content URI and its row time converted
    // to ms.
    assertTrue((entries[1]["uri"] as String).startsWith("content://media/external/file/"))
    assertEquals(2_000_000L, entries[1]["dateModifiedMs"])

    denyAllFilesAccess()
    // Once access is denied, the listing is empty even though the index rows remain.
    assertEquals(emptyList<Any>(), host.call("listPdfDocuments").value)
  }

  @Test
  fun listPdfDocumentsMediaStoreAnswersTheRowsAlone() {
    // walked.pdf has no index row, so this mode leaves it out.
    host.file("walked.pdf", 1_000L)
    host.file("indexed.pdf", 1_000L)
    host.mediaRow("indexed.pdf", "application/pdf", 5L)
    val missing = host.mediaRow("missing.pdf", "application/pdf", 6L, "Documents/Lost/")

    val uris = (host.call("listPdfDocumentsMediaStore").value as List<*>).map { (it as Map<*, *>)["uri"] }
    assertEquals(setOf(Uri.fromFile(File(host.documents, "indexed.pdf")).toString(), "content://media/external/file/${missing.lastPathSegment}"), uris.toSet())
  }

  @Test
  fun listOfficeDocumentsKeepsTheSixOfficeExtensions() {
    // Files are modified at 0, 1000, ... 8000 ms by index. g.pdf, h.txt and the bare name docx,
    // which has no extension, are not Office files.
    for ((index, name) in listOf("a.doc", "b.DOCX", "c.xls", "d.xlsx", "e.ppt", "f.pptx", "g.pdf", "h.txt", "docx").withIndex()) {
      host.file(name, 1_000L * index)
    }
    // The index row at 100 s = 100_000 ms is the newest, so it leads the answer.
    host.mediaRow("i.doc", "application/msword", 100L, "Documents/Lost/")

    assertEquals(listOf("i.doc", "f.pptx", "e.ppt", "d.xlsx", "c.xls", "b.DOCX", "a.doc"), names(host.call("listOfficeDocuments")))
  }

  @Test
  fun aListingThatThrowsAnswersAnError() {
    // With the emulated storage reset, the listing throws and the error answer carries code LIST.
    ShadowEnvironment.reset()
    assertTrue(host.call("listOfficeDocuments").text!!.startsWith("error: LIST"))
  }

  @Test
  fun openPublicDocumentFileStartsAViewer() {
    val pdf = host.file("a b.pdf", 1_000L)
    // The path is absolute. The viewer gets a FileProvider URI under external with the space
    // percent-encoded, plus the PDF type and a read grant.
    assertEquals(true, host.call("openPublicDocumentFile", mapOf("path" to pdf.path)).value)
    val intent = started()!!
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("content://xin.senyao.jianfeng.fileprovider/external/Documents/a%20b.pdf", intent.data.toString())
    assertEquals("application/pdf", intent.type)
    assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

    // A missing file answers false and an empty path answers an ARG error; neither starts an
    // activity.
    assertEquals(false, host.call("openPublicDocumentFile", mapOf("path" to "${pdf.path}.gone")).value)
    assertEquals("error: ARG path required", host.call("openPublicDocumentFile", mapOf("path" to "")).text)
    assertNull(started())
  }

  @Test
  fun sharePublicDocumentFilesSharesOneOrSeveralStreams() {
    val pdf = host.file("a.pdf", 1_000L)
    val doc = host.file("b.docx", 1_000L)

    // One path sends ACTION_SEND wrapped as EXTRA_INTENT of the started intent, with the stream
    // given both as EXTRA_STREAM and as ClipData item 0.
    assertEquals(true, host.call("sharePublicDocumentFiles", mapOf("paths" to listOf(pdf.path))).value)
    val one = started()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND, one.action)
    assertEquals("application/pdf", one.type)
    val stream = one.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
    assertEquals("content://xin.senyao.jianfeng.fileprovider/external/Documents/a.pdf", stream.toString())
    assertEquals(stream, one.clipData!!.getItemAt(0).uri)
    assertTrue(one.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

    assertEquals(true, host.call("sharePublicDocumentFiles", mapOf("paths" to listOf(pdf.path, doc.path))).value)
    val several = started()!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND_MULTIPLE, several.action)
    assertEquals("*/*", several.type)
    assertEquals(2, several.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.size)
    assertEquals(2, several.clipData!!.itemCount)

    // A single missing path fails the whole share with code SHARE.
    assertTrue(host.call("sharePublicDocumentFiles", mapOf("paths" to listOf(pdf.path, "/none.pdf"))).text!!.startsWith("error: SHARE"))
    // An empty list is an ARG error, and the null check below shows that neither failure started
    // anything.
    assertEquals("error: ARG paths required", host.call("sharePublicDocumentFiles", mapOf("paths" to emptyList<String>())).text)
    assertNull(started())
  }

  @Test
  fun materializeCopiesASourceIntoTheCache() {
    val pdf = host.file("a.pdf", 1_000L, "pdf body")
    // The copy's name is digits, then _, then the display name with / and : replaced by _.
    val fromFile = host.call("materializePdf", mapOf("uri" to Uri.fromFile(pdf).toString(), "displayName" to "x/y:z.pdf")).value as String
    assertTrue(File(fromFile).name.matches(Regex("\\d+_x_y_z\\.pdf")))
    // The copy lands directly in the activity's cacheDir.
    assertEquals(host.activity.cacheDir.canonicalPath, File(fromFile).parentFile!!.canonicalPath)
    assertEquals("pdf body", File(fromFile).readText())

    // A plain path is accepted as uri. With no displayName, materializeDocument names the copy
    // <digits>_document.
    val fromPath = host.call("materializeDocument", mapOf("uri" to pdf.path)).value as String
    assertTrue(fromPath.endsWith("_document"))
    val content = Uri.parse("content://media/external/file/7")
    shadowOf(host.activity.contentResolver).registerInputStream(content, "doc body".byteInputStream())
    // Content URIs are read through the content resolver, and materializePdf's default name ends
    // in _document.pdf.
    val fromContent = host.call("materializePdf", mapOf("uri" to content.toString())).value as String
    assertTrue(fromContent.endsWith("_document.pdf"))
    assertEquals("doc body", File(fromContent).readText())

    // A missing uri argument answers ARG.
    assertEquals("error: ARG uri required", host.call("materializeDocument").text)
    // A source that cannot be read answers IO with a fixed message.
    assertEquals("error: IO 无法读取该文件", host.call("materializePdf", mapOf("uri" to "/none.pdf")).text)
  }

  @Test
  fun anyOtherMethodIsNotImplemented() {
    // Any method name the handler does not know answers notImplemented.
    assertEquals("notImplemented", host.call("deleteEverything").text)
  }
}
