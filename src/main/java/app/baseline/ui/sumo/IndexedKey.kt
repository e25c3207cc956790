/*
 * Builds the key for an index by calling key with that index and items[index].
 */
package app.baseline.ui.sumo

import kotlin.jvm.internal.Lambda

class IndexedKey(
    internal val key: Function2<Int, Any?, Any?>,
    internal val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return key.invoke(index, items[index])
    }
}
