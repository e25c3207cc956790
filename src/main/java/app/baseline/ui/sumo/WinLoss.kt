package app.baseline.ui.sumo

/**
 * Wins–losses–absences win/loss record.
 * Absences shown with en-dash notation when present.
 */
data class WinLoss(
    val wins: Int,
    val losses: Int,
    val absences: Int,
) {
    /** Format as "W–L" (or "W–L–A" when absences > 0) with en-dash; "—" when all are zero. */
    fun format(): String {
        return when {
            // Checked first so an empty record shows a dash rather than 0–0.
            wins == 0 && losses == 0 && absences == 0 -> "—"
            // For example, 8 wins, 5 losses and 2 absences give 8–5–2.
            absences > 0 -> "$wins–$losses–$absences"
            else -> "$wins–$losses"
        }
    }
}
