package app.baseline.data.dto

/** The body of an error reply: {"error": "…"}. */
data class ErrorEnvelope(val error: String?)
