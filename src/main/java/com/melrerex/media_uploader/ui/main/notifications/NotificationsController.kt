/*
 * Shows a paged, pull-to-refresh list of notifications from HarRepository, where the user can
 * delete one or all of them, mark one read by tapping it, and open the related listing.
 * fetchNotifications stores a page in the notifications field, and bindNotifications turns that
 * field into adapter rows and swaps the spinner for the list. Scrolling to the bottom calls
 * triggerLoadMore, which fetches the next page and appends it. The loading and loadingMore flags
 * and notificationsDisposable are shared by these methods so that only one fetch runs at a time.
 * While the view is attached, emissions from the repository relay start a refetch once data
 * exists.
 */
package com.melrerex.media_uploader.ui.main.notifications

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat.getColor
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.bluelinelabs.conductor.ControllerChangeHandler
import com.bluelinelabs.conductor.ControllerChangeType
import com.bluelinelabs.conductor.RouterTransaction
import com.bluelinelabs.conductor.autodispose.ControllerScopeProvider
import com.bluelinelabs.conductor.viewbinding.bindView
import com.bluelinelabs.conductor.changehandler.HorizontalChangeHandler
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.HarRepository
import com.melrerex.media_uploader.data.model.NotificationItem
import com.melrerex.media_uploader.data.model.Notifications
import com.melrerex.media_uploader.ui.base.BaseActivity
import com.melrerex.media_uploader.ui.base.BaseController
import com.melrerex.media_uploader.ui.base.view.EmptyViewRecyclerView
import com.melrerex.media_uploader.ui.main.ListingDetailsController
import com.melrerex.media_uploader.util.applyIOToUICompletable
import com.melrerex.media_uploader.util.applyIOToUIObservable
import com.melrerex.media_uploader.util.applyLoaderDialogCompletable
import com.melrerex.media_uploader.util.disposeIfNeeded
import com.melrerex.media_uploader.util.parseNetworkErrorMessage
import com.melrerex.media_uploader.util.setShown
import com.uber.autodispose.AutoDispose
import io.reactivex.disposables.Disposable
import javax.inject.Inject
import org.threeten.bp.LocalDateTime
import timber.log.Timber

/**
 * Implements the adapter's action listener, so the adapter's tap and delete callbacks come back to
 * this controller.
 */
class NotificationsController : BaseController(),
    NotificationsAdapter.NotificationActionListener {

    /**
     * Set in onContextAvailable, which has to run before onViewCreated or onAttach touch the
     * repository.
     */
    @Inject
    lateinit var dataManager: HarRepository

    private val toolbar: Toolbar by bindView(R.id.toolbar)
    private val swipeRefreshLayout: SwipeRefreshLayout by bindView(R.id.swipe_refresh_layout)
    private val progressBar: ProgressBar by bindView(R.id.progress_bar)
    private val listLayout: FrameLayout by bindView(R.id.list_layout)
    private val recyclerView: EmptyViewRecyclerView by bindView(R.id.recycler_view)
    private val emptyView: TextView by bindView(R.id.empty_view)

    /**
     * Holds the one fetch in flight; each new fetch disposes the one before it.
     */
    private var notificationsDisposable: Disposable? = null
    /**
     * Lives from onAttach to onDetach only.
     */
    private var pushDisposable: Disposable? = null
    /**
     * While true, triggerLoadMore does nothing, so no second page request starts during a fetch.
     */
    private var loading = false
    /**
     * When true, bindNotifications adds a loading row at the end of the list.
     */
    private var loadingMore = false
    /**
     * Holds every page loaded so far. It is null until the first fetch succeeds. The controller
     * keeps it when its view is rebuilt, so onViewCreated rebinds it instead of fetching again.
     */
    private var notifications: Notifications? = null
    private var adapter: NotificationsAdapter? = null

    override fun createView(inflater: LayoutInflater, container: ViewGroup): View {
        return inflater.inflate(R.layout.notifications_controller, container, false)
    }

    override fun onViewCreated(view: View) {
        super.onViewCreated(view)

        toolbar.title = getStringOrEmpty(R.string.notifications_title)
        toolbar.setNavigationOnClickListener { router.popCurrentController() }

        toolbar.inflateMenu(R.menu.notifications_controller)
        toolbar.setOnMenuItemClickListener {
            when (it.itemId) {
                R.id.menu_delete -> {
                    showDeleteAllDialog()
                    true
                }
                else -> false
            }
        }

        swipeRefreshLayout.setOnRefreshListener {
            fetchNotifications()
        }

        recyclerView.setEmptyView(emptyView)
        // The adapter starts empty; bindNotifications fills it.
        adapter = NotificationsAdapter(applicationContext!!, arrayListOf(), this)
        recyclerView.adapter = adapter

        recyclerView.run {
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    // The cast only works with a LinearLayoutManager; any other layout manager
                    // throws a ClassCastException here.
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    val visibleItemCount = layoutManager.childCount
                    val totalItemCount = layoutManager.itemCount
                    val pastVisibleItems = layoutManager.findFirstVisibleItemPosition()
                    // Scrolled to the end of the list
                    if (totalItemCount > 0 && (pastVisibleItems + visibleItemCount) == totalItemCount) {
                        triggerLoadMore()
                    }
                }
            })
        }

        if (notifications == null) {
            fetchNotifications()
        } else {
            bindNotifications()
        }
    }

    override fun onAttach(view: View) {
        super.onAttach(view)
        // startWith emits once at once, so reattaching after data was loaded triggers a refresh.
        pushDisposable = dataManager.relay.startWith(Any())
            .applyIOToUIObservable()
            .subscribe {
                // Pushes are ignored until a fetch has been started and a result is held.
                if (notifications != null && notificationsDisposable != null) {
                    fetchNotifications()
                }
            }
    }

    override fun onDeleteClick(notificationItem: NotificationItem) {
        AlertDialog.Builder(activity!!)
            .setTitle(R.string.notifications_delete_dialog_title)
            .setMessage(R.string.notifications_delete_dialog_message)
            .setNegativeButton(R.string.notifications_delete_dialog_cancel_button, null)
            .setPositiveButton(
                R.string.notifications_delete_dialog_delete_button,
                { _, _ ->
                    dataManager.deleteNotification(notificationItem.id)
                        .applyIOToUICompletable()
                        .applyLoaderDialogCompletable(activity)
                        .`as`(
                            AutoDispose.autoDisposable<Any>(ControllerScopeProvider.from(this))
                        ).subscribe({
                            // minus removes the first entry equal to the deleted item; the list is
                            // changed locally instead of being refetched.
                            notifications = notifications?.copy(
                                notifications = notifications?.notifications?.minus(notificationItem)
                                    ?: emptyList()
                            )
                            bindNotifications()
                        }, {
                            val errorMessage = it.parseNetworkErrorMessage()
                            Toast.makeText(
                                applicationContext,
                                errorMessage
                                    ?: getStringOrEmpty(R.string.notifications_delete_failed),
                                Toast.LENGTH_SHORT
                            ).show()
                        })
                })
            .show()
    }

    override fun onNotificationClick(notificationItem: NotificationItem) {
        if (notificationItem.isUnread) {
            dataManager.markNotificationAsRead(notificationItem.id)
            // The item is marked read locally with readTimestamp set to now, so the list updates without
            // a refetch. indexOf relies on NotificationItem equality to find the clicked entry.
            notifications = notifications!!.copy(
                notifications = notifications!!.notifications.toMutableList()
                    .apply {
                        set(
                            indexOf(notificationItem),
                            notificationItem.copy(readTimestamp = LocalDateTime.now())
                        )
                    })
            bindNotifications()
        }

        val payload = notificationItem.payload
        // Payload types other than these two only get the read marking above.
        when (payload) {
            is NotificationItem.Payload.PhotoStatus -> {
                openListingDetail(payload.mlsNumber)
            }
            is NotificationItem.Payload.VideoStatus -> {
                openListingDetail(payload.mlsNumber)
            }
        }
    }

    override fun onChangeEnded(changeHandler: ControllerChangeHandler, changeType: ControllerChangeType) {
        super.onChangeEnded(changeHandler, changeType)
        if (changeType.isEnter) {
            // Sets the status bar color each time this controller finishes entering.
            activity?.window?.statusBarColor = getColor(applicationContext!!, R.color.dark)
        }
    }

    override fun onContextAvailable(context: Context) {
        (activity as BaseActivity).component.inject(this)
    }

    public override fun onDestroy() {
        // The fetch is disposed only in onDestroy and not in onDetach, so a load started before a
        // detach can still finish.
        notificationsDisposable.disposeIfNeeded()
        super.onDestroy()
    }

    override fun onDetach(view: View) {
        super.onDetach(view)
        // Stops reacting to relay pushes while the view is detached.
        pushDisposable?.disposeIfNeeded()
    }

    private fun fetchNotifications(page: Int? = null) {
        notificationsDisposable.disposeIfNeeded()
        // A null or 0 page replaces the stored data; any other page is appended to it.
        val isFreshLoad = page == null || page == 0
        // The full-screen spinner is skipped during a pull-to-refresh, which has its own
        // indicator, and during paging, which shows a footer row.
        if (!swipeRefreshLayout.isRefreshing && isFreshLoad) {
            showOnlyView(progressBar)
        }
        loading = true
        notificationsDisposable =
            dataManager.getNotifications(page, null)
                .toObservable()
                .doOnDispose { swipeRefreshLayout.isRefreshing = false }
                .applyIOToUIObservable()
                .`as`(AutoDispose.autoDisposable<Notifications>(ControllerScopeProvider.from(this)))
                .subscribe({
                    if (isFreshLoad) {
                        notifications = it
                    } else {
                        // Append the next page to the already loaded items
                        notifications = Notifications(
                            total = it.total,
                            start = notifications!!.start,
                            end = it.end,
                            perPage = it.perPage,
                            notifications = notifications!!.notifications + it.notifications
                        )
                    }
                    // On success all progress state is reset before the rebind, so the footer row
                    // goes away.
                    swipeRefreshLayout.isRefreshing = false
                    loading = false
                    loadingMore = false
                    bindNotifications()
                }, {
                    Timber.e(it)
                    Toast.makeText(applicationContext, R.string.notifications_error, Toast.LENGTH_SHORT).show()
                    swipeRefreshLayout.isRefreshing = false
                    loading = false
                    loadingMore = false
                    bindNotifications()
                })
    }

    private fun openListingDetail(mlsNumber: String) {
        router.pushController(
            RouterTransaction.with(ListingDetailsController(mlsNumber, abortOnFirstFailure = true))
                .pushChangeHandler(HorizontalChangeHandler())
                .popChangeHandler(HorizontalChangeHandler())
        )
    }

    private fun triggerLoadMore() {
        // The end of the data already loaded is passed as the page argument. Example: total 45 and
        // end 20 give hasMore, and fetchNotifications(20) is called.
        val nextPage = notifications?.end ?: 0
        val hasMore = (notifications?.total ?: 0) > (notifications?.end ?: 0)
        if (!loading && hasMore) {
            loadingMore = true
            // Posted so the footer row is added after the current onScrolled callback returns, not
            // from inside it.
            recyclerView.post { bindNotifications() }
            fetchNotifications(nextPage)
        }
    }

    /**
     * An empty or null list gives the adapter no rows, so the recycler view can show the empty
     * view that was attached to it.
     */
    private fun bindNotifications() {
        if (notifications?.notifications.isNullOrEmpty()) {
            adapter?.updateItems(ArrayList())
        } else {
            adapter?.apply {
                val newItems =
                    notifications!!.notifications.map { NotificationsAdapterItem.Notification(it) } +
                            (if (loadingMore) listOf(NotificationsAdapterItem.LoadingItem)
                            else emptyList())
                updateItems(newItems.toMutableList())
            }
        }
        // The list layout is shown even when it is empty, so the empty view stays visible.
        showOnlyView(listLayout)
    }

    private fun showDeleteAllDialog() {
        AlertDialog.Builder(activity!!)
            .setTitle(R.string.notifications_delete_all_dialog_title)
            .setMessage(R.string.notifications_delete_all_dialog_message)
            .setNegativeButton(R.string.notifications_delete_all_dialog_cancel_button, null)
            .setPositiveButton(
                R.string.notifications_delete_all_dialog_delete_button,
                { _, _ ->
                    dataManager.deleteAllNotifications()
                        .applyIOToUICompletable()
                        .applyLoaderDialogCompletable(activity)
                        .`as`(
                            AutoDispose.autoDisposable<Any>(ControllerScopeProvider.from(this))
                        ).subscribe({
                            // Setting total and end to 0 makes hasMore false in triggerLoadMore,
                            // so no paging starts after the delete.
                            notifications = Notifications(0, 0, 0, 0, emptyList())
                            bindNotifications()
                        }, {
                            val errorMessage = it.parseNetworkErrorMessage()
                            Toast.makeText(
                                applicationContext,
                                errorMessage
                                    ?: getStringOrEmpty(R.string.notifications_delete_all_failed),
                                Toast.LENGTH_SHORT
                            ).show()
                        })
                })
            .show()
    }

    private fun showOnlyView(view: View) {
        // Toggles only the spinner and the list container; the empty view is handled by the
        // recycler view.
        listOf(progressBar, listLayout).forEach {
            it.setShown(it == view)
        }
    }

}
