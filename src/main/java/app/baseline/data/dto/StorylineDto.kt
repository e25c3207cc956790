/*
 * Holds one storyline as two strings, a kind and a label, with value-based equality.
 */
package app.baseline.data.dto

data class StorylineDto(val kind: String, val label: String)
