/*
 * Shared set-up for the Robolectric tests. It provides a backend whose URL Account picks up
 * through the voice2text.api property, a documents provider over a temp folder, and tree URIs like
 * the folder picker returns. It also writes clip files with a chosen size and time, and offers
 * polling helpers that let background work post back to the main looper.
 */
package com.fentaro.voice2text

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ProviderInfo
import android.os.Looper
import android.provider.DocumentsContract
import android.view.View
import android.view.ViewGroup
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.ExternalStorageDocuments
import stubs.SummaryBackend

/** Starts the summary stand-in and points Account at it. */
fun backend(quota: Int) = SummaryBackend(quota).also { System.setProperty("voice2text.api", it.root) }

const val STORAGE = "com.android.externalstorage.documents"

/** Registers the documents provider stand-in over [root]. */
fun documents(root: File) = Robolectric.buildContentProvider(ExternalStorageDocuments::class.java)
    .create(ProviderInfo().apply { authority = STORAGE; exported = true }).get().also { it.root = root }

/** The tree URI that the folder picker gives for [docId]. */
fun tree(docId: String) = DocumentsContract.buildTreeDocumentUri(STORAGE, docId)

/** Writes [size] bytes to [path] under [root], last modified at [at]. */
fun clip(root: File, path: String, at: Long, size: Int = 5) =
    File(root, path).apply { parentFile!!.mkdirs(); writeBytes(ByteArray(size)); setLastModified(at) }

/** Runs the main looper until [value] gives non-null, for up to ten seconds. */
fun <T> await(value: () -> T?): T? {
    // 500 rounds with a 20 ms sleep each make the ten seconds. Each round idles the main looper
    // first, so callbacks posted by worker threads run.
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

/** This view and every view below it. */
fun View.all(): List<View> =
    listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())
