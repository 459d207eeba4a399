/*
 * The Material 1.2.1 that this build uses has no inset setters on MaterialButton; these set the
 * top and bottom inset by wrapping the button's background in an InsetDrawable of that size.
 */
package io.github.caldalin.nextep.config

import android.graphics.drawable.InsetDrawable
import com.google.android.material.button.MaterialButton

internal var MaterialButton.insetTop: Int
    get() = (background as? InsetDrawable)?.let { rect(it).top } ?: 0
    set(value) = inset(top = value, bottom = insetBottom)

internal var MaterialButton.insetBottom: Int
    get() = (background as? InsetDrawable)?.let { rect(it).bottom } ?: 0
    set(value) = inset(top = insetTop, bottom = value)

private fun rect(drawable: InsetDrawable) = android.graphics.Rect().also { drawable.getPadding(it) }

private fun MaterialButton.inset(top: Int, bottom: Int) {
    val inner = (background as? InsetDrawable)?.drawable ?: background
    background = InsetDrawable(inner, 0, top, 0, bottom)
}
