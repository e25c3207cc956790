/*
 * Returns null as the key for every index, but reads items[index] first, so an index out of range
 * still throws.
 */
package app.baseline.ui.sumo

import kotlin.jvm.internal.Lambda

class IndexedDefaultKey(
    internal val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
