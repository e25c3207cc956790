/*
 * Maps a list index to the contentType of the item there.
 */
package app.baseline.ui.sumo

internal class FavouritesTabContentType(private val contentType: Function1<Any?, Any>, private
    val items: List<Any>) : Function1<Int, Any> {
  override fun invoke(index: Int) = contentType.invoke(items[index])
}
