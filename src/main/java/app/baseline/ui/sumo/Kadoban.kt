/*
 * Enumerates three states: NONE, KACHI and MAKE.
 */
package app.baseline.ui.sumo

enum class Kadoban {
  NONE,
  KACHI,
  MAKE,
}
