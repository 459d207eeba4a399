/*
 * Tests the settings app. A switch on SettingsScreen is written and read back through
 * WorkspaceConfigContract, and UpdateChecker is run against a local release server over HTTPS.
 */
package io.github.caldalin.nextep.config

import com.google.android.material.switchmaterial.SwitchMaterial
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.release.LocalReleaseServer
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
class SettingsAppTest {
    @Test
    fun aToggleOnTheScreenIsReadBackThroughTheContract() {
        val screen = Robolectric.buildActivity(SettingsScreen::class.java).setup().get()
        val key = WorkspaceConfigContract.BLOCK_SYSTEM_DRAG_SHARE
        // The switch is found by a tag equal to its contract key. The setting starts enabled, so
        // one click turns it off.
        assertTrue(WorkspaceConfigContract.isEnabled(screen.contentResolver, key))
        screen.window.decorView.findViewWithTag<SwitchMaterial>(key).performClick()
        assertFalse(WorkspaceConfigContract.isEnabled(screen.contentResolver, key))
    }

    @Test
    fun updateCheckReportsNewerUpToDateAndRefusals() {
        LocalReleaseServer().use { server ->
            HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext().socketFactory)
            server.publish("""{"version":"1.2.0","versionCode":12,"notes":"Fixes","downloadUrl":"https://localhost/app.apk"}""")
            assertEquals(
                UpdateChecker.Update("1.2.0", 12, "Fixes", "https://localhost/app.apk"),
                UpdateChecker.check(server.url(), 1, "1.0.0"),
            )
            // When the installed versionCode is already 12, the same release is not reported as an
            // update.
            assertNull(UpdateChecker.check(server.url(), 12, "1.2.0"))
            server.publish("""{"version":"1.3.0","versionCode":13,"downloadUrl":"http://localhost/app.apk"}""")
            // A release whose download URL uses http, or a release feed fetched over http, makes
            // check fail instead of returning.
            assertTrue(runCatching { UpdateChecker.check(server.url(), 1, "1.0.0") }.isFailure)
            assertTrue(runCatching { UpdateChecker.check(server.url().replace("https:", "http:"), 1, "1.0.0") }.isFailure)
        }
    }
}
