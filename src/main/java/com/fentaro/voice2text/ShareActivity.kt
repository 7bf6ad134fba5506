/*
 * Reads one or several audio clips shared from another app into memory, each with its MIME type,
 * and summarizes them on a background thread. Progress, summary or error all go through Notifier
 * under one notification id, while the activity toasts and closes at once.
 */
package com.fentaro.voice2text

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

/** Summarize voice note(s) shared from another app via the share sheet;
 *  handles several at once. */
class ShareActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val clips = when (intent.action) {
            Intent.ACTION_SEND_MULTIPLE ->
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()
            Intent.ACTION_SEND ->
                listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
            else -> emptyList()
        }
        if (clips.isEmpty()) {
            Toast.makeText(this, getString(R.string.share_none), Toast.LENGTH_SHORT).show()
            finish(); return
        }
        // Clips that fail to open or read are skipped, so clipFiles can be shorter than clips.
        val clipFiles = clips.mapNotNull { uri ->
            val bytes = try { contentResolver.openInputStream(uri)?.use { it.readBytes() } }
                catch (e: Exception) { null } ?: return@mapNotNull null     // missing file, no permission
            bytes to (contentResolver.getType(uri) ?: "audio/ogg")     // MIME type, Ogg when unknown
        }

        val app = applicationContext
        // Millis modulo Int.MAX_VALUE always fits an Int, so toInt() cannot overflow.
        val id = (System.currentTimeMillis() % Int.MAX_VALUE).toInt()
        val msg = if (clipFiles.size > 1) getString(R.string.share_many, clipFiles.size) else getString(R.string.share_one)
        val title = "🎙️ $msg"
        Notifier.progress(app, id, title)
        Thread {
            try {
                val s = Summarizer.summarize(app, clipFiles)
                Notifier.summary(app, id, title, s.forNotification)
            } catch (qe: Summarizer.QuotaExceeded) {
                Notifier.result(app, id, title, app.getString(R.string.quota_reached))
            } catch (e: Exception) {
                Notifier.result(app, id, title, app.getString(R.string.summary_failed, e.message))
            }
        }.start()
        // Runs without waiting for the thread, which uses only the application context.
        Toast.makeText(this, getString(R.string.summarizing), Toast.LENGTH_SHORT).show()
        finish()
    }
}
