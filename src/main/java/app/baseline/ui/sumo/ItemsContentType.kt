/*
 * Looks up items[index] and returns whatever contentType gives for that item as its content type.
 */
package app.baseline.ui.sumo

import kotlin.jvm.internal.Lambda

class ItemsContentType(
    internal val contentType: Function1<Any?, Any?>,
    internal val items: List<*>,
) : Lambda<Any?>(1), Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
