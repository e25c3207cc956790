package app.baseline.ui

/**
 * fixLabel and onFix default to null for entries that offer no fix.
 */
private data class Diag(
    val ok: Boolean,
    val title: String,
    val detail: String,
    val fixLabel: String? = null,
    val onFix: (() -> Unit)? = null,
)
