/*
 * Holds the id and name of each of two sides, a and b.
 */
package app.baseline.ui.sumo

internal data class H2HPair(
  val aId: Int,
  val aName: String,
  val bId: Int,
  val bName: String,
)
