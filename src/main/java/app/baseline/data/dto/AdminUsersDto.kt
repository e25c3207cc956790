/*
 * Wrapper for the admin user list, which defaults to empty.
 */
package app.baseline.data.dto

data class AdminUsersDto(
    val users: List<AdminUserDto> = emptyList(),
)
