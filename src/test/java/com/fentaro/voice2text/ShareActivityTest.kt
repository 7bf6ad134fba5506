/*
 * Checks ShareActivity end to end. Each test shares clip files from the cache dir through
 * ACTION_SEND or ACTION_SEND_MULTIPLE, lets the activity run against a backend with quota 10, and
 * waits for the single notification that is no longer ongoing. The expected text is one bullet per
 * clip read, numbered in order with its byte count, with no mic line or asterisks.
 */
package com.fentaro.voice2text

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private var backend = backend(10)

    @After fun stop() = backend.close()

    /**
     * file: URIs in cacheDir. Each clip's byte count shows up in the summary text, which is how
     * the tests tell clips apart.
     */
    private fun clip(name: String, size: Int) =
        Uri.fromFile(File(ctx.cacheDir, name).apply { writeBytes(ByteArray(size)) })

    private fun share(intent: Intent): Notification? {
        // Only create runs. The summary finishes after onCreate returns, so the test waits for the
        // notification.
        Robolectric.buildActivity(ShareActivity::class.java, intent).create()
        return awaitNotification(ctx)
    }

    @Test fun oneClipGivesItsCleanedSummary() {
        val n = share(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, clip("a.opus", 5)))!!
        // A summarizing toast appears before the result arrives.
        assertEquals(ctx.getString(R.string.summarizing), ShadowToast.getTextOfLatestToast())
        assertEquals("🎙️ " + ctx.getString(R.string.share_one), n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("• Note 1: audio/ogg, 5 bytes", n.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun severalClipsAreSummarizedTogether() {
        val n = share(Intent(Intent.ACTION_SEND_MULTIPLE)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(clip("a.opus", 3), clip("b.opus", 7))))!!
        // share_many is formatted with the number of clips read, here 2.
        assertEquals("🎙️ " + ctx.getString(R.string.share_many, 2), n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("• Note 1: audio/ogg, 3 bytes\n• Note 2: audio/ogg, 7 bytes", n.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun unreadableClipIsSkipped() {
        val n = share(Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM,
            arrayListOf(Uri.fromFile(File(ctx.cacheDir, "gone.opus")), clip("b.opus", 7))))!!
        assertEquals("🎙️ " + ctx.getString(R.string.share_one), n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("• Note 1: audio/ogg, 7 bytes", n.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun nothingSharedShowsShareNone() {
        // ACTION_SEND with no stream gives a share_none toast and posts nothing, not even
        // progress.
        Robolectric.buildActivity(ShareActivity::class.java, Intent(Intent.ACTION_SEND)).create()
        assertEquals(ctx.getString(R.string.share_none), ShadowToast.getTextOfLatestToast())
        assertTrue(shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test fun spentQuotaShowsQuotaReached() {
        // With quota 0 the notification text is quota_reached instead of a summary.
        backend.close(); backend = backend(0)
        val n = share(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, clip("a.opus", 5)))!!
        assertEquals(ctx.getString(R.string.quota_reached), n.extras.getString(Notification.EXTRA_TEXT))
    }
}
