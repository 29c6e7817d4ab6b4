/*
 * Wraps a context to post and remove upload notifications. Constructing the helper registers the
 * upload channel. getNotification returns a builder the caller may extend, and notify and cancel
 * address a notification by the id the caller picks.
 */
package norravio.android.markdown.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import androidx.annotation.StringRes
import androidx.core.app.NotificationCompat
import norravio.android.markdown.R

/**
 * The upload service's notifications: one channel (made on API 26+), and builders that already
 * carry the channel and the small icon, so a foreground notification never lacks one.
 */
class NotificationHelper(base: Context) : ContextWrapper(base) {

    private val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

    init {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without sound. Registering the same channel id
            // again on a later construction keeps the existing channel.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_UPLOAD,
                    getString(R.string.notification_channel_upload), NotificationManager.IMPORTANCE_LOW))
        }
    }

    /**
     * The builder uses the application context, so it does not keep the wrapped context alive.
     */
    fun getNotification(@StringRes title: Int, @StringRes text: Int): NotificationCompat.Builder =
            NotificationCompat.Builder(applicationContext, CHANNEL_UPLOAD)
                    .setContentTitle(getString(title))
                    .setContentText(getString(text))
                    .setSmallIcon(R.drawable.ic_stat_notify_syncing)

    fun notify(id: Int, builder: NotificationCompat.Builder) {
        // Reusing an id replaces that notification instead of adding a second one.
        manager.notify(id, builder.build())
    }

    fun cancel(id: Int) {
        manager.cancel(id)
    }

    companion object {
        const val CHANNEL_UPLOAD = "upload"
    }
}
