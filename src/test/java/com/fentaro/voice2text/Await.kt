package com.fentaro.voice2text

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stubs.SummaryBackend

/** Starts the summary stand-in and points Account at it. */
fun backend(quota: Int) = SummaryBackend(quota).also { System.setProperty("voice2text.api", it.root) }

/** Runs the main looper until [value] gives non-null, for up to ten seconds. */
fun <T> await(value: () -> T?): T? {
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        value()?.let { return it }
        Thread.sleep(20)
    }
    return null
}

/** The one notification, once it is no longer the ongoing progress one. */
fun awaitNotification(ctx: Context): Notification? = await {
    shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        .singleOrNull()?.takeIf { it.flags and Notification.FLAG_ONGOING_EVENT == 0 }
}
