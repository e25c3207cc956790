/*
 * Turns an index into a key by passing only items[index] to key, not the index.
 */
package app.baseline.ui.sumo

import kotlin.jvm.internal.Lambda

class ItemsKey(
    internal val key: Function1<Any?, Any?>,
    internal val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
