// Stand-in for the unserved kotterknife view-binding helper (never published to a registry):
// `val x: T by bindView(R.id.x)` in activities and RecyclerView view holders. The view is looked
// up with findViewById on first access and kept from then on.
package kotterknife

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> =
    Lazy { activity: Activity, _ -> activity.findViewById<V>(id) }

fun <V : View> RecyclerView.ViewHolder.bindView(id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
    Lazy { holder: RecyclerView.ViewHolder, _ -> holder.itemView.findViewById<V>(id) }

private class Lazy<T, V>(private val finder: (T, KProperty<*>) -> V?) : ReadOnlyProperty<T, V> {
    private var value: V? = null

    override fun getValue(thisRef: T, property: KProperty<*>): V {
        return value ?: (finder(thisRef, property)
            ?: throw IllegalStateException("View for '${property.name}' not found."))
            .also { value = it }
    }
}
