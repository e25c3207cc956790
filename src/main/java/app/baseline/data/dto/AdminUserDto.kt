/*
 * One user entry in the admin list; isOwner defaults to false.
 */
package app.baseline.data.dto

data class AdminUserDto(
    val id: String,
    val username: String,
    val displayName: String,
    val createdAt: String,
    val isOwner: Boolean = false,
)
