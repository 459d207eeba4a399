/*
 * Tests the workspace core without hooks: the active-state broker driven by broadcasts, the layout
 * profile published through SystemServerWorkspaceBridge and its text encoding, and
 * ContentDropShare's reading of dropped clips. The Before step clears the bridge's per-process
 * observation, because each Robolectric test gets a new application and content resolver.
 * Broadcasts and observer callbacks arrive only when the main looper is idled, so each step that
 * sends a request or changes state idles it before asserting.
 */
package io.github.caldalin.nextep

import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.view.DragEvent
import io.github.caldalin.nextep.display.ContentDropShare
import android.os.Looper
import io.github.caldalin.nextep.workspace.SystemServerWorkspaceBridge
import io.github.caldalin.nextep.workspace.WorkspaceLayoutProfile
import io.github.caldalin.nextep.workspace.WorkspaceNavigationInsets
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WorkspaceCoreTest {
    private val context = RuntimeEnvironment.getApplication()

    @org.junit.Before
    fun reset() = io.github.caldalin.nextep.resetBridgeObservation()

    /**
     * Sends an action in the module's namespace to this app's own package. REQUESTED_ACTIVE is
     * added only when active is given, so a set request without it carries no target state.
     * ONLY_IF_INACTIVE is always added.
     */
    private fun send(action: String, active: Boolean? = null, onlyIfInactive: Boolean = false) {
        context.sendBroadcast(Intent("io.github.caldalin.nextep.action.$action").setPackage(context.packageName).apply {
            active?.let { putExtra("io.github.caldalin.nextep.extra.REQUESTED_ACTIVE", it) }
            putExtra("io.github.caldalin.nextep.extra.ONLY_IF_INACTIVE", onlyIfInactive)
        })
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun brokerTogglesAndSetsTheWorkspace() {
        send("HOST_TOGGLE_REQUEST")
        assertTrue(SystemServerWorkspaceBridge.isWorkspaceActive(context))
        send("HOST_SET_REQUEST", active = true)
        assertTrue(SystemServerWorkspaceBridge.isWorkspaceActive(context))
        send("HOST_TOGGLE_REQUEST")
        assertFalse(SystemServerWorkspaceBridge.isWorkspaceActive(context))
        send("HOST_SET_REQUEST", active = true, onlyIfInactive = true)
        assertTrue(SystemServerWorkspaceBridge.isWorkspaceActive(context))
        // A set request with no REQUESTED_ACTIVE extra turns the workspace off.
        send("HOST_SET_REQUEST")
        assertFalse(SystemServerWorkspaceBridge.isWorkspaceActive(context))
        // A deactivating request with onlyIfInactive is skipped only while already inactive.
        send("HOST_TOGGLE_REQUEST")
        send("HOST_SET_REQUEST", active = false, onlyIfInactive = true)
        assertFalse(SystemServerWorkspaceBridge.isWorkspaceActive(context))
    }

    @Test
    fun publishedLayoutIsObservedOnlyWhileActive() {
        val profile = WorkspaceLayoutProfile.create(1080, 2400, 440, WorkspaceNavigationInsets(bottom = 63))
        SystemServerWorkspaceBridge.publishLayout(context, profile)
        SystemServerWorkspaceBridge.startGeometryObservation(context)
        // Observation started while the workspace is inactive reports no geometry, even though a
        // layout was already published.
        assertNull(SystemServerWorkspaceBridge.observedActiveGeometry())
        SystemServerWorkspaceBridge.setWorkspaceActive(context, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(profile.geometry, SystemServerWorkspaceBridge.observedActiveGeometry())
        assertEquals(profile, WorkspaceLayoutProfile.decode(profile.encode()))
        // Replaces one field of the comma-separated encoding with "1". Decode must then refuse the
        // whole text instead of building a different profile.
        val edited = profile.encode().split(',').toMutableList().apply { this[11] = "1" }
        assertNull(WorkspaceLayoutProfile.decode(edited.joinToString(",")))
    }

    @Test
    fun droppedContentIsReadOnlyAsPlainContent() {
        fun drop(clip: ClipData) = DragEvent.obtain(DragEvent.ACTION_DROP, 0f, 0f, 0f, 0f, 0, null, clip.description, clip, null, null, false)
        val text = ContentDropShare.read(drop(ClipData.newPlainText("t", "hello")))
        assertEquals("hello", text.clip.getItemAt(0).text)
        assertNull(text.permissions)
        val refused = listOf(
            ClipData.newIntent("i", Intent(Intent.ACTION_VIEW)),
            ClipData.newRawUri("f", Uri.parse("file:///sdcard/a.png")),
        )
        // An intent clip or a file URI makes read throw, which runCatching reports as a failure.
        refused.forEach { clip -> assertTrue(runCatching { ContentDropShare.read(drop(clip)) }.isFailure) }
    }
}
