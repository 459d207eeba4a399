package io.github.caldalin.nextep.display

import android.content.ClipDescription

/** Drags of an app between workspace places carry this MIME type; they are not content shares. */
internal object AppDragContract {
  const val MIME_TYPE = "application/vnd.io.github.caldalin.nextep.app"

  fun accepts(description: ClipDescription): Boolean = description.hasMimeType(MIME_TYPE)
}
