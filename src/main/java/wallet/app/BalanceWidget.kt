/*
 * Renders a home-screen balance widget from values cached in one SharedPreferences file and queues
 * background work to refresh them. A system update or a refresh tap redraws from the cache at once
 * and then enqueues a single network-bound WidgetRefresh job. save writes new values into that
 * same file, and draw reads them back later. The hide toggle flips a flag in the file and redraws.
 * draw builds one RemoteViews and pushes it to every placed instance of the widget.
 */
package wallet.app

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.text.format.DateFormat
import android.view.View
import android.widget.RemoteViews
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import java.util.Date

/** Home-screen widget showing the cached wallet balance, with a hide toggle
 *  and a refresh button. */
class BalanceWidget : AppWidgetProvider() {

    /**
     * The ids argument is ignored because draw looks up all instances itself. Drawing before
     * refreshing shows the cached values straight away.
     */
    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        draw(context); refresh(context)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class routes the standard widget broadcasts, such as updates, to onUpdate. The
        // custom actions below pass through it untouched.
        super.onReceive(context, intent)
        // updating=true makes the status row show the updating text while the queued work runs.
        if (intent.action == REFRESH) { draw(context, updating = true); refresh(context) }
        if (intent.action == TOGGLE) {
            val p = context.getSharedPreferences(PREFS, 0)
            // A missing key counts as false, so the first tap hides the amounts. apply() updates
            // the in-memory prefs immediately, so the draw right after sees the new value.
            p.edit().putBoolean("hidden", !p.getBoolean("hidden", false)).apply()
            draw(context)
        }
    }

    companion object {
        private const val PREFS = "xts-widget"
        private const val REFRESH = "xts.app.WIDGET_REFRESH"
        private const val TOGGLE = "xts.app.WIDGET_HIDE"

        /**
         * This is empty when no widget is placed, which turns both draw and refresh into no-ops.
         */
        private fun ids(c: Context) = AppWidgetManager.getInstance(c)
            .getAppWidgetIds(ComponentName(c, BalanceWidget::class.java))

        fun draw(ctx: Context, updating: Boolean = false) {
            val wm = AppWidgetManager.getInstance(ctx)
            val all = ids(ctx)
            if (all.isEmpty()) return
            val cache = ctx.getSharedPreferences(PREFS, 0)
            val v = RemoteViews(ctx.packageName, R.layout.widget_balance)
            // Falls back to a fixed title when no name has been saved.
            v.setTextViewText(R.id.w_name, cache.getString("name", null) ?: "XTS Wallet")

            val hidden = cache.getBoolean("hidden", false)
            val spendable = cache.getString("spendable", null)
            val ts = cache.getLong("at", 0)
            // at holds epoch milliseconds written by save, and 0 means nothing was ever saved. The
            // time is formatted with the device's 12/24-hour setting.
            val at = if (ts > 0) tr(R.string.widget_updated_x,
                DateFormat.getTimeFormat(ctx).format(Date(ts))) else null
            // The status has a priority order: updating wins over a saved note, which wins over
            // the never-loaded hint. A null status hides the row further down.
            val status = when {
                updating -> tr(R.string.widget_updating)
                cache.getString("note", null) != null -> cache.getString("note", null)
                ts == 0L -> tr(R.string.widget_open_xts)
                else -> null
            }
            if (hidden) {
                // Hidden: placeholders instead of the cached amounts.
                v.setTextViewText(R.id.w_xrp, "•••• XRP")
                v.setTextViewText(R.id.w_total, tr(R.string.widget_hidden))
                v.setTextViewText(R.id.w_worth, at ?: "")
            } else {
                v.setTextViewText(R.id.w_xrp, spendable?.let { "$it XRP" } ?: "—")
                // This line appears only when a total was saved, and a missing reserve shows as
                // "0". For example, total "25" with no reserve is formatted with "25" and "0".
                v.setTextViewText(R.id.w_total, cache.getString("total", null)
                    ?.let { tr(R.string.widget_total_x_reserve_x, it,
                        cache.getString("reserve", null) ?: "0") } ?: "")
                // A worth W and a timestamp text T give "W · T". If either is missing, it drops
                // out together with the separator.
                v.setTextViewText(R.id.w_worth,
                    listOf(cache.getString("worth", null), at).filterNotNull()
                        .joinToString(" · "))
            }
            v.setImageViewResource(R.id.w_hide, if (hidden) R.drawable.ic_widget_eye_off
                else R.drawable.ic_widget_eye)
            v.setContentDescription(R.id.w_hide,
                if (hidden) tr(R.string.widget_show) else tr(R.string.widget_hide))
            v.setTextViewText(R.id.w_time, status ?: "")
            v.setViewVisibility(R.id.w_time, if (status != null) View.VISIBLE else View.GONE)
            // Each click target has its own request code. An explicit mutability flag is needed on
            // Android 12 and later.
            v.setOnClickPendingIntent(R.id.w_hide, PendingIntent.getBroadcast(ctx, 2,
                Intent(ctx, BalanceWidget::class.java).setAction(TOGGLE),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            v.setOnClickPendingIntent(R.id.w_root, PendingIntent.getActivity(ctx, 0,
                Intent(ctx, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            v.setOnClickPendingIntent(R.id.w_refresh, PendingIntent.getBroadcast(ctx, 1,
                Intent(ctx, BalanceWidget::class.java).setAction(REFRESH),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
            // One RemoteViews goes to all ids, so every instance looks the same.
            wm.updateAppWidget(all, v)
        }

        fun refresh(ctx: Context) {
            if (ids(ctx).isEmpty()) return
            // A unique name with REPLACE means a new tap cancels any pending or running job, so at
            // most one refresh is queued. The job starts only when a network is connected.
            WorkManager.getInstance(ctx).enqueueUniqueWork("xts-widget",
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<WidgetRefresh>().setConstraints(
                    Constraints(requiredNetworkType = NetworkType.CONNECTED)).build())
        }

        /**
         * name and note are always overwritten, and a null value removes the key. The amounts and
         * the timestamp change only when spendable is non-null, so a save with just a note keeps
         * the last known figures and their time.
         */
        internal fun save(ctx: Context, name: String?, note: String?, spendable: String? = null,
            total: String? = null, reserve: String? = null, worth: String? = null) {
            ctx.getSharedPreferences(PREFS, 0).edit().apply {
                putString("name", name); putString("note", note)
                if (spendable != null) {
                    putString("spendable", spendable); putString("total", total)
                    putString("reserve", reserve); putString("worth", worth)
                    putLong("at", System.currentTimeMillis())
                }
                apply()
            }
        }
    }
}
