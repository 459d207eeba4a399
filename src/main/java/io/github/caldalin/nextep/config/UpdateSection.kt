/*
 * Builds the update panel for the settings screen. It holds a title, a status line and three
 * buttons: one checks for updates, one opens the releases page and one opens the source page. A
 * check runs UpdateChecker.check on a single background thread and posts the result back to the UI
 * thread. There the result rewrites the status text, points the releases button at the shared
 * releaseUrl, and shows a dialog when a newer release exists. Detaching the panel sets a shared
 * cancel flag and shuts the worker down, so later clicks and pending results are ignored.
 */
package io.github.caldalin.nextep.config

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.net.Uri
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import io.github.caldalin.nextep.R
import java.util.concurrent.Executors

/** Update check and release links for the settings screen. */
object UpdateSection {
    /**
     * Every listener closes over this call's locals, so each call gets its own worker thread,
     * cancel flag and release link.
     */
    fun create(activity: AppCompatActivity): View {
        val packageInfo = activity.packageManager.getPackageInfo(
            activity.packageName,
            PackageManager.PackageInfoFlags.of(0)
        )
        // A null versionName becomes an empty string for display and for the check.
        val currentVersion = packageInfo.versionName.orEmpty()
        // The releases button's listener and the check's result handler share this variable. The
        // handler swaps it to an update's download link, and an up-to-date result switches it back
        // to the releases page.
        var releaseUrl = "https://project.example/app/releases"
        // Trimming makes a whitespace-only value count as blank, which picks the GitHub connecting
        // message when a check starts.
        val manifestUrl = activity.getString(R.string.update_manifest_url).trim()

        // Converts dp to pixels by screen density and truncates the result; for example, at
        // density 2.75, 8 dp becomes 22 px.
        fun dp(value: Int): Int = (value * activity.resources.displayMetrics.density).toInt()
        val panel = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(0, dp(8), 0, dp(16))
        }
        val status = TextView(activity).apply {
            text = activity.getString(R.string.update_current_version, currentVersion, packageInfo.longVersionCode)
            textSize = 14f
            setTextColor(SettingsPalette.secondary(activity))
            setPadding(0, dp(8), 0, dp(8))
        }
        val title = TextView(activity).apply {
            text = activity.getString(R.string.update_title)
            textSize = 18f
            setTextColor(SettingsPalette.text(activity))
            typeface = Typeface.DEFAULT_BOLD
        }
        panel.addView(title)
        panel.addView(status)

        val releases = MaterialButton(
            activity,
            null,
            com.google.android.material.R.attr.materialButtonOutlinedStyle
        ).apply {
            text = activity.getString(R.string.update_releases)
            setOnClickListener {
                openBrowser(activity, releaseUrl)
            }
        }
        val check = MaterialButton(activity).apply {
            text = activity.getString(R.string.update_check)
        }
        // A single thread runs checks one at a time. The panel owns it and shuts it down when the
        // panel is detached.
        val worker = Executors.newSingleThreadExecutor()
        // This mutable box is shared by the lambdas below. It is written at detach and read only
        // on the UI thread.
        var cancelled = false
        panel.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(view: View) = Unit

            // Once detached, the panel never checks again, even if it is attached later.
            // shutdownNow interrupts a check that is running.
            override fun onViewDetachedFromWindow(view: View) {
                cancelled = true
                worker.shutdownNow()
            }
        })
        check.setOnClickListener {
            // Without this guard, execute on the shut-down executor would throw
            // RejectedExecutionException.
            if (cancelled) return@setOnClickListener
            // Disabling the button stops a second check from being queued while one is in flight.
            // It is turned back on only when a result is handled.
            check.isEnabled = false
            check.text = activity.getString(R.string.update_checking)
            status.text = activity.getString(
                if (manifestUrl.isBlank()) R.string.update_connecting_github
                else R.string.update_connecting_server
            )
            worker.execute {
                // Any exception from the check, including one caused by interruption, becomes a
                // failed Result instead of ending the worker task.
                val result = runCatching {
                    UpdateChecker.check(manifestUrl, packageInfo.longVersionCode, currentVersion)
                }
                activity.runOnUiThread {
                    // When the panel is detached or the activity is going away, the result is
                    // dropped and no dialog is shown.
                    if (cancelled || activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                    check.isEnabled = true
                    check.text = activity.getString(R.string.update_check)
                    result.onSuccess { update ->
                        if (update == null) {
                            status.text = activity.getString(R.string.update_up_to_date, currentVersion)
                            releaseUrl = "https://project.example/app/releases"
                            releases.text = activity.getString(R.string.update_releases)
                        } else {
                            releaseUrl = update.downloadUrl
                            releases.text = activity.getString(R.string.update_download_version, update.version)
                            status.text = activity.getString(
                                R.string.update_available_status, currentVersion, update.version
                            )
                            // The message is the release notes, or a placeholder when the notes
                            // are blank, followed by the install hint.
                            MaterialAlertDialogBuilder(activity)
                                .setTitle(activity.getString(R.string.update_available_title, update.version))
                                .setMessage(
                                    update.notes.ifBlank { activity.getString(R.string.update_notes_empty) } +
                                            activity.getString(R.string.update_install_hint)
                                )
                                .setPositiveButton(activity.getString(R.string.update_download)) { _, _ ->
                                    openBrowser(activity, update.downloadUrl)
                                }
                                .setNegativeButton(activity.getString(R.string.update_later), null)
                                .show()
                        }
                    }.onFailure {
                        // Every failure, whatever its cause, shows the same generic message.
                        status.text = activity.getString(R.string.update_failed)
                    }
                }
            }
        }
        val source = MaterialButton(
            activity,
            null,
            com.google.android.material.R.attr.materialButtonOutlinedStyle
        ).apply {
            text = activity.getString(R.string.update_source)
            setOnClickListener {
                openBrowser(activity, "https://project.example/app")
            }
        }
        // All buttons share a 48 dp minimum height and 4 dp insets. They span the full width in
        // the order check, releases, source, with an 8 dp gap above every button except the first.
        listOf(check, releases, source).forEachIndexed { index, button ->
            button.minHeight = dp(48)
            button.insetTop = dp(4)
            button.insetBottom = dp(4)
            panel.addView(
                button,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    if (index > 0) topMargin = dp(8)
                }
            )
        }
        return panel
    }

    /**
     * Opens an https link, first restricted to apps that handle plain https links as browsers,
     * then falling back to any app that accepts the link.
     */
    internal fun openBrowser(activity: AppCompatActivity, address: String) {
        try {
            // requireHttps runs inside the try, so anything it throws reaches the generic catch
            // and shows browser_open_failed.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(UpdateChecker.requireHttps(address)))
                .addCategory(Intent.CATEGORY_BROWSABLE)
            val browserIntent = Intent(intent).apply {
                // Resolution follows this selector's bare https: URI, so only apps that handle
                // generic https links are offered, while the intent itself still carries the full
                // address.
                selector = Intent(Intent.ACTION_VIEW, Uri.parse("https:"))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
            }
            try {
                activity.startActivity(browserIntent)
            } catch (e: ActivityNotFoundException) {
                // If no browser matches, any app that can view the link is tried. If that also
                // fails, the outer catch shows browser_unavailable.
                activity.startActivity(intent)
            }
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(
                activity,
                activity.getString(R.string.browser_unavailable),
                Toast.LENGTH_LONG
            ).show()
        } catch (e: Exception) {
            // Any other exception shows a different message, so nothing propagates to the click
            // listener.
            Toast.makeText(
                activity,
                activity.getString(R.string.browser_open_failed),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
