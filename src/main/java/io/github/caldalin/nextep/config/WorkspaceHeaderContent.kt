/*
 * Tracks which header pages are enabled and in what order, and converts that state to and from two
 * comma-joined string ids. The id lists the enabled pages after a "pages:" prefix, in declared
 * order, and orderId records the arrangement. resolve parses both back and also accepts older
 * single-value ids.
 */
package io.github.caldalin.nextep.config

/**
 * Content of the workspace header: which of the monitor, media and game pages
 * are enabled, and the order in which the pages are arranged.
 */
data class WorkspaceHeaderContent(
    val showsMonitor: Boolean = true,
    val showsMedia: Boolean = false,
    val showsGame: Boolean = true,
    val order: List<Page> = Page.entries
) {
    enum class Page(val id: String) { MONITOR("monitor"), MEDIA("media"), GAME("game") }

    fun isEnabled(page: Page) = when (page) {
        Page.MONITOR -> showsMonitor
        Page.MEDIA -> showsMedia
        Page.GAME -> showsGame
    }

    /**
     * Returns a changed copy; the order list carries over as it is.
     */
    fun withEnabled(page: Page, enabled: Boolean) = when (page) {
        Page.MONITOR -> copy(showsMonitor = enabled)
        Page.MEDIA -> copy(showsMedia = enabled)
        Page.GAME -> copy(showsGame = enabled)
    }

    /**
     * The defaults give "pages:monitor,game", and with no page enabled the result is just
     * "pages:".
     */
    val id: String
        get() = "pages:" + Page.entries.filter(::isEnabled).joinToString(",") { it.id }

    val orderId: String get() = order.joinToString(",") { it.id }

    companion object {
        fun resolve(id: String?, monitorWasHidden: Boolean = false, orderId: String? = null): WorkspaceHeaderContent {
            // Unknown or blank entries are dropped, so a null orderId gives an empty list and the
            // order falls back to the declared one; distinct also removes repeats such as
            // "game,game".
            val resolved = orderId.orEmpty().split(',')
                .mapNotNull { value -> Page.entries.firstOrNull { it.id == value } }
            // Pages missing from the stored order are appended in their declared order.
            val requested = (resolved + Page.entries).distinct()
            return resolvePages(id, monitorWasHidden).copy(order = requested)
        }

        private fun resolvePages(id: String?, monitorWasHidden: Boolean): WorkspaceHeaderContent {
            // Only the listed pages are enabled, and unknown values are ignored.
            if (id != null && id.startsWith("pages:")) {
                val values = id.removePrefix("pages:").split(',')
                return WorkspaceHeaderContent(
                    showsMonitor = Page.MONITOR.id in values,
                    showsMedia = Page.MEDIA.id in values,
                    showsGame = Page.GAME.id in values
                )
            }
            // A null or unrecognized id ends up in the last branch.
            return when (id) {
                "monitor" -> WorkspaceHeaderContent()
                "media" -> WorkspaceHeaderContent(showsMonitor = false, showsMedia = true)
                // Single-value ids that predate the "pages:" form.
                "both" -> WorkspaceHeaderContent(showsMedia = true)
                "empty" -> WorkspaceHeaderContent(showsMonitor = false)
                // Monitoring stays hidden if it had been hidden before.
                else -> WorkspaceHeaderContent(
                    showsMonitor = !monitorWasHidden,
                    showsMedia = false
                )
            }
        }
    }
}
