/*
 * Posts the app's notifications on a single "summaries" channel. Each public function starts from
 * builder, which makes sure the channel exists and sets the icon and title, then adds its own
 * content and hands the result to show. show posts under the caller's id, so a later post with the
 * same id replaces the progress one with its summary or error.
 */
package com.fentaro.voice2text

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** The app's notifications, on one channel; each replaces the last one of its id. */
object Notifier {
    private const val CHANNEL = "summaries"

    private fun builder(ctx: Context, title: String): Notification.Builder {
        // Creating a channel that already exists only updates its name, so calling this before
        // every notification is harmless.
        ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, ctx.getString(R.string.channel_name), NotificationManager.IMPORTANCE_DEFAULT)
        )
        return Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_monochrome)
            .setContentTitle(title)
    }

    private fun show(ctx: Context, id: Int, b: Notification.Builder) =
        ctx.getSystemService(NotificationManager::class.java).notify(id, b.build())

    /** Ongoing, with an indeterminate progress bar. */
    fun progress(ctx: Context, id: Int, title: String) =
        show(ctx, id, builder(ctx, title).setOngoing(true).setProgress(0, 0, true))

    /** The summary in full. */
    fun summary(ctx: Context, id: Int, title: String, text: String) =
        show(ctx, id, builder(ctx, title).setContentText(text).setStyle(Notification.BigTextStyle().bigText(text)))

    /** An outcome such as an error. */
    fun result(ctx: Context, id: Int, title: String, text: String) =
        show(ctx, id, builder(ctx, title).setContentText(text))
}
