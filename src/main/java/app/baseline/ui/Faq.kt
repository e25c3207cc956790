package app.baseline.ui

/**
 * Data class, so two entries with equal strings compare equal.
 */
private data class Faq(val q: String, val a: String)
