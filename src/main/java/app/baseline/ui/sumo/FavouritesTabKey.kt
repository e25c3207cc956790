/*
 * Maps an index to key applied to that item; key must be non-null.
 */
package app.baseline.ui.sumo

internal class FavouritesTabKey(private val key: Function1<Any, Any>?, private val items: List<Any>) :
  Function1<Int, Any> {
  override fun invoke(index: Int) = key!!.invoke(items[index])
}
