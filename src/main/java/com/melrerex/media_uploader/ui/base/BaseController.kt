package com.melrerex.media_uploader.ui.base

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.bluelinelabs.conductor.viewbinding.ViewBinder
import com.squareup.leakcanary.LeakCanary

/**
 * Conductor controller base. Its string helpers return "" instead of failing when resources is
 * null.
 */
abstract class BaseController : Controller {
    private var exiting = false

    protected constructor() : super()
    protected constructor(args: Bundle?) : super(args)

    open fun onViewCreated(view: View) {}

    protected abstract fun createView(
        inflater: LayoutInflater,
        container: ViewGroup
    ): View

    /** Called with the context when it becomes available, before the view exists. */
    protected open fun injectDependencies(context: Context) {}

    protected open fun onViewAttached(view: View) {}

    protected open fun onViewDetached(view: View) {}

    /** Disposes the controller's own subscriptions when its view is destroyed. */
    protected open fun disposeSubscriptions() {}

    override fun onContextAvailable(context: Context) {
        super.onContextAvailable(context)
        injectDependencies(context)
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        onViewAttached(view)
    }

    override fun onDetach(view: View) {
        onViewDetached(view)
        super.onDetach(view)
    }

    override fun onChangeEnded(changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
        super.onChangeEnded(changeHandler, changeType)

        // Remembers whether the last change removed this controller, for the check in onDestroy.
        exiting = !changeType.isEnter

        if (isDestroyed) {
            LeakCanary.installedRefWatcher().watch(this)
        }
    }

    protected override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        // The subclass view is created first, then passed to ViewBinder.setup, and only then handed
        // to onViewCreated.
        val view = createView(inflater, container)
        ViewBinder.setup(this, view)
        onViewCreated(view)
        return view
    }

    public override fun onDestroy() {
        super.onDestroy()

        if (exiting) {
            LeakCanary.installedRefWatcher().watch(this)
        }
    }

    protected override fun onDestroyView(view: View) {
        disposeSubscriptions()
        // Runs before super.onDestroyView while the view is still present.
        ViewBinder.tearDown(this)
        super.onDestroyView(view)
    }

    /**
     * Returns "" when resources is null. The quantity picks the plural form, e.g. 1 versus 5.
     */
    fun getPluralStringOrEmpty(resId: Int, quantity: Int, vararg formatArgs: Any): String {
        return resources
            ?.getQuantityString(resId, quantity, *formatArgs) ?: ""
    }

    fun getStringOrEmpty(resId: Int): String {
        return resources?.getString(resId) ?: ""
    }


    fun getFormattedStringOrEmpty(resId: Int, vararg formatArgs: Any): String {
        return resources?.getString(resId, *formatArgs) ?: ""
    }
}
