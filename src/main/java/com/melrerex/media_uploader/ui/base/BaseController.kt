package com.melrerex.media_uploader.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bluelinelabs.conductor.Controller
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType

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

    override fun i0(changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
        super.i0(changeHandler, changeType)

        // Remembers whether the last change removed this controller, for the check in p0.
        exiting = !changeType.isEnter

        if (a0()) {
            d.c.a.a.b().a(this)
        }
    }

    protected override fun onCreateView(inflater: LayoutInflater, container: ViewGroup): View {
        // The subclass view is created first, then passed to the d_2 call, and only then handed to
        // onViewCreated.
        val view = createView(inflater, container)
        com.bluelinelabs.conductor.j.d_2.a.a(this, view)
        onViewCreated(view)
        return view
    }

    public override fun p0() {
        super.p0()

        if (exiting) {
            d.c.a.a.b().a(this)
        }
    }

    protected override fun q0(view: View) {
        // Runs before super.q0 while the view is still present.
        com.bluelinelabs.conductor.j.d_2.a.b(this)
        super.q0(view)
    }

    /**
     * Returns "" when resources is null. The quantity picks the plural form, e.g. 1 versus 5.
     */
    fun getPluralStringOrEmpty(resId: Int, quality: Int, vararg formatArgs: Any): String {
        return resources
            ?.getQuantityString(resId, quality, *formatArgs) ?: ""
    }

    fun getStringOrEmpty(resId: Int): String {
        return resources?.getString(resId) ?: ""
    }


    fun getFormattedStringOrEmpty(resId: Int, vararg formatArgs: Any): String {
        return resources?.getString(resId, *formatArgs) ?: ""
    }
}
