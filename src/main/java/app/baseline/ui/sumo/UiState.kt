package app.baseline.ui.sumo

/**
 * Sealed UI state vocabulary: loading, loaded data, or an error message.
 */
sealed interface UiState<out T> {
    /**
     * Loading and Error use Nothing, so out-variance lets them fit any UiState<T>.
     */
    data object Loading : UiState<Nothing>
    data class Ok<T>(val data: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
}
