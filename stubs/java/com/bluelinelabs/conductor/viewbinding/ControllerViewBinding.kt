// Stand-in for the unserved Conductor view-binding helper (no published Conductor artifact has
// it): `private val x: T by bindView(R.id.x)` in controllers, and `ViewBinder`, which BaseController
// calls with the view it just created (setup) and before that view is destroyed (tearDown). Each
// binding looks its view up in the controller's current view on first access; tearDown forgets
// them, so the controller's next view is bound again.
package com.bluelinelabs.conductor.viewbinding

import android.view.View
import com.bluelinelabs.conductor.Controller
import java.util.WeakHashMap
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> Controller.bindView(id: Int): ReadOnlyProperty<Controller, V> = ControllerBinding(id)

object ViewBinder {
    private val views = WeakHashMap<Controller, View>()
    private val bindings = WeakHashMap<Controller, MutableList<ControllerBinding<*>>>()

    fun setup(target: Controller, view: View) {
        views[target] = view
    }

    fun tearDown(target: Controller) {
        views.remove(target)
        bindings.remove(target)?.forEach { it.reset() }
    }

    internal fun viewOf(target: Controller): View? = views[target] ?: target.view

    internal fun register(target: Controller, binding: ControllerBinding<*>) {
        bindings.getOrPut(target) { mutableListOf() }.add(binding)
    }
}

internal class ControllerBinding<V : View>(private val id: Int) : ReadOnlyProperty<Controller, V> {
    private var value: V? = null

    override fun getValue(thisRef: Controller, property: KProperty<*>): V {
        value?.let { return it }
        val root = ViewBinder.viewOf(thisRef)
            ?: throw IllegalStateException("'${property.name}' read while the controller has no view.")
        val found = root.findViewById<V>(id)
            ?: throw IllegalStateException("View for '${property.name}' not found.")
        value = found
        ViewBinder.register(thisRef, this)
        return found
    }

    fun reset() {
        value = null
    }
}
