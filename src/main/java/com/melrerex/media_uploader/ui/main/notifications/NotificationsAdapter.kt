/*
 * Feeds a swipeable RecyclerView with notification rows plus a loading-indicator row.
 * getItemViewType maps each NotificationsAdapterItem to type 1 or 2, onCreateViewHolder inflates
 * the matching layout, and only notification rows are bound. Binding loads the photo, sets text
 * color and font from the read state, colors the message parts caught by payload-specific regexes,
 * and shows a relative or absolute date. Two fonts load asynchronously in init, and each arrival
 * rebinds the whole list; row and delete-icon taps go to the optional listener.
 */
package com.melrerex.media_uploader.ui.main.notifications

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.melrerex.media_uploader.R
import com.melrerex.media_uploader.data.model.NotificationItem
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter
import com.squareup.picasso.Picasso
import kotterknife.bindView
import org.threeten.bp.LocalDate
import org.threeten.bp.LocalDateTime
import org.threeten.bp.format.DateTimeFormatter
import timber.log.Timber

/**
 * When the listener is null, taps are ignored.
 */
class NotificationsAdapter(
    val context: Context,
    private var items: List<NotificationsAdapterItem>,
    private var listener: NotificationActionListener?
) :
    RecyclerSwipeAdapter<RecyclerView.ViewHolder>() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)
    /**
     * Only its color is used: bind creates a new span per match, because setting one span object
     * again in the same Spannable moves it rather than adding a second copy.
     */
    private val highlightSpan: ForegroundColorSpan

    /**
     * Null until the font callback fires, so rows bound earlier get a null typeface.
     */
    private var regularTypeface: Typeface? = null
    private var mediumTypeface: Typeface? = null

    init {
        // Stable ids come from getItemId, so item ids should not repeat within the list.
        setHasStableIds(true)
        // With a null handler the callback arrives on the main thread; notifyDataSetChanged then
        // rebinds every row so it picks up the loaded font.
        ResourcesCompat.getFont(
            context,
            R.font.roboto_regular,
            object : ResourcesCompat.FontCallback() {
                // Failure is only logged; rows keep a null typeface.
                override fun onFontRetrievalFailed(reason: Int) {
                    Timber.d("FontRetrievalFailed(%d)", reason)
                }

                override fun onFontRetrieved(typeface: Typeface) {
                    regularTypeface = typeface
                    notifyDataSetChanged()
                }
            },
            null
        )
        ResourcesCompat.getFont(
            context,
            R.font.roboto_medium,
            object : ResourcesCompat.FontCallback() {
                override fun onFontRetrievalFailed(reason: Int) {
                    Timber.d("FontRetrievalFailed(%d)", reason)
                }

                override fun onFontRetrieved(typeface: Typeface) {
                    mediumTypeface = typeface
                    notifyDataSetChanged()
                }
            },
            null
        )
        highlightSpan = ForegroundColorSpan(ContextCompat.getColor(context, R.color.blue))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is NotificationViewHolder) {
            holder.bind(position)
        } else if (holder is LoadingViewHolder) {
            // noop
        }
    }

    /**
     * viewType comes from getItemViewType; any value other than 1 or 2 throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        when (viewType) {
            1 -> {
                holder = NotificationViewHolder(
                    inflater.inflate(R.layout.notifications_item_notification, parent, false)
                )
            }
            2 -> {
                holder = LoadingViewHolder(
                    inflater.inflate(R.layout.notifications_item_loading_indicator, parent, false)
                )
            }
            else -> {
                throw RuntimeException("Item type unsupported.")
            }
        }
        return holder
    }

    /**
     * Only the calendar date counts, so an item from 23:59 on the previous day shows as yesterday.
     * Older items show month/day/year, zero-padded. A null timestamp returns null, which leaves
     * the label empty.
     */
    fun formatDate(context: Context, timestamp: LocalDateTime?): String? {
        if (timestamp == null)
            return null

        val now = LocalDate.now()
        val date = timestamp.toLocalDate()

        return if (date.isEqual(now)) {
            context.getString(R.string.notifications_date_today)
        } else if (date.isEqual(now.minusDays(1))) {
            context.getString(R.string.notifications_date_yesterday)
        } else {
            timestamp.format(DateTimeFormatter.ofPattern("MM/dd/yyyy"))
        }
    }

    /**
     * Group 1 of each pattern is the text to color, and matching ignores case. In "Photos for X
     * are ready", the second photo pattern captures "X", because the greedy group backs off until
     * " are" follows. For video, "Video of X is ready" gives "X", and the second pattern captures
     * lazily up to the first period after "for".
     */
    fun getHighlightPatterns(payload: NotificationItem.Payload): List<Regex> {
        val patterns = when (payload) {
            is NotificationItem.Payload.PhotoStatus -> listOf(
                "(?:for)\\s+(.+)(?! are)",
                "(?:for)\\s+(.+)(?= are)"
            )
            is NotificationItem.Payload.VideoStatus -> listOf(
                "(?:of)\\s+(.*?)(?: is)",
                "(?:for)\\s+(.*?)(?:\\.)"
            )
        }

        return patterns.map { Regex(it, RegexOption.IGNORE_CASE) }
    }

    /**
     * Replaces the list wholesale and redraws every row.
     */
    fun updateItems(items: List<NotificationsAdapterItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * A notification row uses its item's id; the loading row uses its fixed id.
     */
    override fun getItemId(position: Int): Long {
        return items[position].id
    }

    // View types: 1 for a notification, 2 for the loading indicator.
    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is NotificationsAdapterItem.LoadingItem -> 2
            is NotificationsAdapterItem.Notification -> 1
        }
    }

    inner class NotificationViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val mainLayout by bindView<ConstraintLayout>(R.id.main_layout)
        private val deleteIcon by bindView<ImageView>(R.id.delete_icon)
        private val photo by bindView<ImageView>(R.id.photo)
        private val message by bindView<TextView>(R.id.message)
        private val timeLabel by bindView<TextView>(R.id.time_label)

        /**
         * Listeners are set once per holder, and the item is looked up at tap time through
         * adapterPosition because holders are recycled; NO_POSITION means the row is being removed
         * or its position is not yet known.
         */
        init {
            mainLayout.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                listener?.let { actionListener ->
                    val notificationItem = (items[adapterPosition] as NotificationsAdapterItem.Notification).notificationItem
                    actionListener.onNotificationClick(notificationItem)
                }
            }
            deleteIcon.setOnClickListener {
                if (adapterPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                listener?.let { actionListener ->
                    val notificationItem = (items[adapterPosition] as NotificationsAdapterItem.Notification).notificationItem
                    actionListener.onDeleteClick(notificationItem)
                }
            }
        }

        fun bind(position: Int) {
            // The cast holds because only type-1 rows get this holder.
            val notificationItem = (items[position] as NotificationsAdapterItem.Notification).notificationItem

            // fit() waits for the view's measured size; the placeholder shows while the photo
            // loads and while a recycled row reloads.
            Picasso.get()
                .load(notificationItem.photo)
                .fit()
                .centerCrop()
                .placeholder(R.drawable.placeholder_listing)
                .into(photo)

            // Unread messages use black and the medium font; read ones use the black_70 color and
            // the regular font.
            if (notificationItem.isUnread) {
                message.setTextColor(ContextCompat.getColor(message.context, R.color.black))
                message.typeface = mediumTypeface
            } else {
                message.setTextColor(ContextCompat.getColor(message.context, R.color.black_70))
                message.typeface = regularTypeface
            }

            val highlightedMessage = SpannableString(notificationItem.message)

            // IntRange.last is inclusive and setSpan's end is exclusive, hence the +1: a group at
            // range 11..13 gets a span from 11 to 14.
            getHighlightPatterns(notificationItem.payload).forEach { pattern ->
                pattern.findAll(highlightedMessage).forEach { matchResult ->
                    matchResult.groups[1]?.let { group ->
                        highlightedMessage.setSpan(ForegroundColorSpan(highlightSpan.foregroundColor), group.range.first, group.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }

            message.text = highlightedMessage
            timeLabel.text = formatDate(context, notificationItem.timestamp)
        }
    }

    /**
     * Has nothing to bind; the loading layout is shown as inflated.
     */
    inner class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

    interface NotificationActionListener {
        fun onNotificationClick(notificationItem: NotificationItem)
        fun onDeleteClick(notificationItem: NotificationItem)
    }
}
