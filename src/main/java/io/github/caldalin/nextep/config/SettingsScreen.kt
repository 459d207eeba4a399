/*
 * Builds the settings activity's view tree in code: a padded vertical list inside a ScrollView,
 * holding one switch per entry of switchLabels, two sliders, the header-page editor and the update
 * section. Each control takes its start value from SettingsRepository and writes back on every
 * change, so there is no separate save step. Switches go through setEnabled, and sliders go
 * through the repository's clamping setters.
 */
package io.github.caldalin.nextep.config

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.switchmaterial.SwitchMaterial
import io.github.caldalin.nextep.R
import io.github.caldalin.nextep.config.WorkspaceConfigContract as Contract

/** The module app's settings: one row per workspace setting, the header pages and updates. */
class SettingsScreen : AppCompatActivity() {
    data class BlacklistOption(val label: String, val packageName: String, val blocked: Boolean)

    data class AppOption(val label: String, val packageName: String)

    /**
     * Every key here must also be a key of Contract.switches, since setEnabled rejects any other
     * with IllegalArgumentException.
     */
    private val switchLabels = listOf(
        Contract.BLOCK_SYSTEM_DRAG_SHARE to R.string.settings_block_system_drag_share,
        Contract.RETURN_AFTER_SHARING to R.string.settings_return_after_sharing,
        Contract.NAVIGATION_BUTTONS to R.string.settings_navigation_buttons,
        Contract.AUTOMATIC_VIDEO_CAPTURE to R.string.settings_automatic_video_capture,
        Contract.AUTO_MINIMIZE_MAIN_ON_TOP_APP_SWITCH to R.string.settings_auto_minimize_main,
        Contract.APP_SEARCH to R.string.settings_app_search,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val repository = SettingsRepository(this)
        /**
         * 16 dp in pixels, truncated: at density 2.75 this is 44.
         */
        val padding = (16 * resources.displayMetrics.density).toInt()
        val list = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        switchLabels.forEach { (key, label) ->
            list.addView(SwitchMaterial(this).apply {
                tag = key
                setText(label)
                setTextColor(SettingsPalette.text(this@SettingsScreen))
                // The checked state is set before the listener is attached, so loading it does not
                // write it back.
                isChecked = repository.isEnabled(key)
                setOnCheckedChangeListener { _, checked -> repository.setEnabled(key, checked) }
            })
        }
        /**
         * Slider maxima match the repository's clamps: 0..100 for frost strength, 0..1000 ms for
         * the swap duration.
         */
        list.addView(slider(R.string.settings_frost_strength, 100, repository.frostStrength(), repository::setFrostStrength))
        list.addView(
            slider(R.string.settings_swap_animation_duration, 1000, repository.swapAnimationDurationMs(), repository::setSwapAnimationDurationMs),
        )
        list.addView(label(R.string.settings_header_pages))
        list.addView(WorkspaceHeaderOrderView(this, repository.headerContent(), repository::setHeaderContent))
        list.addView(UpdateSection.create(this))
        /**
         * ScrollView takes a single child, hence the wrapping list.
         */
        setContentView(ScrollView(this).apply { addView(list) })
    }

    private fun label(text: Int) = TextView(this).apply {
        setText(text)
        setTextColor(SettingsPalette.secondary(this@SettingsScreen))
    }

    private fun slider(text: Int, max: Int, value: Int, onChanged: (Int) -> Unit) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        addView(label(text))
        addView(SeekBar(context).apply {
            this.max = max
            progress = value
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(bar: SeekBar, progress: Int, fromUser: Boolean) {
                    // Only fromUser changes are forwarded: each step of a drag writes once to
                    // Settings.Global, while the start progress set in code above writes nothing.
                    if (fromUser) onChanged(progress)
                }

                override fun onStartTrackingTouch(bar: SeekBar) = Unit

                override fun onStopTrackingTouch(bar: SeekBar) = Unit
            })
        })
    }
}
