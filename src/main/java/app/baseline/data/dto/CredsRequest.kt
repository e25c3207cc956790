package app.baseline.data.dto

/** Username and password, for register and login alike. */
data class CredsRequest(
    val username: String,
    val password: String,
)
