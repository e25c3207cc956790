/*
 * Returns null for any item; INSTANCE serves as one shared object because the class holds no
 * state.
 */
package app.baseline.ui.sumo

import kotlin.jvm.internal.Lambda

class ItemsDefaultKey : Lambda<Void?>(1), Function1<Any?, Void?> {

    override fun invoke(item: Any?): Void? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = ItemsDefaultKey()
    }
}
