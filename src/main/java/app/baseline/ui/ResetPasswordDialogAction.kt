/*
 * Passes the entered password to the reset callback, stores its returned error text, then clears
 * the busy flag.
 */
package app.baseline.ui

import androidx.compose.runtime.MutableState

internal suspend fun resetPasswordDialogAction(
    onReset: suspend (String) -> String?,
    pw: MutableState<String>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>
) {
    error.value = onReset(pw.value)
    busy.value = false
}
