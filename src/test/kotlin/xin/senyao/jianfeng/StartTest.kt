/*
 * Checks that MainActivity starts under Robolectric with the app's package name and answers
 * getPublicDocumentsPath with Host's Documents folder.
 */
package xin.senyao.jianfeng

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
  @Test
  fun mainActivityAnswersOnItsDocumentsChannel() {
    val host = Host()
    assertEquals("xin.senyao.jianfeng", host.activity.packageName)
    assertEquals(host.documents.absolutePath, host.call("getPublicDocumentsPath").value)
  }
}
