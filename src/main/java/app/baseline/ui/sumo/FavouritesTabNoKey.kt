/*
 * Key function that returns null for every item it receives.
 */
package app.baseline.ui.sumo

internal object FavouritesTabNoKey : Function1<Any?, Nothing?> {
  override fun invoke(item: Any?) = null
}
