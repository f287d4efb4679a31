/*
 * Shows the signed-in user's listings in a searchable list, with toolbar menu navigation, logout,
 * and a button that opens an edit link from the repository. loadListings combines the repository's
 * listings stream with searchQueryRelay through ListingFilter. It then diffs the filtered result
 * against the `listings` field and dispatches that diff to the adapter. `listings` is the shared
 * state: it seeds the adapter on view creation and on attach, it is the fallback when the stream
 * fails, and it is the base of the next diff. dataManager is injected in onContextAvailable and
 * must be set before onViewCreated or loadListings touch it.
 */
package com.melrerex.media_uploader.ui.main

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.SimpleItemAnimator
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.autodispose.ControllerScopeProvider
import com.bluelinelabs.conductor.viewbinding.bindView
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.model.Listing
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.ui.base.view.EmptyViewRecyclerView
import com.melrerex.media_uploader.ui.login.LoginActivity
import com.melrerex.media_uploader.ui.main.notifications.NotificationsController
import com.melrerex.media_uploader.ui.main.vt.camera.RegisteredCamerasController
import com.melrerex.media_uploader.util.applyIOToUI
import com.melrerex.media_uploader.util.applyLoaderDialog
import com.melrerex.media_uploader.util.disposeIfNeeded
import com.melrerex.media_uploader.util.logNetworkError
import com.melrerex.media_uploader.util.parseNetworkErrorMessage
import com.melrerex.media_uploader.util.setShown
import com.instabug.bug.BugReporting
import com.jakewharton.rxrelay2.BehaviorRelay
import com.uber.autodispose.AutoDispose
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import timber.log.Timber

class DashboardController : BaseController(),
    ListingsAdapter.OnListingClickListener {

    @Inject
    lateinit var dataManager: HarRepository

    private val toolbar: Toolbar by bindView(R.id.toolbar)
    private val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    private val stagingNotice: TextView by bindView(R.id.staging_notice)
    private val progressBar: ProgressBar by bindView(R.id.progress_bar)
    private val searchView: SearchView by bindView(R.id.search_view)
    private val listLayout: FrameLayout by bindView(R.id.list_layout)
    private val recyclerView: EmptyViewRecyclerView by bindView(R.id.recycler_view)
    private val emptyLayout: LinearLayout by bindView(R.id.empty_layout)
    private val emptyHeader: TextView by bindView(R.id.empty_header)
    private val emptyDescription: TextView by bindView(R.id.empty_description)
    private val matrixButton: TextView by bindView(R.id.matrix_button)

    /**
     * Holds the latest search text. combineLatest emits nothing until every source has emitted, so
     * the "" default lets the first listings arrive without any typing. An empty query keeps every
     * listing, because contains("") and startsWith("") are both true. The relay outlives the view,
     * so the query carries over when loadListings resubscribes.
     */
    private val searchQueryRelay = BehaviorRelay.createDefault("")

    /**
     * Holds the last filtered list that was delivered, not the unfiltered source.
     */
    private var listings = emptyList<Listing>()
    private var refreshDisposable: Disposable? = null

    /**
     * Nullable because onDestroyView drops it while the controller lives on; every later use goes
     * through `?.`.
     */
    private var adapter: ListingsAdapter? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View =
        inflater.inflate(R.layout.dashboard_controller, container, false)

    override fun onViewCreated(view: View) {
        toolbar.title = getStringOrEmpty(R.string.app_name)

        toolbar.inflateMenu(R.menu.dashboard_controller)
        // Returns true for every id it handles and false for anything else, so unhandled items
        // fall through to the toolbar's default handling.
        toolbar.setOnMenuItemClickListener { item: MenuItem ->
            when (item.itemId) {
                R.id.menu_about -> router.pushController(
                    RouterTransaction.with(AboutController())
                        .pushChangeHandler(HorizontalChangeHandler())
                        .popChangeHandler(HorizontalChangeHandler())
                )
                R.id.menu_accessibility -> startActivity(
                    WebViewActivity.createIntent(
                        applicationContext as Context,
                        getStringOrEmpty(R.string.dashboard_accessibility_title),
                        getStringOrEmpty(R.string.dashboard_accessibility_url)
                    )
                )
                R.id.menu_devices -> router.pushController(
                    RouterTransaction.with(RegisteredCamerasController(false))
                        .pushChangeHandler(HorizontalChangeHandler())
                        .popChangeHandler(HorizontalChangeHandler())
                )
                R.id.menu_feedback -> BugReporting.show(0)
                R.id.menu_logout -> showLogoutDialog()
                R.id.menu_notifications -> router.pushController(
                    RouterTransaction.with(NotificationsController())
                        .pushChangeHandler(HorizontalChangeHandler())
                        .popChangeHandler(HorizontalChangeHandler())
                )
                R.id.menu_privacy_policy -> startActivity(
                    WebViewActivity.createIntent(
                        applicationContext as Context,
                        getStringOrEmpty(R.string.dashboard_privacy_policy_title),
                        getStringOrEmpty(R.string.dashboard_privacy_policy_url)
                    )
                )
                R.id.menu_tos -> startActivity(
                    WebViewActivity.createIntent(
                        applicationContext as Context,
                        getStringOrEmpty(R.string.dashboard_tos_title),
                        getStringOrEmpty(R.string.dashboard_tos_url)
                    )
                )
                else -> return@setOnMenuItemClickListener false
            }
            return@setOnMenuItemClickListener true
        }

        // The logout label embeds the current user's full name; a null name is formatted as an
        // empty string.
        toolbar.menu.findItem(R.id.menu_logout).title = getFormattedStringOrEmpty(
            R.string.dashboard_menu_logout_with_name,
            dataManager.getCurrentUser().fullName ?: ""
        )

        stagingNotice.setShown(false)

        // Search starts hidden unless listings are already loaded. The subscriber in loadListings
        // updates it from noResults.
        searchView.setShown(listings.isNotEmpty())
        // Reaches SearchView's internal text field by its framework id to recolor the text and the
        // hint.
        val searchAutocomplete = searchView.findViewById<AutoCompleteTextView>(R.id.search_src_text)
        searchAutocomplete.setTextColor(ContextCompat.getColor(applicationContext!!, R.color.dark))
        searchAutocomplete.setHintTextColor(ContextCompat.getColor(applicationContext!!, R.color.dark_54))
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String): Boolean = false

            // Each keystroke goes to the relay, which makes combineLatest re-run ListingFilter on
            // the latest listings.
            override fun onQueryTextChange(newText: String): Boolean {
                searchQueryRelay.accept(newText)
                return true
            }
        })
        searchView.setOnSearchClickListener(ClearFocusFunction)

        // A pull-to-refresh reruns loadListings, which replaces the current subscription rather
        // than adding a second one.
        swipeRefreshLayout.setOnRefreshListener { loadListings() }

        recyclerView.setEmptyView(emptyLayout)
        recyclerView.setHasFixedSize(true)
        recyclerView.addItemDecoration(DividerItemDecoration(applicationContext, DividerItemDecoration.VERTICAL))
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        // Starts from the current `listings`, which is non-empty when the view is recreated after
        // an earlier load.
        adapter = ListingsAdapter(listings, this)
        recyclerView.adapter = adapter

        matrixButton.setOnClickListener {
            // The link is fetched behind a loader dialog and disposed with this controller's
            // scope. On success it opens with ACTION_VIEW. On failure the toast uses the parsed
            // network message, or the fallback string when none can be parsed.
            dataManager.getEditLinkUrl()
                .applyIOToUI()
                .applyLoaderDialog(activity!!)
                .`as`(AutoDispose.autoDisposable<Uri>(ControllerScopeProvider.from(this)))
                .subscribe(
                    { url -> startActivity(Intent(Intent.ACTION_VIEW, url)) },
                    { error ->
                        val text = error.parseNetworkErrorMessage() ?: getStringOrEmpty(
                            R.string.dashboard_empty_matrix_button_failed
                        )
                        Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).show()
                    }
                )
        }
    }

    private fun showLogoutDialog() {
        val builder = AlertDialog.Builder(activity as Context).apply {
            setTitle(R.string.dashboard_logout_dialog_title)
            setMessage(R.string.dashboard_logout_dialog_message)
            setNegativeButton(R.string.dashboard_logout_dialog_cancel_button, null)
            // The negative button has no listener, so it only dismisses the dialog; only the
            // positive button signs out.
            setPositiveButton(R.string.dashboard_logout_dialog_logout_button) { _, _ -> logout() }
        }

        builder.show()
    }

    /**
     * On success, opens login and finishes the hosting activity so Back cannot return here. On
     * failure, it logs, shows a toast, and the user stays signed in.
     */
    private fun logout() {
        dataManager.signOut()
            .applyIOToUI()
            .applyLoaderDialog(activity)
            .`as`(AutoDispose.autoDisposable<Any>(ControllerScopeProvider.from(this)))
            .subscribe(
                {
                    startActivity(LoginActivity.createIntent(applicationContext!!))
                    activity?.finish()
                },
                { error ->
                    Timber.w(error, "Logging out failed.")
                    Toast.makeText(
                        applicationContext,
                        R.string.dashboard_logout_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                }
            )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only clear focus while the view still exists.
        if (view != null) {
            searchView.clearFocus()
        }
    }

    override fun onListingClick(listing: Listing) {
        router.pushController(
            RouterTransaction.with(
                ListingDetailsController(
                    listing.mlsNumber,
                    listing.mlsStatus
                )
            )
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler())
        )
    }

    /**
     * Gives the adapter the stored list with a full refresh, because no diff exists for that
     * change. It then shows the list and starts a new load on every attach.
     */
    override fun onAttach(view: View) {
        super.onAttach(view)
        adapter?.listings = listings
        adapter?.notifyDataSetChanged()
        setActiveView(listLayout)
        loadListings()
    }

    override fun onChangeStarted(changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
        super.onChangeStarted(changeHandler, changeType)
        // Only on entering does the status bar get the dark color; exits leave it as it is.
        if (changeType.isEnter) {
            activity?.window?.statusBarColor = ContextCompat.getColor(applicationContext!!, R.color.dark)
        }
    }

    override fun onContextAvailable(context: Context) {
        (activity as BaseActivity).component.inject(this)
    }

    private fun loadListings() {
        // The spinner replaces the list only on a first load that the user did not start by
        // swiping; otherwise the current rows stay visible during the refresh.
        if (!swipeRefreshLayout.isRefreshing && listings.isEmpty()) {
            setActiveView(progressBar)
        }

        // On error, the stream logs, toasts, and stops the refresh indicator, then emits the last
        // list and completes. Later query changes still refilter that fallback, but new data needs
        // another loadListings.
        val listingsObservable = dataManager.observeListings()
            .applyIOToUI()
            .doOnError { error ->
                error.logNetworkError()
                Toast.makeText(applicationContext, R.string.dashboard_error, Toast.LENGTH_SHORT)
                    .show()
                if (isAttached) {
                    swipeRefreshLayout.isRefreshing = false
                }
            }
            .onErrorReturnItem(listings)
        // Disposing first keeps two subscriptions from both writing `listings` and the adapter.
        refreshDisposable?.let { disposeIfNeeded(it) }
        // Emits whenever the listings or the query changes, once both have emitted. ListingFilter
        // leaves diffResult null, so the next step fills it in.
        refreshDisposable = Observable.combineLatest(listingsObservable, searchQueryRelay, ListingFilter)
            .applyIOToUI()
            .map { result ->
                val diffResult = DiffUtil.calculateDiff(
                    ListingsDiffCallback(
                        listings,
                        result.filteredListings
                    )
                )
                // Diffs against the list the adapter currently holds. For example, old [A, B] and
                // new [B] yields a single removal at position 0 instead of a full reload.
                result.copy(diffResult = diffResult)
            }
            .subscribe(
                { (noResults, query, filteredListings, diffResult) ->
                    listings = filteredListings
                    // `listings` is updated even while detached, so onAttach can show it later;
                    // views are touched only while attached.
                    if (isAttached) {
                        // noResults is true only when the unfiltered source is empty, so search
                        // stays visible when a query matches nothing.
                        searchView.setShown(!noResults)
                        // A whitespace-only query such as " " still filters on a space, but the
                        // empty text shown is the no-listings text, not the no-matches text.
                        updateEmptyState(query.isNotBlank())
                        adapter?.also { adapter ->
                            adapter.listings = filteredListings
                            diffResult?.dispatchUpdatesTo(adapter)
                        }
                        setActiveView(listLayout)
                        swipeRefreshLayout.isRefreshing = false
                    }
                },
                ErrorLogger
            )
    }

    /**
     * Shows exactly the passed view among progressBar and listLayout; passing any other view hides
     * both.
     */
    private fun setActiveView(view: View) {
        arrayOf(progressBar, listLayout).forEach { activeView ->
            activeView.setShown(activeView == view)
        }
    }

    private fun updateEmptyState(hasQuery: Boolean) {
        if (hasQuery) {
            emptyHeader.setText(R.string.dashboard_empty_header_no_matches)
            emptyDescription.setText(R.string.dashboard_empty_description_no_matches)
        } else {
            emptyHeader.setText(R.string.dashboard_empty_header_no_listings)
            emptyDescription.setText(R.string.dashboard_empty_description_no_listings)
        }
    }

    override fun onDestroy() {
        // The subscription outlives view destruction and ends only here; its subscriber guards
        // view access with isAttached.
        refreshDisposable?.let { disposeIfNeeded(it) }
        super.onDestroy()
    }

    override fun onDestroyView(view: View) {
        // Detaches the adapter from the RecyclerView before the view is released, so neither holds
        // the other past this point.
        recyclerView.adapter = null
        adapter = null
        super.onDestroyView(view)
    }

    /**
     * Field order matters: the subscriber in loadListings destructures these four fields by
     * position.
     */
    data class ListingsDiffResult(
        val noResults: Boolean,
        val query: String,
        val filteredListings: List<Listing>,
        val diffResult: DiffUtil.DiffResult?
    )
}
